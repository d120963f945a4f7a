/*
 * Shows the premium benefits text and lets the user submit a premium-account request keyed by
 * their saved phone number. The update-paid-account request is sent once from onCreate and again
 * on each button tap. Replies come back through a WebServiceBroadcast receiver that is registered
 * in onCreate and unregistered in onDestroy. On a SUCCESS reply, getjson reads userInfo.status:
 * "1" keeps the button ready to submit, and any other value marks it submitted and disables it.
 * Analytics events are sent on create and on each readable reply.
 */
package com.talbeVel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPaidAccount extends Activity implements View.OnClickListener,
		WebServiceBroadcast.ResultListener {

	private ImageView backBtn;
	/**
	 * requestBtn is the layout's total_credit_txt view, used here as the submit button.
	 */
	private TextView requestBtn, textMessage;
	private WebServiceBroadcast receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paidaccount);
		// Sends the request at once, so the button label reflects the server's stored status as
		// soon as the reply arrives.
		hit_service_mycredits();
		backBtn = (ImageView) findViewById(R.id.back_btn);

		IUVApplication.getInstance().callGoogleAnalytics("Premium Screen", "Premium ", "Premium selected");

		requestBtn = (TextView) findViewById(R.id.total_credit_txt);
		textMessage = (TextView) findViewById(R.id.text_1);

		backBtn.setOnClickListener(this);
		requestBtn.setOnClickListener(this);

		// Default label, kept until a reply says otherwise.
		requestBtn.setText("SUBMIT REQUEST");

		receiver = new WebServiceBroadcast();
		receiver.setListeners(this);
		
		// Benefit lines are separated by blank lines and begin with two leading blank lines.
		String mMessage = "\n" + "\n" + "* Extra Calling minute- 3 minutes not enough to get to know the special one? Get extra minutes." + "\n" + "\n"
		+"* Broaden Your Horizon- Premium get you Gender, Age, Location based search." + "\n" + "\n" +
		"*Reconnect Option - You think you lost the special one? Go back on your premium history database."+ "\n"+ "\n" +
		"*Texting Feature - Now losen up your nerves and do some chatting & file sharing only on premium.";
		
		textMessage.setText(mMessage);
		registerResultReceiver();
	}

	private void registerResultReceiver() {
		// From API 33 the receiver is not exported, so only broadcasts from within the app reach
		// it.
		IntentFilter filter = new IntentFilter("com.ram.CUSTOM_BROADCAST");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void hit_service_mycredits() {
		if (!Utils.isConnectingToInternet(this)) {
			Toast.makeText(this, getString(R.string.no_connection),
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				HashMap<String, String> map = new HashMap<String, String>();
				String mPhone = SharedPreferenceWriter.getInstance(
						getApplicationContext()).getString("phoneNo");
				// Concatenating with an empty string turns a missing phone number into the text
				// "null" rather than a null map value.
				map.put("phone", "" + mPhone);
				NetworkHandlerService androidObject = new NetworkHandlerService();
				Intent intentService = new Intent(getApplicationContext(),
						androidObject.getClass());
				Bundle bundle = new Bundle();
				bundle.putString("methodName",
						"update-paid-account");
				bundle.putSerializable("map", map);
				intentService.putExtras(bundle);
				startService(intentService);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			overridePendingTransition(R.anim.back_right_to_left,
					R.anim.back_left_to_right);
			break;
		case R.id.total_credit_txt:
			// Tapping resends the same request. Once a non-"1" status has disabled the button,
			// taps stop arriving here.
			hit_service_mycredits();
			break;
		}

	}

	private void getjson(JSONObject json) {
		try {
			// getJSONObject throws when userInfo is missing or is not an object. The catch below
			// logs it and leaves the button unchanged.
			JSONObject userInfo = json.getJSONObject("userInfo");
			if (userInfo == null || userInfo.length() <= 0) {
				return;
			} else {
				if (!userInfo.isNull("status")) {
					String mStatus = userInfo.getString("status");

					// Example: status "1" keeps "SUBMIT REQUEST" and the button enabled; "0" or
					// any other text shows "REQUESTED SUBMITTED" and disables it. A JSON null
					// status skips both branches.
					if (mStatus != null && !mStatus.isEmpty() && mStatus.equalsIgnoreCase("1")) {
						requestBtn.setText("SUBMIT REQUEST");
					}
					else{
						requestBtn.setText("REQUESTED SUBMITTED");
						// Nothing in this class enables the button again.
						requestBtn.setEnabled(false);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onErrorReceived(String error) {
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSuccessReceived(JSONObject json, String method) {
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		try {
			if (json != null) {
				// A reply with no status key throws JSONException, caught below, which also skips
				// the analytics call.
				if (json.getString("status").equalsIgnoreCase(
								"SUCCESS")) {
					getjson(json);
				} else {
					if (json.has("message"))
						Toast.makeText(this, json.getString("message"),
								Toast.LENGTH_SHORT).show();
				}
				// Sent for every non-null reply whose status could be read, whatever its value.
				IUVApplication.getInstance().callGoogleAnalytics("Premium Screen", "Premium ", "Premium selected");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
