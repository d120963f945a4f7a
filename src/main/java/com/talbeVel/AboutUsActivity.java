/*
 * Fetches frequently asked questions from the server and builds them into a plain vertical list.
 * onCreate registers a WebServiceBroadcast receiver for the app's result broadcast and calls
 * getFaqs, which sends the stored token to NetworkHandlerService under the FAQ method name and
 * shows a progress bar. The reply returns through onSuccessReceived or onErrorReceived. The
 * waiting flag ties an error to this screen's own request, and a successful reply rebuilds the
 * list with a bold question view followed by its answer view for each entry.
 */
package com.talbeVel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixreVio.bean.FAQBean;
import com.ixreVio.network.ApiUrls;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.parser.FaqParser;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FAQ screen: asks the server for the questions and answers and lists them.
 */
public class AboutUsActivity extends Activity implements View.OnClickListener, WebServiceBroadcast.ResultListener {

	/**
	 * Receives every result broadcast on the shared action, including replies to other screens'
	 * requests, so each callback filters before acting.
	 */
	private WebServiceBroadcast receiver;
	private ViewGroup faqList;
	/**
	 * True from sending the request until its reply or an error arrives.
	 */
	private boolean waiting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		receiver = new WebServiceBroadcast();
		receiver.setListeners(this);
		// On API 33 and later the receiver is registered as not exported, so only broadcasts from
		// inside the app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"));
		findViewById(R.id.back).setOnClickListener(this);
		faqList = (ViewGroup) findViewById(R.id.faq_list);
		getFaqs();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; leaving it out would leak the receiver after
		// the activity is gone.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
			overridePendingTransition(R.anim.back_right_to_left, R.anim.back_left_to_right);
		}
	}

	private void getFaqs() {
		// Offline, only a toast shows: no request is sent, the progress bar stays hidden and the
		// list stays empty.
		if (!Utils.isConnectingToInternet(this)) {
			Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("token", SharedPreferenceWriter.getInstance(getApplicationContext()).getString("token"));
		Intent intent = new Intent(getApplicationContext(), NetworkHandlerService.class);
		Bundle bundle = new Bundle();
		bundle.putString("methodName", ApiUrls.GET_FAQ);
		bundle.putSerializable("map", dataMap);
		intent.putExtras(bundle);
		// Set before the service starts, so an error broadcast coming back is accepted by
		// onErrorReceived.
		waiting = true;
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		startService(intent);
	}

	@Override
	public void onSuccessReceived(JSONObject result, String methodName) {
		// Replies to other method names leave waiting and the progress bar untouched.
		if (!ApiUrls.GET_FAQ.equalsIgnoreCase(methodName))
			return;
		waiting = false;
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		try {
			// A reply with no status throws JSONException and ends in the catch with the list
			// unchanged; a non-SUCCESS status shows the server's message, or an empty toast if it
			// has none.
			if (!result.getString("status").equalsIgnoreCase("SUCCESS")) {
				Toast.makeText(this, result.optString("message"), Toast.LENGTH_SHORT).show();
				return;
			}
			// Cleared first so a second reply replaces the rows instead of appending duplicates.
			faqList.removeAllViews();
			// The parser reads the whole reply as text; a null result adds no rows.
			ArrayList<FAQBean> faqs = new FaqParser().parseJson(result.toString());
			for (int i = 0; faqs != null && i < faqs.size(); i++)
				addFaq(faqs.get(i).getQuestion(), faqs.get(i).getAnswer());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void addFaq(String question, String answer) {
		TextView questionView = new TextView(this);
		questionView.setText(question);
		questionView.setTypeface(Typeface.DEFAULT_BOLD);
		questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Padding is in raw pixels: 24 above each question and 8 below, before its answer.
		questionView.setPadding(0, 24, 0, 8);
		faqList.addView(questionView);
		TextView answerView = new TextView(this);
		answerView.setText(answer);
		answerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		faqList.addView(answerView);
	}

	@Override
	public void onErrorReceived(String error) {
		// Errors carry no method name; show them only while this screen waits for its reply.
		if (!waiting)
			return;
		// Clearing the flag means a later error with no request pending is ignored.
		waiting = false;
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}
}
