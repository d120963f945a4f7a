/*
 * Runs queued background HTTP requests. Each intent carries a serializable string map of form
 * fields and a method name. The map becomes a multipart body, the method name is appended to the
 * server base URL, and the reply is sent back as a broadcast limited to this app. A String result
 * goes out under responseDataString, which WebServiceBroadcast reports as an error; any other
 * result goes out under responseData with the method name. The reqEntity and mClassName fields
 * carry state from onHandleIntent into the broadcast helpers, so both are reset at the start of
 * each request.
 */
package com.ixreVio.network;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class NetworkHandlerService extends IntentService {

	/**
	 * Replaced at the start of every onHandleIntent, so this initial value matters only before the
	 * first request.
	 */
	MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	private String mClassName = "";

	public NetworkHandlerService() {
		super("NetworkHandlerService");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each request gets its own entity and suffix: one instance handles every queued request.
		reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		mClassName = "";
		try {
			// Any failure while reading the map, including a missing extras bundle, is only
			// printed, and the request still goes out with whatever parts were added.
			HashMap<String, String> map = (HashMap<String, String>) intent
					.getExtras().getSerializable("map");

			setRequestEnity(map);
			Log.v("mapppppppp", "Map  " + map.toString());
			Log.v("methodname", "Method" + intent.getStringExtra("methodName"));
			// A RechargeNow key adds that suffix to the reported method name; for example, method
			// name recharge is broadcast as rechargeRechargeNow.
			if (map.containsKey("RechargeNow")) {
				mClassName = "RechargeNow";
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String methodName = intent.getStringExtra("methodName");
		// The base URL comes from the iuv.server system property when it is set, otherwise from
		// the built-in default.
		String serverUrl = System.getProperty("iuv.server", "http://203.0.113.1") + "/iuv/index.php/" + methodName;

		System.out.println("serverUrl ::::::: " + serverUrl);
		System.out.println("reqEntity ::::::: " + reqEntity);

		try {
			Object result = NetworkConnect.getInstance().makehttpRequest(serverUrl,
					reqEntity);
			// A String result goes to the error-style broadcast, and anything else is sent as its
			// toString together with the method name.
			if (result instanceof String) {
				sendResultBroadcastString(result.toString());
			} else {
				sendResultBroadcast(result, methodName);
			}
		} catch (Exception e) {
			// Request failures are only logged, so no broadcast is sent and the receiver gets no
			// callback.
			e.printStackTrace();
		}
	}

	/***
	 * set parameters to the request
	 * 
	 * @param map
	 * @throws UnsupportedEncodingException
	 */
	private void setRequestEnity(HashMap<String, String> map)
			throws UnsupportedEncodingException {
		if (map != null) {
			Iterator<Entry<String, String>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pairs = it.next();
				String keyValue = pairs.getKey();
				String valueKey = pairs.getValue();
				// Each entry becomes one text part named by its key, and HashMap iteration means
				// the part order is not fixed.
				reqEntity.addPart(keyValue, new StringBody(valueKey));
			}
		}
	}

	// Sending Broadcast to Host Activity
	void sendResultBroadcast( Object responseData ,
			String methodName) {
		Intent in = new Intent();
		in.putExtra("responseData", responseData.toString());
		// The suffix lets the receiver tell recharge replies apart, and it is cleared once the
		// broadcast is sent.
		in.putExtra("methodName", methodName+mClassName);
		in.setAction("com.ram.CUSTOM_BROADCAST");
		// setPackage keeps the broadcast inside this app.
		in.setPackage(getPackageName());
		sendBroadcast(in);
		mClassName = "";
	}

	void sendResultBroadcastString( String responseData) {
		Intent in = new Intent();
		in.putExtra("responseDataString", responseData);
		in.setAction("com.ram.CUSTOM_BROADCAST");
		in.setPackage(getPackageName());
		sendBroadcast(in);
	}
}
