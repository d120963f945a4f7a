/*
 * Checks a phone number, sends it to the sign-up method through NetworkHandlerService and, on
 * success, moves on to ProfileActivity. The country code comes back from SetCountryCode in its
 * "phonecode" extra; signup keeps only digits, checks the lengths, and stores the joined number in
 * phone for the next screen. While the request is out, waiting is true and the button is disabled.
 * Replies on the shared result broadcast are matched by method name, and errors are accepted only
 * while waiting is set.
 */
package com.talbeVel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixreVio.network.ApiUrls;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.sharedpreference.SPreferenceKey;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone number entry. The country code is picked in SetCountryCode; the number is sent to the
 * sign-up service, and its reply is handed to ProfileActivity.
 */
public class Signup extends Activity implements View.OnClickListener, WebServiceBroadcast.ResultListener {

	/**
	 * Matched in onActivityResult to pick out the country picker's answer among other results.
	 */
	private static final int COUNTRY_CODE_REQUEST = 11;
	/**
	 * Fewest digits accepted for the local part, counted after leading zeros are removed.
	 */
	private static final int MIN_DIGITS = 6;

	private TextView countryCodeView;
	private EditText phoneEdit;
	private View signupButton;
	private WebServiceBroadcast receiver;
	/**
	 * The full number as sent, kept so it can be passed to ProfileActivity as "total_no".
	 */
	private String phone;
	private boolean waiting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		receiver = new WebServiceBroadcast();
		receiver.setListeners(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"));
		countryCodeView = (TextView) findViewById(R.id.country_code);
		countryCodeView.setOnClickListener(this);
		phoneEdit = (EditText) findViewById(R.id.phone_number);
		signupButton = findViewById(R.id.btn_signup);
		signupButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.country_code:
			startActivityForResult(new Intent(Signup.this, SetCountryCode.class), COUNTRY_CODE_REQUEST);
			overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
			break;
		case R.id.btn_signup:
			signup();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == COUNTRY_CODE_REQUEST && resultCode == RESULT_OK && data != null) {
			String code = data.getStringExtra("phonecode");
			// Only digits are kept, so "(44)" shows as "+44"; a code without digits leaves the
			// shown code unchanged.
			if (code != null && !code.replaceAll("[^0-9]", "").isEmpty())
				countryCodeView.setText("+" + code.replaceAll("[^0-9]", ""));
		}
	}

	private void signup() {
		// The shown code is reduced to digits and prefixed with '+'; with no digits it is just
		// "+", length 1, which the next check rejects.
		String countryCode = "+" + countryCodeView.getText().toString().replaceAll("[^0-9]", "");
		// Non-digits go first, then leading zeros, so "07700 900123" becomes "7700900123".
		String digits = phoneEdit.getText().toString().replaceAll("[^0-9]", "").replaceFirst("^0+", "");
		if (countryCode.length() < 2) {
			Toast.makeText(this, "Please select your country code", Toast.LENGTH_SHORT).show();
			return;
		}
		// The code's digits plus the local digits may total at most 15: for "+44" and "7700900123"
		// that is 2 + 10 = 12, which passes, while a local part under 6 digits fails.
		if (digits.length() < MIN_DIGITS || countryCode.length() - 1 + digits.length() > 15) {
			Toast.makeText(this, "Please enter a valid phone number", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!Utils.isConnectingToInternet(this)) {
			Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
			return;
		}
		// For example "+44" and "7700900123" join to "+447700900123".
		phone = countryCode + digits;
		HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("phone", phone);
		dataMap.put("countryCode", countryCode);
		// The push registration key saved earlier under REGISTRATION_KEY is sent as the device
		// token.
		dataMap.put("deviceToken", SharedPreferenceWriter.getInstance(getApplicationContext())
				.getString(SPreferenceKey.REGISTRATION_KEY));
		Intent intent = new Intent(getApplicationContext(), NetworkHandlerService.class);
		Bundle bundle = new Bundle();
		bundle.putString("methodName", ApiUrls.SIGN_UP);
		bundle.putSerializable("map", dataMap);
		intent.putExtras(bundle);
		// Set before the service starts so an error that comes back is shown; disabling the button
		// keeps a second tap from sending a second request.
		waiting = true;
		signupButton.setEnabled(false);
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		startService(intent);
	}

	@Override
	public void onSuccessReceived(JSONObject result, String methodName) {
		// Replies to other method names leave the button disabled and the progress bar showing.
		if (!ApiUrls.SIGN_UP.equalsIgnoreCase(methodName))
			return;
		waiting = false;
		signupButton.setEnabled(true);
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		try {
			if (result.getString("status").equalsIgnoreCase("SUCCESS")) {
				// Preferences are written before the intent is built, so they stay set even if
				// reading userInfo below throws.
				SharedPreferenceWriter.getInstance(getApplicationContext()).writeBooleanValue(SPreferenceKey.ACC_ACTIVATE, true);
				// a new account is available for calls, as on the server
				SharedPreferenceWriter.getInstance(getApplicationContext()).writeBooleanValue(SPreferenceKey.I_AM_AVAILABLE, true);
				Intent intent = new Intent(Signup.this, ProfileActivity.class);
				intent.putExtra("signup_json", result.toString());
				intent.putExtra("total_no", phone);
				intent.putExtra("from_class", Signup.class.getSimpleName());
				// A reply without userInfo.id throws here, before startActivity, so the catch
				// shows a toast and the screen stays.
				intent.putExtra("user_id", result.getJSONObject("userInfo").getString("id"));
				startActivity(intent);
				overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
				// Signup is finished so that back from the profile screen does not return to it.
				finish();
			} else {
				// A non-SUCCESS status shows the server's message in a dialog and keeps the screen
				// open for another try.
				Utils.showFailureDialog(this, result.optString("message"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// "Sign up failed" is used when the reply carries no message.
			Toast.makeText(this, result.optString("message", "Sign up failed"), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onErrorReceived(String error) {
		// Errors carry no method name; show them only while this screen waits for its reply.
		if (!waiting)
			return;
		waiting = false;
		// The button is re-enabled so the user can send the number again.
		signupButton.setEnabled(true);
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}
}
