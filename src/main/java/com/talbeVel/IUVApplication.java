/*
 * Application object for the app. On start it sets up Crashlytics through Fabric, records itself
 * as the static instance, creates a SinchClientService, registers with the default EventBus and
 * seeds the connectivity flag. After that, NetworkStateChangeEvent posts keep the flag current. It
 * also holds app-wide state that other screens set and read: a favourite-user flag, a call-ended
 * flag and a call receiver listener. Analytics events go through a freshly created tracker on
 * every call.
 */
package com.talbeVel;

import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixreVio.bean.NetworkStateChangeEvent;
import com.ixreVio.utils.Utils;
import com.sinch.android.rtc.sample.calling.CallReceiverListner;
import com.sinch.android.rtc.sample.calling.SinchClientService;

import io.fabric.sdk.android.Fabric;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class IUVApplication extends MultiDexApplication {
	private boolean favUser;


	/**
	 * Returns null until onCreate has run.
	 */
	public static synchronized IUVApplication getInstance() {
		return mInstance;
	}

	/**
	 * Network state true for connected false for no network
	 */
	private static boolean IS_CONNECTED;
	/**
	 * Property ID
	 */
	private final static String PROPERTY_ID = "UA-XXXXXXXX-X";
	private static IUVApplication mInstance;
	private SinchClientService mSinchClient; 
	CallReceiverListner mCallReceiverListner;
	public CallReceiverListner getCallReceiverListner() {
        return mCallReceiverListner;
    }

    public void setCallReceiverListner(CallReceiverListner mCallReceiverListner) {
        this.mCallReceiverListner = mCallReceiverListner;
    }

	Tracker tracker;
	@Override
	public void onCreate() {

		super.onCreate();
		Fabric.with(this, new Crashlytics());

		// Assigned in onCreate, so getInstance works once the Application has been created.
		mInstance = this;
		mSinchClient = new SinchClientService();
		// EventBus requires the registered object to have at least one @Subscribe method; onEvent
		// below fills that role.
		EventBus.getDefault().register(this);
		IS_CONNECTED = Utils.isNetworkAvailable(this);
	}

	

	public boolean isFavUser() {
		return favUser;
	}

	public void setFavUser(boolean favUser) {
		this.favUser = favUser;
	}

    /**
     * Recreates the client lazily if the field has become null.
     */
    public SinchClientService getSinchClientService() {
        if(mSinchClient!=null){
            return mSinchClient;
        } else 
            mSinchClient = new SinchClientService(); 
        return mSinchClient;
    }
    
	
	public Tracker getTracker() {
		// Builds a new tracker on every call; nothing is cached.
		Tracker t = GoogleAnalytics.getInstance(getInstance()).newTracker(PROPERTY_ID);
		return t;
	}
	
	public void callGoogleAnalytics(String screenName, String buttonName, String buttonAction) {
		Tracker mTracker = getInstance().getTracker();
        // set screen name.
		mTracker.setScreenName(screenName);
		mTracker.send(new HitBuilders.EventBuilder()
        .setCategory(buttonName)		//Button Name
        .setAction(buttonAction)		//Button Action
        .build());
	}
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * App-wide flag, false until setCallEnded changes it.
	 */
	boolean isCallEnded = false;
    
    public void setCallEnded (boolean b) {
        isCallEnded = b;
    }
    public boolean getCallEnded () {
        return isCallEnded;
    }

	@Subscribe
	public void onEvent(NetworkStateChangeEvent networkStateChangeEvent){
		IS_CONNECTED = networkStateChangeEvent.isNetworkAvailable();
	}
	@Override
	public void onTerminate() {

		// Android does not call onTerminate on production devices, so this unregister only runs in
		// emulated environments.
		EventBus.getDefault().unregister(this);
		super.onTerminate();

	}

}
