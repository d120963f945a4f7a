/*
 * Runs the launch screen: on each resume it either checks the server's current version, at most
 * once per 24 hours, or goes straight to the phone-state permission step. The version check is
 * started as a service request, and its answer returns through the registered broadcast receiver
 * into onSuccessReceived or onErrorReceived. Every successful path then reaches initialiseHandler,
 * which waits three seconds and picks the next screen from saved preferences. The handler, the
 * receiver and currentVersion are shared between these callbacks. onStart also schedules a daily
 * 10:00 alarm and reports the start to analytics, and onStop reports the stop.
 */
package com.talbeVel;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixreVio.network.ApiUrls;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.AlarmReceiver;
import com.ixreVio.utils.MarshMallowPermission;
import com.ixreVio.utils.Utils;
import com.sinch.android.rtc.sample.calling.MakeCallActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class SplashScreen extends Activity implements WebServiceBroadcast.ResultListener {

    /**
     * Holds the delayed navigation posted by initialiseHandler. Both onBackPressed and
     * initialiseHandler clear its queue, so at most one navigation is pending.
     */
    Handler handler;
    /**
     * The installed versionName, compared with the server's version in onSuccessReceived; it stays
     * empty if the package lookup in onCreate throws.
     */
    String currentVersion = "";
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so the two calls always
     * pair up over the activity's life.
     */
    private WebServiceBroadcast receiver;
    MarshMallowPermission marshMallowPermission;
    /**
     * The store page opened by the Update button of the version dialog.
     */
    private static final String APP_URL = "https://play.google.com/store/apps/details?id=com.talbeVel";

    boolean mIsAllow = true;

    /**
     * Unregisters the receiver registered in onCreate, before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // The listener is set before registration, so any broadcast that arrives has this activity
        // as its target.
        receiver = new WebServiceBroadcast();
        receiver.setListeners(this);

        Utils.generateFBKeyHash(SplashScreen.this);
        // Results of callUpdateApi reach this activity through this receiver, as onSuccessReceived
        // or onErrorReceived. Not exported, so only the app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"));

        //Get the tracker
        callGoogleAnalytics();

        // Created on the main thread during onCreate, so the posted navigation also runs on the
        // main thread.
        handler = new Handler();

        // Any failure here leaves currentVersion empty, so any non-empty server version will then
        // count as different.
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            currentVersion = info.versionName;

        } catch (Exception ignored) {
        }

        marshMallowPermission = new MarshMallowPermission(SplashScreen.this);


    }


    /**
     * Runs on every return to the screen, so the update check or the navigation is restarted each
     * time the activity comes back to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        manageUpdate();

    }

    /**
     * Chooses between the daily version check and the direct permission path; the two branches
     * don't both run.
     */
    private void manageUpdate() {

        long milliSeconds = SharedPreferenceWriter.getInstance(this).getLong("update_app_time");
        long milliSeconds1 = new Date().getTime();
        // 86400000 ms is 24 hours. Example: last check at T and now T + 90,000,000 gives a gap of
        // at least 86,400,000, so the check runs; at T + 3,600,000 it is skipped.
        if (milliSeconds1 - milliSeconds >= 86400000) {

            // The time is saved before the request, so the next check waits a full day even if
            // this one fails or finds no connection.
            SharedPreferenceWriter.getInstance(SplashScreen.this).writeLongValue("update_app_time", milliSeconds1);

            callUpdateApi();

        } else if (!marshMallowPermission.checkPermissionForPhoneState()) {
            // Navigation starts here only when the permission request returns false; otherwise
            // nothing in the shown code schedules it.
            if (!marshMallowPermission.requestPermissionForPhoneState()) {
                initialiseHandler();
            }
        } else {
            initialiseHandler();
        }
    }


    /**
     * Sends the version request through NetworkHandlerService; its result comes back as a
     * broadcast to the receiver, not as a return value.
     */
    public void callUpdateApi() {
        // With no connection, the error path runs right away, so the user still gets the toast and
        // the normal navigation.
        if (!Utils.isConnectingToInternet(this)) {
            onErrorReceived(getString(R.string.no_connection));
            return;
        }

        try {

            // The spinner is hidden again in onErrorReceived or onSuccessReceived.
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            //Network call
            HashMap<String, String> map = new HashMap<>();

            // This instance is used only to get the class for the explicit Intent.
            NetworkHandlerService service = new NetworkHandlerService();
            Intent intent2 = new Intent(getApplicationContext(), service.getClass());
            Bundle bundle = new Bundle();
            bundle.putString("methodName", ApiUrls.GET_CURRENT_VERSION);

            // The request carries no parameters; the methodName entry selects the call, and the
            // same name comes back to onSuccessReceived.
            bundle.putSerializable("map", map);
            intent2.putExtras(bundle);
            startService(intent2);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the screen name on the shared application tracker and sends one start event each time
     * the activity is created.
     */
    private void callGoogleAnalytics() {
        Tracker mTracker = IUVApplication.getInstance().getTracker();
        mTracker.setScreenName("Splash Screen");
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Application Start")
                .setAction("on page create")
                .build());
    }

    /**
     * Drops the pending navigation so that leaving with Back does not open another screen three
     * seconds later.
     */
    @Override
    public void onBackPressed() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Runs createAlarm on each start; it cancels and re-sets the same alarm, so repeated starts
     * leave one alarm scheduled.
     */
    @Override
    public void onStart() {
        super.onStart();
        createAlarm();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * Schedules a daily broadcast to AlarmReceiver at the next 10:00 local time.
     */
    public void createAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Calendar cal = Calendar.getInstance();
        // Example: at 11:30 today's 10:00 is already past, so the first trigger moves to 10:00
        // tomorrow; at 09:15 it stays today. At exactly 10:00:00.000, after() is false, so it
        // stays today.
        if (cal.after(calendar)) {
            Log.d("Hey", "Added a day");
            calendar.add(Calendar.DATE, 1);
        }

        Intent myIntent = new Intent(this, AlarmReceiver.class);
        // The request code is fixed, so cancel below matches the alarm set on any earlier day.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pending);

        // RTC does not wake the device, and inexact repeating lets the system shift each delivery.
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);

        // hh with a prints a 12-hour clock, for example 10:00:00 AM.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
        Log.d("Alarm", "Alarms set for everyday at " + formatter.format(calendar.getTime()));
    }

    /**
     * Routes by saved state: logged-in users go to the first setup step still missing, and others
     * go to the tour or the start screen.
     */
    public void initialiseHandler() {
        // Show the splash screen for 3 seconds, then move on to the next screen; a navigation
        // posted by an earlier resume is dropped first.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                String token = SharedPreferenceWriter.getInstance(SplashScreen.this).getString("token");

                // The checks run in order, so a missing language is handled before sentiment, and
                // a missing sentiment before timeslot. Only a user with all three set reaches
                // MakeCallActivity.
                if (!token.isEmpty()) {

                    String language = SharedPreferenceWriter.getInstance(SplashScreen.this).getString("lang");
                    String sentiment = SharedPreferenceWriter.getInstance(SplashScreen.this).getString("sentimen");
                    String timeslot = SharedPreferenceWriter.getInstance(SplashScreen.this).getString("settimeslot");

                    if (language.isEmpty()) {
                        Intent intent = new Intent(SplashScreen.this, SetLanguage.class);
                        intent.putExtra("from", "SplashScreen");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        finish();
                    } else if (sentiment.isEmpty()) {
                        Intent intent = new Intent(SplashScreen.this, SetSentiments.class);
                        intent.putExtra("from", "SplashScreen");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        finish();
                    } else if (timeslot.isEmpty()) {
                        Intent intent = new Intent(SplashScreen.this, SetAvailableSlotsNew.class);
                        intent.putExtra("from", "SplashScreen");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(SplashScreen.this, MakeCallActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // The flag is set to 1 before the tour opens, so the tour shows only on the
                    // first run without a token; later runs go to GetStartedScreen.
                    if (SharedPreferenceWriter.getInstance(SplashScreen.this).getString("tour", "0").equals("0")) {

                        SharedPreferenceWriter.getInstance(SplashScreen.this).writeStringValue("tour", "1");
                        Intent intent = new Intent(SplashScreen.this, TourActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);

                    } else {

                        Intent intent = new Intent(SplashScreen.this, GetStartedScreen.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);

                    }
                    // Both branches leave the splash, so Back from the next screen does not return
                    // here.
                    finish();
                }

            }
        }, 3000);
    }

    /**
     * Only forwards to the superclass; no navigation is scheduled from a permission result here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions == null || permissions.length <= 0) {

        } else {
        }
    }

    /**
     * Hides the spinner, shows the message and then continues along the same permission and
     * navigation path as the success cases.
     */
    @Override
    public void onErrorReceived(String message) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        Toast.makeText(SplashScreen.this, message, Toast.LENGTH_LONG).show();
        if (!marshMallowPermission.checkPermissionForPhoneState()) {
            if (!marshMallowPermission.requestPermissionForPhoneState()) {
                initialiseHandler();
            }
        } else {
            initialiseHandler();
        }
    }

    /**
     * Handles the version reply. Any outcome other than a newer server version goes on to the
     * permission step and navigation.
     */
    @Override
    public void onSuccessReceived(JSONObject result, String methodName) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        // A missing result or a reply for another method is treated like no update.
        if (result == null || methodName == null || !methodName.equalsIgnoreCase(ApiUrls.GET_CURRENT_VERSION)) {
            if (!marshMallowPermission.checkPermissionForPhoneState()) {
                if (!marshMallowPermission.requestPermissionForPhoneState()) {
                    initialiseHandler();
                }
            } else {
                initialiseHandler();
            }

            return;
        }
        try {
            // The version is read only when status is SUCCESS, matched ignoring case; otherwise
            // the server message, if any, is shown.
            if (result.getString("status").equalsIgnoreCase("SUCCESS")) {

                String appVersion = result.getJSONObject("userInfo").getString("android");

                // The comparison is trimmed and ignores case. Example: the server sends 2.1 with a
                // trailing space and 2.1 is installed, so no dialog. If 2.2 is installed, the
                // dialog shows even though the server's version is lower.
                if (appVersion != null && !appVersion.trim().equalsIgnoreCase(currentVersion)) {

                    new AlertDialog.Builder(SplashScreen.this)
                            .setMessage(getString(R.string.update_messege))
                            .setTitle(getString(R.string.app_name))
                            .setIcon(R.drawable.app_icon)
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    if (!marshMallowPermission.checkPermissionForPhoneState()) {
                                        if (!marshMallowPermission.requestPermissionForPhoneState()) {
                                            initialiseHandler();
                                        }
                                    } else {
                                        initialiseHandler();
                                    }
                                }
                            }).setCancelable(false).setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        // Opens the store page and schedules no navigation, so the splash stays
                        // under the store screen.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_URL));
                            startActivity(intent);
                        }
                    }).create().show();
                } else {
                    if (!marshMallowPermission.checkPermissionForPhoneState()) {
                        if (!marshMallowPermission.requestPermissionForPhoneState()) {
                            initialiseHandler();
                        }
                    } else {
                        initialiseHandler();
                    }

                }

            } else {
                if (result.has("message")) {
                    Toast.makeText(SplashScreen.this, result.getString("message"), Toast.LENGTH_LONG).show();
                }
                if (!marshMallowPermission.checkPermissionForPhoneState()) {
                    if (!marshMallowPermission.requestPermissionForPhoneState()) {
                        initialiseHandler();
                    }
                } else {
                    initialiseHandler();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
