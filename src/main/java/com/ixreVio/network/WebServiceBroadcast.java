/*
 * Receives the reply broadcasts from NetworkHandlerService and forwards them to a single
 * registered ResultListener. A responseDataString extra is passed on as an error; otherwise the
 * responseData text is parsed as JSON and delivered with its method name.
 */
package com.ixreVio.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public class WebServiceBroadcast extends BroadcastReceiver {
	private ResultListener resultListener;

	/****
	 * set the receiving interface
	 * 
	 * @param resultListener
	 */
	public void setListeners(ResultListener resultListener) {
		// Only one listener is held, and a later call replaces it; with none set, replies are
		// dropped.
		this.resultListener = resultListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String responseDataString = intent.getStringExtra("responseDataString");
		if (responseDataString != null) {
			if (resultListener != null) {
				resultListener.onErrorReceived(responseDataString);
			}
		}else {
			JSONObject responseData = null;
			try {
				// If the text is absent or is not a JSON object, the catch reports a generic error
				// instead.
				responseData = new JSONObject(intent.getStringExtra("responseData"));
				String methodName = intent.getStringExtra("methodName");

				if (resultListener != null) {
					resultListener.onSuccessReceived(responseData, methodName);
					Log.e(methodName + " Service **** ",
							responseData.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The null check avoids a second callback when parsing succeeded but the listener
				// itself threw.
				if (responseData == null && resultListener != null) {
					resultListener.onErrorReceived("Invalid response from server");
				}
			}
		}
	}

	public interface ResultListener {
		public void onSuccessReceived( JSONObject responseObject,
				String methodName);

		public void onErrorReceived( String responseObject);
	}
}
