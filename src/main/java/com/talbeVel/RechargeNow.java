/*
 * Lets the user pick one of four credit packages, pay for it through an in-app purchase screen and
 * then credit the account on the server. Tapping a package layout stores its number in recharge
 * and highlights it; Buy Now maps that number to a product id in the shared
 * InAppConstants.INAPP_SKU_ID and starts InAppActivity for a result. Server calls go through
 * NetworkHandlerService. Their replies come back through a WebServiceBroadcast receiver,
 * registered in onCreate and removed in onDestroy, which calls onSuccessReceived or
 * onErrorReceived. Only a consumed purchase leads to in_app, which sends the chosen package's
 * amount and credits together with the order id.
 */
package com.talbeVel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.android.inappbiling3.InAppConstants;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixreVio.network.ApiUrls;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;
import com.ixreVio.widgets.CustomTextView;

import java.util.HashMap;

import org.json.JSONObject;

public class RechargeNow extends Activity implements View.OnClickListener, WebServiceBroadcast.ResultListener {
	private ImageView  back;
	private RelativeLayout buynow,fivecoins,elevencoins,eighteencoins,twentyfivecoins;
	/**
	 * recharge is the selected package: 0 means none, and 1 to 4 are the four layouts in screen
	 * order. credits holds the last total reported by a successful recharge reply.
	 */
	private int credits=0,recharge=0;
	private WebServiceBroadcast receiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.buy_credits);
		
		back=(ImageView) findViewById(R.id.back_btn);
		buynow=(RelativeLayout) findViewById(R.id.buy_now);
		CustomTextView getRatesTextView = (CustomTextView) findViewById(R.id.info_txt);
		getRatesTextView.setOnClickListener(this);

		buynow.setOnClickListener(this);

		back.setOnClickListener(this);

		fivecoins=(RelativeLayout) findViewById(R.id.coins_500_layout);
		fivecoins.setOnClickListener(this);

		elevencoins=(RelativeLayout) findViewById(R.id.coins_1100_layout);
		elevencoins.setOnClickListener(this);

		eighteencoins=(RelativeLayout) findViewById(R.id.coins_1800_layout);
		eighteencoins.setOnClickListener(this);

		twentyfivecoins=(RelativeLayout) findViewById(R.id.coins_2500_layout);
		twentyfivecoins.setOnClickListener(this);

		receiver = new WebServiceBroadcast();
		receiver.setListeners(this);
		// From Android 13 the receiver is registered with the not-exported flag, so it only gets
		// broadcasts from inside this app; older versions use the plain call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"));
		// The info request is sent only after the receiver is registered, so its reply cannot
		// arrive before anything is listening.
		getUserInfo();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buy_now:
			IUVApplication.getInstance().callGoogleAnalytics(
					"Recharge Screen", "Buy Now", "Buy Now button pressed");
			if (!Utils.isConnectingToInternet(RechargeNow.this)) {
				Toast.makeText(RechargeNow.this,
						getString(R.string.no_connection), Toast.LENGTH_SHORT)
						.show();
			} else {
								// Each package number maps to its store product id, which is
								// placed in the shared static field before the purchase screen
								// starts. With no package chosen, the user only gets a toast and
								// nothing is launched.
								switch (recharge) {
								case 0:
									Toast.makeText(RechargeNow.this,
											"Please select a product",
											Toast.LENGTH_SHORT).show();
									break;
								case 1:
									InAppConstants.INAPP_SKU_ID = "call_inapp_50";
									launchInappActivity();
									break;

								case 2:

									InAppConstants.INAPP_SKU_ID = "call_inapp_100";
									launchInappActivity();

									break;

								case 3:

									InAppConstants.INAPP_SKU_ID = "call_inapp_150";
									launchInappActivity();

									break;

								case 4:

									InAppConstants.INAPP_SKU_ID = "call_inapp_200";
									launchInappActivity();

									break;
								}
			}
			break;
		case R.id.back_btn:
			finish();
			overridePendingTransition(R.anim.back_right_to_left,
					R.anim.back_left_to_right);
			break;

		// Each package case sets recharge, gives the selected background to its own layout and
		// gives the plain one to the other three, so only one looks selected at a time.
		case R.id.coins_500_layout:
			recharge = 1;
			fivecoins.setBackgroundResource(R.drawable.grey_circle_slected);
			elevencoins.setBackgroundResource(R.drawable.circle_grey);
			eighteencoins.setBackgroundResource(R.drawable.circle_grey);
			twentyfivecoins.setBackgroundResource(R.drawable.circle_grey);
			break;

		case R.id.coins_1100_layout:
			recharge = 2;
			fivecoins.setBackgroundResource(R.drawable.circle_grey);
			elevencoins.setBackgroundResource(R.drawable.grey_circle_slected);
			eighteencoins.setBackgroundResource(R.drawable.circle_grey);
			twentyfivecoins.setBackgroundResource(R.drawable.circle_grey);
			break;

		case R.id.coins_1800_layout:
			recharge = 3;
			fivecoins.setBackgroundResource(R.drawable.circle_grey);
			elevencoins.setBackgroundResource(R.drawable.circle_grey);
			eighteencoins.setBackgroundResource(R.drawable.grey_circle_slected);
			twentyfivecoins.setBackgroundResource(R.drawable.circle_grey);
			break;

		case R.id.coins_2500_layout:
			recharge = 4;
			fivecoins.setBackgroundResource(R.drawable.circle_grey);
			elevencoins.setBackgroundResource(R.drawable.circle_grey);
			eighteencoins.setBackgroundResource(R.drawable.circle_grey);
			twentyfivecoins
					.setBackgroundResource(R.drawable.grey_circle_slected);
			break;
		case R.id.info_txt:
					showGetRatesDialogView();
			break;
		}
	}
	
	
	/**
	 * Reuses the not-enough-credits popup layout to show the rates message with a coin image on a
	 * translucent dark background. The window is sized to the full screen dimensions from Utils,
	 * index 0 for width and 1 for height; the added zero and the times one over one leave both
	 * values unchanged.
	 */
	private void showGetRatesDialogView() {
        final Dialog notenoughcredits = new Dialog(RechargeNow.this,R.style.ThemeDialogCustom);
        notenoughcredits.setContentView(R.layout.not_enough_credit_popup);
        notenoughcredits.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#66000000")));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(notenoughcredits.getWindow().getAttributes());
        lp.width = Utils.getScreenDimen(RechargeNow.this)[0] + 0;
        lp.height = Utils.getScreenDimen(RechargeNow.this)[1] * 1
                / 1;
        lp.gravity = Gravity.CENTER;
        notenoughcredits.getWindow().setAttributes(lp);


        ImageView image = (ImageView) notenoughcredits.findViewById(R.id.image);
        CustomTextView customTextView = (CustomTextView) notenoughcredits.findViewById(R.id.one_language_title);

        ImageView crossbtn = (ImageView) notenoughcredits.findViewById(R.id.cross_btn);

        image.setImageResource(R.drawable.popup_coins);
        customTextView.setText(getString(R.string.getratesmessage));

        crossbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notenoughcredits.dismiss();
            }
        });
        notenoughcredits.show();

    }


	@Override
	protected void onDestroy() {
		// Every onCreate registers the receiver, so it is unregistered here to stop it calling
		// back into a destroyed screen.
		this.unregisterReceiver(receiver);
		super.onDestroy();

	}

	private void launchInappActivity() {
		Intent mIntent1 = new Intent(RechargeNow.this, InAppActivity.class);
		// Request code 101 is the one onActivityResult checks for.
		startActivityForResult(mIntent1, 101);
	}

	/**
	 * Credits the account after a consumed purchase. recharge still holds the package chosen
	 * before Buy Now, so for example 2 sends amount 120 and credits 1100, and 4 takes the last
	 * branch with 250 and 2500. The reply arrives later through the receiver, whose handlers hide
	 * the progress bar again.
	 */
	private void in_app(String orderId)

	{
		if (!Utils.isConnectingToInternet(RechargeNow.this)) {
			Toast.makeText(RechargeNow.this, getString(R.string.no_connection),
					Toast.LENGTH_SHORT).show();
		} else {

			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("token", SharedPreferenceWriter.getInstance(
						getApplicationContext()).getString("token"));

				if (recharge == 1) {

					map.put("amount", "60");
					map.put("credits", "500");

				} else if (recharge == 2) {
					map.put("amount", "120");
					map.put("credits", "1100");

				} else if (recharge == 3) {
					map.put("amount", "190");
					map.put("credits", "1800");
				} else {

					map.put("amount", "250");
					map.put("credits", "2500");
				}

				map.put("currency", "Rs");
				map.put("RechargeNow", "RechargeNow");
				map.put("orderId", orderId);
				NetworkHandlerService networkService = new NetworkHandlerService();
				Intent mServiceIntent = new Intent(getApplicationContext(),
						networkService.getClass());
				Bundle bundle = new Bundle();
				bundle.putString("methodName", ApiUrls.UPDATE_CRTEDITS);
				bundle.putSerializable("map", map);
				mServiceIntent.putExtras(bundle);
				startService(mServiceIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with onStart so analytics sees when this screen leaves view and when it enters
		// view.
		GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);

		googleAnalytics.reportActivityStop(this);

	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);

		googleAnalytics.reportActivityStart(this);
	}

	/**
	 * Inapp call back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// -1 is Activity.RESULT_OK; cancelled or failed launches are ignored without any message.
		if (resultCode == -1) {
			if (requestCode == 101) {
				String skuId = result.getExtras().getString("INAPP_SKU_ID");
				int mResult = result.getExtras().getInt("response_code");
				// Each code except the consumed case only shows an alert. The consumed case also
				// takes the order id from the result and credits the account, so a purchase that
				// is bought but not consumed adds no credits here.
				switch (mResult) {
				case 50001:
					responseAlertDialog("Please setup your app Base 64 KEY for InApp Purchase.");
					break;
				case 50002:
					responseAlertDialog("Your application package name can not start with com.example");
					break;
				case 50003:
					responseAlertDialog("Your devices does not support inapp purchase.");
					break;
				case 50004:
					responseAlertDialog("Error is occured in purchasing.");

					break;
				case 50006:
					responseAlertDialog("You have successfully purchase " + skuId
							+ " product.");
					break;
				case 50007:
					responseAlertDialog("You have successfully consumed " + skuId
							+ " product.");
					String oderId = result.getExtras().getString("orderId");
					in_app(oderId);
					break;
				case 50008:
					responseAlertDialog("You have failed to consume " + skuId
							+ " product.");
					break;
				case 50009:
					responseAlertDialog("Your devices does not support subscription.");
					break;
				case 50010:
					responseAlertDialog("Your subsription is continue for id " + skuId
							+ " product.");
					break;
				default:
					responseAlertDialog("Error is occured " + mResult);
					break;
				}
			}
		}
	}

	/**
	 * Back presses and outside touches cannot cancel this dialog; the empty OK handler relies on
	 * the button closing the dialog by default.
	 */
	private void responseAlertDialog(String title) {
		AlertDialog.Builder bld = new AlertDialog.Builder(RechargeNow.this);
		bld.setMessage(title);
		bld.setCancelable(false);
		bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		AlertDialog alert = bld.create();
		alert.show();
	}

	@Override
	public void onErrorReceived(String error) {
		// Any failed request, whether info or recharge, ends here and shows the error text as it
		// is.
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		
		Toast.makeText(RechargeNow.this, error, Toast.LENGTH_LONG).show();

	}

	@Override
	public void onSuccessReceived(JSONObject jsonObj, String methodName) {
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		if (jsonObj != null) {
			try {
				if (jsonObj.getString("status").equalsIgnoreCase(
						"SUCCESS")) {

					if (methodName.equalsIgnoreCase("recharge_content")) {
						((TextView) findViewById(R.id.userinfo_txt))
								.setText(jsonObj.getString("userInfo"));

					} else {

						// A null or missing totalCredits leaves the stored credits as they are,
						// but the success toast is still shown.
						if (!jsonObj.isNull("totalCredits")) {

							credits = jsonObj.getInt("totalCredits");
							SharedPreferenceWriter.getInstance(
									getApplicationContext()).writeIntValue(
									"credits", credits);
						}
						Toast.makeText(getApplicationContext(),
								"Your recharge is successful", Toast.LENGTH_SHORT)
								.show();

					}
				} else {
					if (jsonObj.has("message")) {
						Toast.makeText(getApplicationContext(),
								jsonObj.getString("message"), Toast.LENGTH_SHORT)
								.show();

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the server for the recharge_content text shown on this screen, using the saved token;
	 * the reply reaches onSuccessReceived with that method name.
	 */
	public void getUserInfo()

	{
		if (!Utils.isConnectingToInternet(RechargeNow.this)) {
			Toast.makeText(RechargeNow.this, getString(R.string.no_connection),
					Toast.LENGTH_SHORT).show();
		} else {
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("token", SharedPreferenceWriter.getInstance(
						getApplicationContext()).getString("token"));
				NetworkHandlerService networkService = new NetworkHandlerService();
				Intent mServiceIntent = new Intent(getApplicationContext(),
						networkService.getClass());
				Bundle bundle = new Bundle();
				bundle.putString("methodName", "recharge_content");
				bundle.putSerializable("map", map);
				mServiceIntent.putExtras(bundle);
				startService(mServiceIntent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
