/*
 * Screen where the user enters a four-digit verification code and can ask for it to be resent or
 * delivered by a call. Each request starts NetworkHandlerService with a bundle holding the API
 * method name under "methodName" and a parameter map under "map". Answers arrive through the
 * WebServiceBroadcast receiver registered in onCreate and unregistered in onDestroy, which calls
 * back onSuccessReceived or onErrorReceived. onSuccessReceived branches on the method name, and a
 * successful verification stores the returned token and opens SetLanguage. The progress bar is
 * shown before each request is started and hidden whenever a result or error comes back.
 */
package com.talbeVel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixreVio.network.ApiUrls;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeScreen extends Activity implements View.OnClickListener, WebServiceBroadcast.ResultListener {

	private EditText codeEditText;
	private ImageView back;
	/**
	 * Holds the most recently created instance. It is assigned in onCreate and cleared in onDestroy.
	 */
	private static VerifyCodeScreen instance;

	/*
	 * This is just a handle to access current context from other android
	 * classes
	 */
	public static VerifyCodeScreen getInstance() {
		// Returns null before any instance has run onCreate or after the current one has been
		// destroyed.
		return instance;
	}

	private WebServiceBroadcast receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify);
		instance = this;
		receiver = new WebServiceBroadcast();
		// Results are routed to this activity, and on Android 13 and later the receiver is
		// registered as not exported, so broadcasts from other apps are not delivered to it.
		receiver.setListeners(this);
		// register filter and register it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"));
		back = (ImageView) findViewById(R.id.tv_verify_back);
		back.setOnClickListener(this);
		findViewById(R.id.done_btn).setOnClickListener(this);
		resend = (Button) findViewById(R.id.resend_btn);
		resend.setOnClickListener(this);
		Button callIVRButton = (Button) findViewById(R.id.callivr_btn);
		callIVRButton.setOnClickListener(this);
		codeEditText = (EditText) findViewById(R.id.enter_verify_code);
		codeEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					codeEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				} else {
					codeEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				}
				// Every edit calls validateVerifycode, so typing the fourth character sends the
				// verification without pressing done.
				validateVerifycode();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private Button resend;

	@Override
	protected void onDestroy() {
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		// The static reference is cleared only when it still points to this instance, so a newer
		// instance stays reachable.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done_btn:
			// The done button checks only the length, so "123" shows the toast, while four
			// characters trigger another verification request.
			if (codeEditText.getText().length() != 4) {
				Toast.makeText(this, "Verification code should be of 4 digits", Toast.LENGTH_SHORT).show();
			} else {
				validateVerifycode();
			}
			break;
		case R.id.tv_verify_back:
			finish();
			overridePendingTransition(R.anim.back_right_to_left, R.anim.back_left_to_right);
			break;
		case R.id.resend_btn:
			resendHitService();
			break;
		case R.id.callivr_btn:
			callIVRHitService();
			break;
		}
	}

	private void callIVRHitService() {
		// check for internet connection.
		if (!Utils.isConnectingToInternet(VerifyCodeScreen.this)) {
			Toast.makeText(VerifyCodeScreen.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
			return;
		}
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		String url;
		HashMap<String, String> dataMap = new HashMap<String, String>();

		try {
			url = ApiUrls.VERIFY_CODE_ON_CALL;
			// The phone number comes from the shared preference key "phoneNo", not from the
			// intent.
			String phoneNo = SharedPreferenceWriter.getInstance(getApplicationContext()).getString(
					"phoneNo");
			dataMap.put("phone", phoneNo);
			Intent intent = new Intent(getApplicationContext(), NetworkHandlerService.class);
			Bundle bundle = new Bundle();
			bundle.putString("methodName", url);
			bundle.putSerializable("map", dataMap);
			intent.putExtras(bundle);
			startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void resendHitService() {
		// check for internet connection.
		if (!Utils.isConnectingToInternet(VerifyCodeScreen.this)) {
			Toast.makeText(VerifyCodeScreen.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
			return;
		}
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		String url;
		HashMap<String, String> dataMap = new HashMap<String, String>();
		try {
			// The token comes from the launching intent's "token" extra, and the map holds null if
			// that extra is absent.
			dataMap.put("token", getIntent().getStringExtra("token"));
			url = ApiUrls.RESEND_CODE;
			Intent intent = new Intent(getApplicationContext(), NetworkHandlerService.class);
			Bundle bundle = new Bundle();
			bundle.putString("methodName", url);
			bundle.putSerializable("map", dataMap);
			intent.putExtras(bundle);
			startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks if user entered a 4 digit verify code. If so, hits the verify
	 * user web service.
	 */
	public void validateVerifycode() {
		// Only the length is checked here, so any four characters go to the server.
		if (codeEditText.getText().toString().length() == 4) {
			// check for internet connection.
			if (!Utils.isConnectingToInternet(VerifyCodeScreen.this)) {
				Toast.makeText(VerifyCodeScreen.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
			} else {
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				HashMap<String, String> dataMap = new HashMap<String, String>();
				try {
					dataMap.put("verifyCode",
							((EditText) findViewById(R.id.enter_verify_code)).getText().toString());
					dataMap.put("token", getIntent().getStringExtra("token"));
					String devToken = SharedPreferenceWriter.getInstance(getApplicationContext()).getString(
							"registeration_key");
					// When no registration key has been stored, a fixed device token is sent
					// instead.
					if (devToken.equals(""))
						devToken = "123456";
					dataMap.put("deviceToken", devToken);
					dataMap.put("deviceType", "android");
					Intent intent = new Intent(getApplicationContext(), NetworkHandlerService.class);
					Bundle bundle = new Bundle();
					bundle.putString("methodName", ApiUrls.VERIFY_USER);
					bundle.putSerializable("map", dataMap);
					intent.putExtras(bundle);
					startService(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with reportActivityStart in onStart so analytics can track when the screen is
		// visible.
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
		Toast.makeText(VerifyCodeScreen.this, error, Toast.LENGTH_LONG).show();

	}

	// Broadcasted result from server goes here

	@Override
	public void onSuccessReceived(JSONObject result, String methodName) {
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		try {
			// The status is compared ignoring case, and a missing "status" or "message" field
			// throws a JSONException that the catch below only logs.
			if (result.getString("status").equalsIgnoreCase("SUCCESS")) {

				if (methodName.equalsIgnoreCase(ApiUrls.VERIFY_USER)) {

					Intent intent = new Intent(VerifyCodeScreen.this, SetLanguage.class);
					intent.putExtra("from", "VerifyCodeScreen");
					startActivity(intent);
					// The activity is not finished here, so this result reaches the caller only
					// when the screen is closed later.
					setResult(Activity.RESULT_OK);
					overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
					// Clearing the field fires onTextChanged with empty text, which shrinks the
					// font to 11sp and sends nothing because the length is 0.
					codeEditText.setText("");
					SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(getApplicationContext());
					// Replaces the stored "token" with the one returned under "userInfo", which
					// later requests can read.
					writer.writeStringValue("token",
							result.getJSONObject("userInfo").getString("token"));
				} else if (methodName.equalsIgnoreCase(ApiUrls.RESEND_CODE)) {
					Toast.makeText(getApplicationContext(), result.getString("message"),
							Toast.LENGTH_SHORT).show();

				} else if (methodName.equalsIgnoreCase(ApiUrls.VERIFY_CODE_ON_CALL)) {
					Toast.makeText(getApplicationContext(), result.getString("message"),
							Toast.LENGTH_SHORT).show();

				}

			} else {
				// Any status other than SUCCESS shows the server's message in a failure dialog,
				// whichever request it answers.
				Utils.showFailureDialog(this, result.getString("message"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
