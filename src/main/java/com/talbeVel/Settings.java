/*
 * Settings menu whose rows open other screens, share an invite, or toggle account activation. The
 * "activate_acc" preference sets the toggle's label and selected state at startup. A toggle tap
 * checks the connection and asks for confirmation in a dialog worded from that preference. It then
 * sends DEACTIVATE_ACCOUNT through NetworkHandlerService with action "1" or "0". A SUCCESS reply
 * flips the preference and the toggle UI. isAccActivated carries the flag read when the dialog
 * opened on to the request and then to the reply handler, so those three steps must happen in that
 * order.
 */
package com.talbeVel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixreVio.network.ApiUrls;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class Settings extends Activity implements View.OnClickListener, WebServiceBroadcast.ResultListener {

    private WebServiceBroadcast receiver;
    /**
     * Overwritten from the preference every time the confirmation dialog opens, before any request
     * uses it.
     */
    private boolean isAccActivated = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        receiver = new WebServiceBroadcast();
        receiver.setListeners(this);
        // Any request using this broadcast action reaches this receiver, so onSuccessReceived acts
        // only on DEACTIVATE_ACCOUNT. The receiver is not exported, so only the app's own broadcasts
        // reach it, and it is unregistered in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"));

        findViewById(R.id.recharge_now).setOnClickListener(this);
        findViewById(R.id.my_credits).setOnClickListener(this);
        findViewById(R.id.invite_frnds).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.faqs).setOnClickListener(this);
        findViewById(R.id.edit_profile).setOnClickListener(this);
        findViewById(R.id.edit_profile_child).setOnClickListener(this);
        findViewById(R.id.language).setOnClickListener(this);
        findViewById(R.id.sentiment_mood).setOnClickListener(this);
        findViewById(R.id.timeslot).setOnClickListener(this);
        findViewById(R.id.deactivate_acc).setOnClickListener(this);
        findViewById(R.id.paid_account).setOnClickListener(this);
        findViewById(R.id.notification_settings).setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);

        // Only the deactivated case changes the label and the button state here; otherwise the
        // layout's own values are left as they are.
        boolean isAccountActivated = SharedPreferenceWriter.getInstance(getApplicationContext()).getBoolean("activate_acc");
        if (!isAccountActivated) {
            ((TextView) findViewById(R.id.tv_deactivate_account)).setText(getString(R.string.activate));
            findViewById(R.id.deacImgBtn).setSelected(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back_btn:
                finish();
                overridePendingTransition(R.anim.back_right_to_left, R.anim.back_left_to_right);
                break;
            case R.id.faqs:
                Intent intent4 = new Intent(Settings.this, AboutUsActivity.class);
                startActivity(intent4);
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                break;
            case R.id.takeatour:
                Intent i = new Intent(Settings.this, TourActivity.class);
                i.putExtra("from", "Settings");
                startActivity(i);
                break;
            case R.id.recharge_now:
                IUVApplication.getInstance().callGoogleAnalytics("Settings Screen", "Recharge account", "Recharge account button pressed");
                Intent intent7 = new Intent(Settings.this, RechargeNow.class);
                intent7.putExtra("abc", true);
                startActivity(intent7);
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                break;
            case R.id.my_credits:
                Intent myCreditsIntent = new Intent(Settings.this, MyCredits.class);
                startActivity(myCreditsIntent);
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                break;
            case R.id.invite_frnds:
                // Invite goes through the system chooser with a plain-text ACTION_SEND, so every
                // app that handles text is offered.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Invitation from IUV");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Let Destiny Connect You With People Randomly To Talk Without Revealing Your Identity. Download iOS: http://download.example/ios, Android: http://download.example/android");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share with"));
                break;
            case R.id.share:
                IUVApplication.getInstance().callGoogleAnalytics("Settings Screen", "Share", "Share button pressed");
                // Unlike the invite, this offers only a filtered set of apps.
                onShareClick(null);
                break;
            case R.id.language:
                Intent intent9 = new Intent(Settings.this, SetLanguage.class);
                intent9.putExtra("from", "Settings");
                startActivity(intent9);
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                break;
            case R.id.notification_settings:
                Intent intent8 = new Intent(Settings.this, NotificationSettings.class);
                startActivity(intent8);
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                break;
            case R.id.deactivate_acc:
                IUVApplication.getInstance().callGoogleAnalytics("Settings Screen", "Deactivate account", "Deactivate account button pressed");
                // The connection is checked before the dialog opens and checked again when the
                // request is built.
                if (!Utils.isConnectingToInternet(Settings.this)) {
                    noInternetTask();
                } else {
                    showDeactivateDialog();
                }
                break;
            case R.id.timeslot:
                Intent intent20 = new Intent(Settings.this, SetAvailableSlotsNew.class);
                intent20.putExtra("from", "Settings");
                startActivity(intent20);
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                break;
            case R.id.sentiment_mood:
                Intent intent19 = new Intent(Settings.this, SetSentiments.class);
                // With "from" set to "Settings", SetSentiments toasts the server's message and
                // closes after saving instead of opening the slots screen.
                intent19.putExtra("from", "Settings");
                startActivity(intent19);
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                break;
            case R.id.paid_account:
                Intent intent21 = new Intent(Settings.this, WebViewActivity.class);
                // The page address is the iuv.server system property, or a fixed default host when
                // that is unset, followed by the premium page path.
                intent21.putExtra("tikkrr_url_extra",  System.getProperty("iuv.server", "http://203.0.113.10") + "/iuv/index.php/premium-page-message");
                intent21.putExtra("title_extra",  getString(R.string.premium_account));
                intent21.putExtra("from","Settings");
                startActivity(intent21);
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                break;
            case R.id.edit_profile:
            case R.id.edit_profile_child:
                // Both profile rows open the same screen with empty signup data, this class's
                // simple name as from_class, and the stored userId.
                Intent intent = new Intent(Settings.this, ProfileActivity.class);
                intent.putExtra("signup_json",
                        "");
                intent.putExtra("total_no","");
                intent.putExtra("from_class", Settings.class.getSimpleName());
                String userId = SharedPreferenceWriter.getInstance(getApplicationContext())
                        .getString("userId");
                intent.putExtra("user_id", userId);
                startActivity(intent);
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                break;
        }

    }

    /**
     * Posts a no-connection toast on the UI thread; called from onClick, which already runs there,
     * so the runnable runs at once.
     */
    private void noInternetTask() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Settings.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }


    /**
     * Reads the current flag into isAccActivated and builds the question from it. The dialog
     * cannot be cancelled, so the user must pick a button: Yes closes it and sends the request, No
     * only closes it.
     */
    private void showDeactivateDialog(){
        String message = "";
        isAccActivated = SharedPreferenceWriter.getInstance(getApplicationContext()).getBoolean("activate_acc");
        if(isAccActivated)
        {
            message = "Do you really want to deactivate your account?";
        }
        else
        {
            message = "Do you really want to activate your account?";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        hit_service_deactivate_account();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Shows the progress bar, and hides it again with a toast when offline. Otherwise it sends the
     * token plus action "1" when the account is active and "0" when it is not; onSuccessReceived
     * hides the bar.
     */
    private void hit_service_deactivate_account() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        if (!Utils.isConnectingToInternet(Settings.this)) {
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            Toast.makeText(Settings.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        } else {
            try {
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("token",
                        SharedPreferenceWriter.getInstance(getApplicationContext())
                                .getString("token"));
                if(isAccActivated) {
                    map.put("action", "1");
                }
                else
                {
                    map.put("action", "0");
                }
                NetworkHandlerService service = new NetworkHandlerService();
                Intent intentService = new Intent(getApplicationContext(), service.getClass());
                Bundle bundle = new Bundle();
                bundle.putString("methodName", ApiUrls.DEACTIVATE_ACCOUNT);
                bundle.putSerializable("map", map);
                intentService.putExtras(bundle);
                startService(intentService);
            } catch (Exception e) {
                e.printStackTrace();
            }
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

    /**
     * Finds every activity that handles plain-text ACTION_SEND and keeps those whose package name
     * contains one of the four listed fragments. It builds an explicit intent for each one it
     * keeps. If none match, a toast appears; if no app handles text at all, nothing happens.
     */
    public void onShareClick(final View view) {
        try
        {
            List<Intent> targetedShareIntents = new ArrayList<>();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");

            final PackageManager pm = getPackageManager();
            List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
            if (!resInfos.isEmpty())
            {
                System.out.println("Have package");
                // offer only Twitter, Facebook, Google+ and WhatsApp
                for (ResolveInfo resInfo : resInfos) {
                    String packageName = resInfo.activityInfo.packageName;
                    if (packageName.contains("com.twitter.android") || packageName.contains("com.facebook.katana") || packageName.contains("com.google.android.apps.plus") || packageName.contains("com.whatsapp")) {
                        Intent targetedShareIntent = new Intent();
                        targetedShareIntent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                        targetedShareIntent.setAction(Intent.ACTION_SEND);
                        targetedShareIntent.setType("text/plain");
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, "Let Destiny Connect You With People Randomly To Talk Without Revealing Your Identity. Download iOS: http://download.example/ios, Android: http://download.example/android");
                        targetedShareIntent.setPackage(packageName);
                        targetedShareIntents.add(targetedShareIntent);
                    }
                }
                if(!targetedShareIntents.isEmpty()){
                    System.out.println("Have Intent");
                    // The first target is taken out of the list to become the chooser's main
                    // intent, and the rest go in as EXTRA_INITIAL_INTENTS, so the chooser lists
                    // only the kept apps and none of them twice.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Choose app to share");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                    startActivity(chooserIntent);
                }
                else{
                    System.out.println("Do not Have Intent");
                    Toast.makeText(this, "Do not Have Intent", Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the progress bar and shows the error message from the broadcast.
     */
    @Override
    public void onErrorReceived(String message) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Acts only on DEACTIVATE_ACCOUNT replies, and flips state based on isAccActivated as it was
     * when the request was sent. For example, activate_acc true leads to action "1"; on SUCCESS
     * false is stored, the label reads activate and the button is selected. A non-SUCCESS reply
     * leaves the preference as it was.
     */
    @Override
    public void onSuccessReceived(JSONObject json, String methodName) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        if (json != null) {
            if (methodName.equalsIgnoreCase(ApiUrls.DEACTIVATE_ACCOUNT))
            {
                try {
                    if (json.getString("status").equalsIgnoreCase("SUCCESS")) {

                        if(isAccActivated)
                        {
                            SharedPreferenceWriter.getInstance(getApplicationContext()).writeBooleanValue("activate_acc", false);
                            ((TextView) findViewById(R.id.tv_deactivate_account)).setText(getString(R.string.activate));
                            findViewById(R.id.deacImgBtn).setSelected(true);
                        }
                        else
                        {
                            SharedPreferenceWriter.getInstance(getApplicationContext()).writeBooleanValue("activate_acc", true);
                            ((TextView) findViewById(R.id.tv_deactivate_account)).setText(getString(R.string.deactivate));
                            findViewById(R.id.deacImgBtn).setSelected(false);
                        }
                        // The server's message is toasted only when the key exists and its value
                        // is non-empty, for success and failure alike.
                        if (json.has("message")) {
                            String message = json.getString("message");
                            if (!message.isEmpty()) {
                                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        if (json.has("message")) {
                            String message = json.getString("message");
                            if (!message.isEmpty()) {
                                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
