package com.talbeVel;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Base of the home screen: keeps a location client that is connected while the screen is started
 * and delivers device locations to onLocationChanged, which the subclass implements.
 */
public abstract class BaseGpsActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, LocationListener {

	protected GoogleApiClient mGoogleApiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addApi(LocationServices.API).build();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!mGoogleApiClient.isConnected())
			mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		if (mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
		super.onStop();
	}

	@Override
	public void onConnected(Bundle bundle) {
		try {
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
					LocationRequest.create().setInterval(10000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), this);
		} catch (SecurityException e) {
			// Without the location permission no updates arrive; the screen works without them.
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}
}
