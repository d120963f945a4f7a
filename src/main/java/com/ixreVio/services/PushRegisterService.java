/*
 * Registers the device for GCM push messages when no registration key is stored yet. If GCM
 * already holds an id, the id is saved under registeration_key and the registered-on-server flag
 * is set. Otherwise registration is requested, and this call stores nothing.
 */
package com.ixreVio.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;

public class PushRegisterService extends IntentService {
	Context mContext;

	public PushRegisterService() {
		super("PushRegisterService");
	}

	@Override
	protected void onHandleIntent( Intent intent) {
		mContext = getApplicationContext();
		try {
			// Runs only while the stored key is null or empty, so once a key is saved, every later
			// start does nothing.
			if (SharedPreferenceWriter.getInstance(this).getString("registeration_key") == null
					|| SharedPreferenceWriter.getInstance(this).getString("registeration_key").equals("")) {
				if (!Utils.isConnectingToInternet(mContext)) {
					Utils.showAlertDialog(mContext, "Internet Connection Error",
							"Please connect to Internet connection", false);
				} else {
					// checkDevice and checkManifest throw when the device or the manifest cannot
					// use GCM, and the catch below only logs that.
					GCMRegistrar.checkDevice(this);

					GCMRegistrar.checkManifest(this);

					String regId = GCMRegistrar.getRegistrationId(this);
					// An empty id means the device has no GCM registration yet.
					if (regId.equals("")) {
						GCMRegistrar.register(this,"YOUR_GCM_SENDER_ID");
					} else {
						SharedPreferenceWriter.getInstance(mContext).writeStringValue(
								"registeration_key", regId);
						if (GCMRegistrar.isRegisteredOnServer(this)) {
							Toast.makeText(getApplicationContext(),
									"Already registered with GCM Server",
									Toast.LENGTH_LONG).show();
						} else {
							// Sets the registered flag locally; no request to an application
							// server is made here.
							GCMRegistrar.setRegisteredOnServer(mContext, true);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		try {
			// GCMRegistrar's cleanup runs only when a registration id exists.
			if (this != null && GCMRegistrar.isRegistered(this)) {
				GCMRegistrar.onDestroy(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
