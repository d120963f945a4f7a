/*
 * Shows the client's favourite users in a list and lets each one be called, blocked or unblocked,
 * deleted or reported. On create, a background task posts the stored client name, parses the JSON
 * reply with Gson and hands the list to FavUserAdapter, which calls back on row and delete taps.
 * Block, delete and report requests are started as NetworkHandlerService intents that carry a
 * method name and a parameter map. onSuccessReceived, reached through the registered
 * WebServiceBroadcast listener, matches the method name against the same constants to update the
 * list. The field deleteItemPosition carries the chosen row from the tap to the request and on to
 * its result.
 */
package com.talbeVel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.ixreVio.network.ApiUrls;
import com.ixreVio.network.NetworkConnect;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;
import com.rebtel.repackaged.com.google.gson.Gson;

import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Serves as its own web-service result listener, as the click listener for the report dialog's
 * views and as the row listener for the adapter.
 */
public class FavUserActivity extends Activity implements WebServiceBroadcast.ResultListener,
		View.OnClickListener, FavUserAdapter.OnItemClickListener {

	private ListView mUserListView;
	private Dialog mReportSpamDialog;
	private EditText mReportSpamEditText;
	private WebServiceBroadcast mWebServiceReceiver;
    private ProgressDialog deleteProgress;

    /**
     * Row picked by the last block, delete or report tap. It is -1 until such a tap and is never
     * reset, so each request and its success handler read whichever row was picked last.
     */
    private int deleteItemPosition = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fav_user);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				FavUserActivity.this.finish();
				// Called after finish() to replace the default exit animation with the backward
				// slide.
				overridePendingTransition(R.anim.back_right_to_left, R.anim.back_left_to_right);
			}
		});
		mUserListView = (ListView) findViewById(R.id.user_listview);

		// With no connection only a toast is shown and the list stays empty; the dialog and
		// receiver below are still set up either way.
		if (!Utils.isConnectingToInternet(FavUserActivity.this)) {
			Toast.makeText(FavUserActivity.this,
					getString(R.string.no_connection), Toast.LENGTH_SHORT)
					.show();

		} else {
			GetFavoriteAsync getFavoriteAsync = new GetFavoriteAsync();
			// Runs on the shared thread pool instead of AsyncTask's serial default executor.
			getFavoriteAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// Built once here and reused for every report; its buttons route back to onClick.
		initReportSpamDialog();
		mWebServiceReceiver = new WebServiceBroadcast();
		// This activity receives the receiver's success and error callbacks, so the receiver must
		// stay registered until onDestroy removes it.
		mWebServiceReceiver.setListeners(this);
		// Not exported, so only the app's own broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(mWebServiceReceiver, new IntentFilter(
					"com.ram.CUSTOM_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mWebServiceReceiver, new IntentFilter(
					"com.ram.CUSTOM_BROADCAST"));

	}

    @Override
    public void onItemClicked(int position) {
        initPopUpWindow(position);
    }

    /**
     * Returns the selected user to the caller, or asks to recharge when credits are low
     */
    private void startDirectCall(int position) {
        // Calling needs more than 10 stored credits: with 11 the user is returned to the caller,
        // but with exactly 10 or fewer the recharge prompt appears.
        if(SharedPreferenceWriter.getInstance(getApplicationContext()).getInt("credits")>10) {
            try {
                Intent mIntent = new Intent();
                // The chosen row's item is cast to Parcelable and returned as the "receiver_id"
                // extra. Any failure in this block is only logged, and the activity then stays
                // open.
                mIntent.putExtra("receiver_id", (Parcelable) favUserAdapter.getList().get(position));
                setResult(RESULT_OK, mIntent);
                finish();
                overridePendingTransition(R.anim.back_right_to_left, R.anim.back_left_to_right);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please recharge to make calls")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the recharge screen while this activity stays underneath it.
                            startActivity(new Intent(FavUserActivity.this,RechargeNow.class));
                            overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
          }
    }

    @Override
	public void onClick(View v) {
		// Serves only the report dialog's views; the reason field is registered too but matches no
		// case.
		switch (v.getId()) {
		case R.id.close_btn:
			if (mReportSpamDialog != null && mReportSpamDialog.isShowing()) {
				mReportSpamDialog.dismiss();
			}
			break;
		case R.id.send_btn:
			IUVApplication.getInstance().callGoogleAnalytics(
					"MakeCall Screen",
					"Report user",
					"Report user button pressed");
			// Blank reasons are refused before any request is made; for example, "  " trims to
			// length 0.
			if (mReportSpamEditText != null
					&& mReportSpamEditText.getText().toString().trim().length() > 0) {
				// The int overload sends the report; its argument is not read.
				callReportSpamService(0);
			} else {
				Toast.makeText(getApplicationContext(), "Please write something.",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	private void showDeleteProgress() {
		// A new dialog is created for every request and stored in the one field that
		// hideDeletePorgress dismisses.
		deleteProgress = new ProgressDialog(this);
		deleteProgress.setCancelable(false);
		deleteProgress.setCanceledOnTouchOutside(false);
		deleteProgress.setMessage("Wait ...");
		deleteProgress.show();
	}

	/**
	 * Called from both result callbacks and from onDestroy; any error while dismissing is logged
	 * and ignored.
	 */
	private void hideDeletePorgress() {
		try {
			if (deleteProgress != null && deleteProgress.isShowing())
				deleteProgress.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDeleteClicked(int position) {
		// Remembered for callReportSpamService(int), which reads the reported user's id from this
		// row.
		deleteItemPosition = position;
		IUVApplication.getInstance().callGoogleAnalytics(
				"MakeCall Screen",
				"Report user",
				"Report user button pressed");
		// The no-argument overload only asks for confirmation and then opens the report dialog;
		// the request itself is sent later from the dialog's send button.
		callReportSpamService();
	}

    private void callReportSpamService() {

		if (!Utils.isConnectingToInternet(FavUserActivity.this)) {
			Toast.makeText(FavUserActivity.this, getString(R.string.no_connection),
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(" Are you sure, you want to block this user?")
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Confirming leads to the reason-entry dialog, not to a
									// request.
									mReportSpamDialog.show();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Null until the favourites load succeeds. The menu, request and result code dereference it,
	 * so they depend on that load having finished.
	 */
	FavUserAdapter favUserAdapter;

	/**
	 * Loads the favourites off the main thread. onPreExecute builds the form body and shows a
	 * progress dialog, doInBackground sends the request, and onPostExecute binds the result to the
	 * list.
	 */
	private class GetFavoriteAsync extends AsyncTask<Void, Void, String> {
		private ProgressDialog progressDialog;
		private MultipartEntity reqEntity;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(FavUserActivity.this);

			reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			try {
				
				// The stored client name is the only form field. Any exception while reading it or
				// adding the part is logged, and the request still goes ahead.
				String userName = SharedPreferenceWriter.getInstance(getApplicationContext()).getString("client_name");
				Log.e("ClientName: ",userName);
				reqEntity.addPart("ClientName", new StringBody(userName));
			} catch (Exception e) {
				e.printStackTrace();
			}

			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Loading ...");
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			// The base address comes from the "iuv.server" system property, with a fixed fallback,
			// and is followed by the favourites path constant.
			String serverUrl = System.getProperty("iuv.server", "http://203.0.113.10") + "/iuv/index.php/" + ApiUrls.GET_FAVORITES_API;

			// The reply object is turned into a String with toString() and returned unchanged, so
			// parsing happens on the main thread.
			String responseData = NetworkConnect.getInstance().getHttpRequest2(
					serverUrl, reqEntity).toString();

			return responseData;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed before parsing, so it is cleared even when parsing fails.
			progressDialog.dismiss();
			try {
				Gson gson = new Gson();
				// A reply that is not the expected JSON, or that parses to null, throws in this
				// block and ends in the catch below. In that case the adapter is never created.
				FavUserBean favUserBean = gson.fromJson(result,
						FavUserBean.class);
				// The adapter gets this activity both as context and as row listener. It keeps the
				// parsed list itself, which later deletes and block toggles change in place.
				favUserAdapter = new FavUserAdapter(FavUserActivity.this,
						favUserBean.getUserInfo(),FavUserActivity.this);
				mUserListView.setAdapter(favUserAdapter);

			} catch (Exception e) {
				e.printStackTrace();
				// Not the favourites list (such as the connection's error text): it is shown.
				Toast.makeText(FavUserActivity.this, result, Toast.LENGTH_LONG).show();
			}
		}

	}

	private void callReportSpamService(int value) {
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			String userId = "";
			// When no row is set or the row is out of range, userId stays empty and the report is
			// still sent with that empty id.
			if (deleteItemPosition > -1
					&& favUserAdapter.getList().size() > deleteItemPosition) {
				// Reports send the row's user id, whereas delete and block send its number.
				userId = favUserAdapter.getList().get(deleteItemPosition).getUserId();
			}
			map.put("token", SharedPreferenceWriter.getInstance(getApplicationContext()).getString("token"));
			map.put("reportUserId", userId);
			// The reason is sent untrimmed, although the emptiness check used the trimmed text.
			map.put("reason",
					mReportSpamEditText.getText().toString());
			// An instance is made only to get its class for the explicit service intent.
			NetworkHandlerService mNtHandlerService = new NetworkHandlerService();
			Intent mIntent = new Intent(getApplicationContext(),
					mNtHandlerService.getClass());
			Bundle mDelBundle = new Bundle();
			// methodName selects the endpoint, and onSuccessReceived matches it again to decide
			// how to update the screen.
			mDelBundle.putString("methodName",
					ApiUrls.REPORT_SPAM);
			mDelBundle.putSerializable("map", map);
			mIntent.putExtras(mDelBundle);
			// The progress dialog is dismissed by onSuccessReceived, onErrorReceived or onDestroy.
			showDeleteProgress();
			startService(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * A type of 1 confirms a block and sends blockStatus "1". Any other value, such as 2 from the
	 * menu, confirms a delete.
	 */
	private void showAlertDialog(final int type) {

		if (!Utils.isConnectingToInternet(FavUserActivity.this)) {
			Toast.makeText(FavUserActivity.this, getString(R.string.no_connection),
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(" Are you sure, you want to " + (type == 1 ? "Block" : "Delete") + " this user?")
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if (type == 1) {
										callBlockUser("1");
									} else {
										callDeleteUser();
									}
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}


    /**
     * Deletes the selected user
     */
	private void callDeleteUser() {
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			String userId = "";
			if (deleteItemPosition > -1
					&& favUserAdapter.getList().size() > deleteItemPosition) {
				// The target is the row's number, sent as reportToClientId beside the client's own
				// stored name as reportByClientId; an unset row leaves it empty.
				userId = favUserAdapter.getList().get(deleteItemPosition).getNumber();
			}
			map.put("token", SharedPreferenceWriter.getInstance(getApplicationContext()).getString("token"));
            String clientId = SharedPreferenceWriter.getInstance(getApplicationContext()).getString("client_name");
            map.put("reportByClientId", clientId);
            map.put("reportToClientId", userId);
			NetworkHandlerService mNtHandlerService = new NetworkHandlerService();
			Intent mIntent = new Intent(getApplicationContext(),
					mNtHandlerService.getClass());
			Bundle mDelBundle = new Bundle();
			mDelBundle.putString("methodName", ApiUrls.DELETE_USER);
			mDelBundle.putSerializable("map", map);
			mIntent.putExtras(mDelBundle);
			showDeleteProgress();
			startService(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Blocks or unblocks the selected user
     */
	private void callBlockUser(String isBlock) {
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			String userId = "";
			if (deleteItemPosition > -1
					&& favUserAdapter.getList().size() > deleteItemPosition) {
				userId = favUserAdapter.getList().get(deleteItemPosition).getNumber();
			}
			map.put("token", SharedPreferenceWriter.getInstance(getApplicationContext()).getString("token"));
            String clientId = SharedPreferenceWriter.getInstance(getApplicationContext()).getString("client_name");
            map.put("reportByClientId", clientId);
			map.put("reportToClientId", userId);
            // isBlock is "1" to block and "0" to unblock. The row's local flag only changes when
            // onSuccessReceived reports success.
            map.put("blockStatus", isBlock);
			NetworkHandlerService mNtHandlerService = new NetworkHandlerService();
			Intent mIntent = new Intent(getApplicationContext(),
					mNtHandlerService.getClass());
			Bundle mDelBundle = new Bundle();
			mDelBundle.putString("methodName", ApiUrls.BLOCK_USER);
			mDelBundle.putSerializable("map", map);
			mIntent.putExtras(mDelBundle);
			showDeleteProgress();
			startService(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Report spam dialog
     */
	private void initReportSpamDialog() {
		// Created once and then shown after a report is confirmed. It is sized to the screen
		// dimensions reported by Utils and centred.
		mReportSpamDialog = new Dialog(FavUserActivity.this,
				R.style.ThemeDialogCustom);
		// Asks for the soft keyboard to open with the dialog, so the reason can be typed straight
		// away.
		mReportSpamDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mReportSpamDialog.setContentView(R.layout.report_spam);

		mReportSpamDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#66000000")));
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// The current window attributes are copied so that only width, height and gravity change.
		lp.copyFrom(mReportSpamDialog.getWindow().getAttributes());
		lp.width = Utils.getScreenDimen(FavUserActivity.this)[0];
		lp.height = Utils.getScreenDimen(FavUserActivity.this)[1];
		lp.gravity = Gravity.CENTER;
		mReportSpamDialog.getWindow().setAttributes(lp);

		mReportSpamDialog.findViewById(R.id.close_btn).setOnClickListener(this);
		mReportSpamDialog.findViewById(R.id.send_btn).setOnClickListener(this);

		mReportSpamEditText = (EditText) mReportSpamDialog
				.findViewById(R.id.et_write_spamreport);
		// The reason field also routes to onClick, where it matches no case and does nothing.
		mReportSpamEditText.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed, the keyboard hidden and the receiver removed before super, so
		// none of them outlives the activity.
		if (mReportSpamDialog != null && mReportSpamDialog.isShowing()) {
			mReportSpamDialog.dismiss();
		}
		hideSoftKeyboard(FavUserActivity.this);
		if (mWebServiceReceiver != null)
			unregisterReceiver(mWebServiceReceiver);
		hideDeletePorgress();
		super.onDestroy();
	}

	public void hideSoftKeyboard(Activity activity) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// Uses the report field's window token, whichever activity is passed in; any failure
			// is logged.
			inputMethodManager.hideSoftInputFromWindow(
					mReportSpamEditText.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * webservice error callback
     */
	@Override
	public void onErrorReceived(final String error) {
		hideDeletePorgress();
		// The toast goes through runOnUiThread, so it is made on the main thread whatever thread
		// delivers the error.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(FavUserActivity.this, error, Toast.LENGTH_LONG).show();
			}
		});
		
	}

	@Override
	public void onSuccessReceived(JSONObject jsonObject, String methodName) {
		hideDeletePorgress();
		try {
			if (jsonObject != null) {
				// Local state changes only for a status of "SUCCESS" in any letter case. The
				// message is shown for any status, and a reply missing either key throws and is
				// only logged.
				if (jsonObject.getString("status")
						.equalsIgnoreCase("SUCCESS")) {
					if (methodName.equalsIgnoreCase(ApiUrls.DELETE_USER)) {
						if (deleteItemPosition > -1
								&& favUserAdapter.getList().size() > deleteItemPosition) {
							// A delete removes the row from the adapter's own list in place, and
							// the notify call redraws it.
							favUserAdapter.getList().remove(
									deleteItemPosition);
							favUserAdapter.notifyDataSetChanged();
						}
					}
					else if (methodName.equalsIgnoreCase(ApiUrls.REPORT_SPAM)) {
						// A sent report clears the reason and closes the dialog and keyboard, so
						// the next report starts blank.
						if (mReportSpamEditText != null)
							mReportSpamEditText.setText("");
						if (mReportSpamDialog != null
								&& mReportSpamDialog.isShowing())
							mReportSpamDialog.dismiss();
						hideSoftKeyboard(FavUserActivity.this);

					}
                    else if (methodName.equalsIgnoreCase(ApiUrls.BLOCK_USER)) {
                        if (deleteItemPosition > -1
                                && favUserAdapter.getList().size() > deleteItemPosition) {
                            FavUserBean.FavUserInfo userInfo = favUserAdapter.getList().get(deleteItemPosition);
                            // Flips the local flag instead of reading one from the reply: "1"
                            // becomes "0", and any other value becomes "1".
                            userInfo.setIs_block(userInfo.getIs_block().equalsIgnoreCase("1") ? "0" : "1");
                            favUserAdapter.getList().set(deleteItemPosition,userInfo);
                            favUserAdapter.notifyDataSetChanged();
                        }
                    }
				}
				Toast.makeText(FavUserActivity.this, jsonObject.getString("message"),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


    public void initPopUpWindow(final int mPosition) {
        // When is_block and is_block_other are both "1" the sheet uses bottum_menu3; when only
        // is_block is "1" it uses bottum_menu2; when only is_block_other is "1" it uses
        // bottum_menu1; otherwise it uses this default.
        int menu = R.menu.bottum_menu;

        // Both flags must be non-null, because equalsIgnoreCase is called on them below.
        FavUserBean.FavUserInfo userInfo = favUserAdapter.getList().get(mPosition);

        if(userInfo.getIs_block().equalsIgnoreCase("1") && userInfo.getIs_block_other().equalsIgnoreCase("1"))
        {
            menu = R.menu.bottum_menu3;
        }
        else if(userInfo.getIs_block().equalsIgnoreCase("1"))
        {
            menu = R.menu.bottum_menu2;
        }
        else if(userInfo.getIs_block_other().equalsIgnoreCase("1"))
        {
            menu = R.menu.bottum_menu1;
        }
        new BottomSheet.Builder(this).sheet(menu).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the id of the chosen menu item, matched against the menu's item ids.
                switch(which){
                    case R.id.action_call_user:
                        startDirectCall(mPosition);

                        break;
                    case R.id.action_block_user:

                        // Stored before any request, so callBlockUser and onSuccessReceived act on
                        // this row.
                        deleteItemPosition = mPosition;

                        // Only blocking, when is_block is "0", is confirmed first. Any other value
                        // unblocks at once by sending "0".
                        if (favUserAdapter.getList() != null && favUserAdapter.getList().size() > mPosition
                                && favUserAdapter.getList().get(mPosition).getIs_block().equalsIgnoreCase("0"))

                            showAlertDialog(1);
                        else
                            callBlockUser("0");
                        break;
                    case R.id.action_delete_user:
                        // A delete always goes through the confirmation dialog first.
                        deleteItemPosition = mPosition;
                        showAlertDialog(2);
                        break;
                    case R.id.action_cancel_user:

                        dialog.dismiss();
                        break;
                }
            }
        }).show();
    }
}
