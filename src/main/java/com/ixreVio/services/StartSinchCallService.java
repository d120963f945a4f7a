/*
 * Keeps the app's call client running for the stored client name. onCreate starts a loop on a
 * Handler that first runs one second later and then every ten minutes, starting the client from
 * IUVApplication if it is not already started. The loop starts only when a client name is stored,
 * and onDestroy removes all pending callbacks to end it.
 */
package com.ixreVio.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.talbeVel.IUVApplication;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.sinch.android.rtc.sample.calling.SinchClientService;

public class StartSinchCallService extends Service {

    private SinchClientService mSinchClientService;
    private String userName;
    /**
     * Created during construction on the main thread, so the loop runs on the main thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        Log.w("Service", "OnCreate");
        userName = SharedPreferenceWriter.getInstance(getApplicationContext()).getString("client_name");
        Log.e(userName+" required **** ", String.valueOf(userName));
        if(userName!=null && !userName.equals("")) {
            // userName is read once, so a name stored later is not used until the service is
            // created again.
            RecursiveServiceCallToSinchClient();
        }
    }

    @Override
    public void onDestroy() {
        // Removing every callback and message ends the loop, since each pass would otherwise
        // schedule the next.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start commands do nothing more; the loop runs from onCreate to onDestroy, and
        // START_STICKY asks for recreation after the service is killed.
        return START_STICKY;
    }

    public void RecursiveServiceCallToSinchClient(){
        try {
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        Log.w("Service", "Recall");
                        // The client is fetched again on each pass; a null client skips that pass
                        // without ending the loop.
                        mSinchClientService = IUVApplication.getInstance().getSinchClientService();
                        if (mSinchClientService != null){
                            if (!mSinchClientService.isStarted()) {
                                Log.w("Service", "Restart");
                                mSinchClientService.start(getApplicationContext(), userName);
                            }else {
                                Log.w("Service", "Start not required.");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Rescheduling in finally keeps the loop going even when starting the
                        // client throws; 10*60*1000 ms is ten minutes.
                        handler.postDelayed(this,10*60*1000); // every 10 mins
                    }
                }
            };
            // The first check runs one second after the service is created.
            handler.postDelayed(r, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
