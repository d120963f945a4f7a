/*
 * Shows the user's credit history in a grid and their remaining coin balance. onCreate starts a
 * GET_CREDITS request through NetworkHandlerService, then registers a WebServiceBroadcast receiver
 * whose ResultListener callbacks hand the reply back to this activity. On a SUCCESS reply, getjson
 * saves leftCredits to shared preferences and refreshes the balance text. It then turns each
 * userInfo entry into a MyCreditsBean, appends it to mycreatedbeans and notifies the
 * CreditAdapter. The receiver is unregistered in onDestroy, and analytics start and stop follow
 * onStart and onStop.
 */
package com.talbeVel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixreVio.adapter.CreditAdapter;
import com.ixreVio.bean.MyCreditsBean;
import com.ixreVio.network.ApiUrls;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCredits extends Activity implements View.OnClickListener, WebServiceBroadcast.ResultListener {
	
	private ImageView backBtn;
	private GridView mGridView;
	/**
	 * Rows for the grid. Only getjson fills this list, and it appends without clearing, so each
	 * successful reply adds its entries after any earlier ones.
	 */
	private ArrayList<MyCreditsBean> mycreatedbeans = new ArrayList<MyCreditsBean>();
	private CreditAdapter creditAdapter;
	private WebServiceBroadcast receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_credits);
		// Only dispatches the request and returns. The reply arrives later through
		// onSuccessReceived or onErrorReceived, through the receiver registered at the end of
		// onCreate.
		hit_service_mycredits();
		mGridView = (GridView)findViewById(R.id.mycreditslist);
		creditAdapter = new CreditAdapter(this);
		creditAdapter.add(mycreatedbeans);
		mGridView.setAdapter(creditAdapter);
		
		backBtn = (ImageView)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		TextView totalCredit = ((TextView)findViewById(R.id.total_credit_txt));
		// Shows the balance saved from an earlier reply until getjson overwrites it with the
		// server's leftCredits value.
		totalCredit.setText(getString(R.string.my_coins)+" "+SharedPreferenceWriter.getInstance(getApplicationContext()).getInt("credits"));
		
		receiver = new WebServiceBroadcast();
		receiver.setListeners(this);
		registerResultReceiver();
	}

	private void registerResultReceiver() {
		// Only broadcasts with this action reach the listener. From API 33 (TIRAMISU) the receiver
		// is registered as not exported, so broadcasts sent by other apps are not delivered.
		IntentFilter filter = new IntentFilter("com.ram.CUSTOM_BROADCAST");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so result callbacks stop once the activity is
		// destroyed.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	private void hit_service_mycredits()
	{
		// With no connection only a toast is shown, the progress bar stays hidden and the list
		// stays empty.
		if (!Utils.isConnectingToInternet(this)) {
			Toast.makeText(this ,getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
		} else {
			try {
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				HashMap<String, String> map = new HashMap<String, String>();
				// The saved session token is the request's only parameter.
				map.put("token", SharedPreferenceWriter.getInstance(getApplicationContext()).getString("token"));
				NetworkHandlerService androidObject = new NetworkHandlerService();
				Intent intentService = new Intent(getApplicationContext(), androidObject.getClass());
				Bundle bundle = new Bundle();
				// The service reads methodName and map from these extras; map goes in as a
				// Serializable HashMap.
				bundle.putString("methodName", ApiUrls.GET_CREDITS);
				bundle.putSerializable("map", map);
				intentService.putExtras(bundle);
				startService(intentService);
			
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.back_btn:
			finish();
			overridePendingTransition(R.anim.back_right_to_left, R.anim.back_left_to_right);
			break;
		}
		
	}

	private void getjson(JSONObject json)
	{
		try{
			JSONArray userInfo =json.getJSONArray("userInfo");
			// leftCredits is read as a string and parsed to int. A missing key or non-numeric
			// value throws, and the outer catch then skips the whole reply, list included.
			String leftCredit =json.getString("leftCredits");
			SharedPreferenceWriter.getInstance(getApplicationContext()).writeIntValue("credits", Integer.parseInt(leftCredit));
			((TextView)findViewById(R.id.total_credit_txt)).setText(getString(R.string.my_coins)+" "+SharedPreferenceWriter.getInstance(getApplicationContext()).getInt("credits"));
			// An empty userInfo array ends here. The no-credit text appears only if no rows were
			// added by an earlier reply.
			if(userInfo==null || userInfo.length()<=0)
			{
				if(mycreatedbeans.isEmpty())
					findViewById(R.id.noCreditTxt).setVisibility(View.VISIBLE);
				return;
			}
			for(int i=0;i<userInfo.length();i++)
			{
				MyCreditsBean bean =new MyCreditsBean();
				JSONObject jsonn =userInfo.getJSONObject(i);
				// Each field is copied only when the key is present and not JSON null; otherwise
				// that setter is simply not called.
				if(!jsonn.isNull("id"))
					bean.setOrderID(jsonn.getString("id"));
				
				if(!jsonn.isNull("credit"))
					bean.setCoins(jsonn.getInt("credit"));
				
				if(!jsonn.isNull("amount"))
					bean.setRupess(jsonn.getInt("amount"));
				
				if(!jsonn.isNull("currency"))
					bean.setCurrency(jsonn.getString("currency"));
				
				if(!jsonn.isNull("amount"))
					bean.setAmount(jsonn.getInt("amount"));

				// The server timestamp in yyyy-MM-dd HH:mm:ss form is rewritten as day plus short
				// month name (dd MMM, month name per default locale). If parsing fails, the raw
				// server string is kept as the date.
				if(!jsonn.isNull("created"))
				{
					bean.setDate(jsonn.getString("created"));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					try {
					    //Parsing the String
					    Date testDate = sdf.parse(bean.getDate());

					    //convert into required format
					    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM");
					    bean.setDate(formatter.format(testDate));
					} catch (Exception ex ){
					    ex.printStackTrace();
					}
				}
				mycreatedbeans.add(bean);
			}
			
			if(mycreatedbeans.isEmpty())
				findViewById(R.id.noCreditTxt).setVisibility(View.VISIBLE);
			// Redraws the grid after the new rows are appended.
			creditAdapter.notifyDataSetChanged();

		}
		catch(Exception e)
		{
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
	public void onErrorReceived(String message) {
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public void onSuccessReceived(JSONObject json, String method) {
							findViewById(R.id.progressBar).setVisibility(View.GONE);

		 	// A null reply only hides the progress bar.
		 	if(json != null)
			{
				try {
					// Only a status of SUCCESS, in any letter case, reaches getjson. Other
					// statuses show the server message when one is present. A reply without a
					// status key throws and is only logged.
					if(json.getString("status").equalsIgnoreCase("SUCCESS"))
					{
						getjson(json);
					}
					else
					{
						if(json.has("message"))
							Toast.makeText(this,json.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		
	}	
}
