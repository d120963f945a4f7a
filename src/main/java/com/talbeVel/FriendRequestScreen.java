/*
 * Lists the pending friend requests stored in a content provider and lets the user accept or
 * reject each one. A CursorLoader queries rows whose status is 'pending', and onLoadFinished
 * copies them into the list that backs the adapter. An accept or reject tap starts
 * NetworkHandlerService with an action map. The result comes back as a broadcast to
 * WebServiceBroadcast, which calls onSuccessReceived or onErrorReceived. On success the matching
 * rows are deleted from the provider, using the receiverId saved when the request was sent, so
 * only the most recent request is tracked at a time.
 */
package com.talbeVel;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.ixreVio.adapter.FriendRequestAdapter;
import com.ixreVio.bean.FriendReqBean;
import com.ixreVio.db.FriendRequestContract;
import com.ixreVio.network.ApiUrls;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequestScreen extends Activity implements
		FriendRequestAdapter.FriendReqActionListner, WebServiceBroadcast.ResultListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	FriendRequestAdapter mAdapter;
	ListView mListView;
	/**
	 * The adapter holds this same instance, so the list is refilled in place rather than replaced.
	 */
	ArrayList<FriendReqBean> list = new ArrayList<FriendReqBean>();
	WebServiceBroadcast receiver;
	/**
	 * Set by hitFriendRequest and read by onSuccessReceived; a second tap before the first reply
	 * arrives overwrites it.
	 */
	String receiverId;
	Cursor mCursor;
	
	/**
	 * Loader id checked in both onCreateLoader and onLoadFinished.
	 */
	public static final int QUERY_FRIEND_REQS_FROM_DB = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frnd_request);
		getLoaderManager().initLoader(QUERY_FRIEND_REQS_FROM_DB, null, this);
		
		init();

		receiver = new WebServiceBroadcast();
		receiver.setListeners(this);
		// The action string must match the one the network service broadcasts, or results never
		// reach this screen. Not exported, so only the app's own broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, new IntentFilter(
					"com.ram.CUSTOM_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, new IntentFilter(
					"com.ram.CUSTOM_BROADCAST"));
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void init() {
		mListView = (ListView) findViewById(R.id.list);
		mAdapter = new FriendRequestAdapter(this,list);
		mAdapter.setFriendRequestListner(this);
		mListView.setAdapter(mAdapter);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Any id other than QUERY_FRIEND_REQS_FROM_DB gets a null loader.
		CursorLoader loader = null;
		switch (id) {
		case QUERY_FRIEND_REQS_FROM_DB:
			// A literal selection with no arguments, matching the "pending" status that
			// GCMIntentService writes on insert.
			String selection = "status = 'pending'";
			loader = new CursorLoader(this,
					FriendRequestContract.FRND_REQ_CONTENT_URI, null, selection, null,null);
			break;

		default:
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		int loaderId = loader.getId();
		switch (loaderId) {
		case QUERY_FRIEND_REQS_FROM_DB:
			Log.w("CURSOR COUNT", "" + cursor.getCount());
			// Cleared first so a reload does not duplicate rows; an empty result leaves the list
			// empty.
			list.clear();

			if (cursor != null && cursor.getCount() > 0) {
				findViewById(R.id.emptyText).setVisibility(View.GONE);
				mCursor = cursor;
				// Walks the rows by position: with 3 rows the loop reads positions 0, 1 and 2,
				// advancing after each read.
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					FriendReqBean bean = new FriendReqBean();
					// getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks
					// any of these four columns.
					bean.setSenderId(cursor.getString(cursor
							.getColumnIndexOrThrow("sender_id")));
					bean.setReceiverId(cursor.getString(cursor
							.getColumnIndexOrThrow("receiver_id")));
					bean.setStatus(cursor.getString(cursor
							.getColumnIndexOrThrow("status")));
					bean.setPhoneNumber(cursor.getString(cursor
							.getColumnIndexOrThrow("number")));
					list.add(bean);
					cursor.moveToNext();
				}
			} else {
				findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
			}
			// The spinner is hidden whether or not any rows were found.
			findViewById(R.id.progress).setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {


		
	}

	@Override
	public void acceptFriendRequest(String receiverId) {
		hitFriendRequest("1", receiverId);//action 1: accept

	}

	@Override
	public void rejectFriendRequest(String receiverId) {
		hitFriendRequest("0", receiverId);//action 0: reject
		
	}

	
	private void hitFriendRequest(String action,String receiverId){
		// Offline, it only shows a toast; nothing is sent and the spinner is not shown.
		if (!Utils.isConnectingToInternet(this)) {
			
			Toast.makeText(this, getString(R.string.no_connection),Toast.LENGTH_SHORT).show();
		}
		else{
			try {
				findViewById(R.id.progress).setVisibility(View.VISIBLE);

				this.receiverId = receiverId;
				SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(this);
				// The sender is whatever id is stored under "userId" in shared preferences.
				String senderId = writer.getString("userId");			
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("action", action);
				map.put("senderId", senderId);
				map.put("receiverId", receiverId);
	            NetworkHandlerService service = new NetworkHandlerService();
	            Intent intentService = new Intent(getApplicationContext(), service.getClass());
	            Bundle bundle= new Bundle() ;
	            // Accept and reject use the same method name; only the "action" entry tells them
	            // apart.
	            bundle.putString("methodName", ApiUrls.ACCEPT_FRIEND);
	            // HashMap is Serializable, which is what lets the map travel in the Bundle.
	            bundle.putSerializable("map", map);
	            intentService.putExtras(bundle);
	            startService(intentService); //Starting service
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onErrorReceived(String errorMessage) {
		findViewById(R.id.progress).setVisibility(View.GONE);

		Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public void onSuccessReceived(JSONObject object, String methodName) {
		if(object!= null){
			try {
				// getString throws JSONException when "status" is absent, which lands in the catch
				// below and hides the spinner.
				if(object.getString("status").equalsIgnoreCase("SUCCESS")){//request successfull
					//remove request from db
					String where = "receiver_id = ?";
					// Deletes every stored request whose receiver_id equals the saved id, not only
					// the one row that was tapped.
					getApplicationContext().getContentResolver().delete(FriendRequestContract.FRND_REQ_CONTENT_URI, where, new String[] { String.valueOf(receiverId) });
				}
				else{
					findViewById(R.id.progress).setVisibility(View.GONE);

					// A failure reply without "message" hides the spinner and shows no text.
					if (object.has("message")) {
						Toast.makeText(this, object.getString("message"),
								Toast.LENGTH_SHORT).show();
					}
				}
				
			} catch (JSONException e) {
				findViewById(R.id.progress).setVisibility(View.GONE);
				e.printStackTrace();
			}
			
		}
	}
	

}
