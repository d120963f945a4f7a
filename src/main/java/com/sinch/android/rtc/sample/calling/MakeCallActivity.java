/*
 * Drives the main calling screen. It places outgoing voice calls through a Sinch CallClient,
 * either to a random user returned by the server or to a favourite picked in another screen, and
 * swaps layouts as a call moves from idle to connecting, connected and finished. Most server
 * requests are sent by starting NetworkHandlerService with a method name and a parameter map; the
 * replies come back through the registered WebServiceBroadcast into onSuccessReceived or
 * onErrorReceived, which dispatch on that method name. A connected call is timed by
 * java.util.Timer tasks that end the call after the free time, beep and offer coins before the
 * end, and charge credits per minute once the call is extended. Credits, the free-call count and
 * the last callee are kept both in fields and in SharedPreferenceWriter keys, and stop() is the
 * shared teardown that hangs up, cancels the timers and reports the call outcome.
 */
package com.sinch.android.rtc.sample.calling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.android.inappbiling3.InAppConstants;

import com.talbeVel.BaseGpsActivity;
import com.talbeVel.FavUserActivity;
import com.talbeVel.FavUserBean;
import com.talbeVel.IUVApplication;
import com.talbeVel.IUVMapActivity;
import com.talbeVel.InAppActivity;
import com.talbeVel.R;
import com.talbeVel.RechargeNow;
import com.talbeVel.Settings;
import com.ixreVio.bean.Version;
import com.ixreVio.network.ApiUrls;
import com.ixreVio.network.NetworkConnect;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.services.StartSinchCallService;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Connectivity;
import com.ixreVio.utils.MarshMallowPermission;
import com.ixreVio.utils.Utils;
import com.ixreVio.widgets.CustomTextView;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CallListener so the Sinch call reports progress, connection and end to this activity,
 * ResultListener to receive server replies, and CallReceiverListner so the application object can
 * ask it to stop a call.
 */
public class MakeCallActivity extends BaseGpsActivity implements CallListener, View.OnClickListener,
        WebServiceBroadcast.ResultListener, CallReceiverListner
{
    /**
     * Each timer is created only when its field is null and is nulled after cancel, so the start
     * methods can test for null before scheduling again.
     */
    private Timer mEndCallTimer, mUpdateCoinsTimer, mBuyCoinTimer, mBeepTimer;
    private EndCallTimerTask mEndCallTask;
    private UpdateCreditsTimeTask updateCreditTask;
    private BuyCoinTimerTask mBuyCoinTask;
    private BeepTimerTask mBeepTask;
    /**
     * Plays the ringing progress tone of the outgoing call; the warning beeps use separate
     * short-lived AudioPlayer instances.
     */
    private AudioPlayer mAudioPlayer;
    /**
     * Most recently placed call; endCall hangs it up, and the same call is also published in
     * CurrentCall.currentCall.
     */
    private Call mCall;
    private static final String DATE_FORMAT_NOW = "yyyy-MM-dd";
    private CustomTextView mCallStatusTextView, mCallReceiverNameTv;
    private LinearLayout mConnectingLinearLayout, mInitiateLinearLayout, mConnectedLinearLayout, mExtendCallLinearLayout, mLikeLayout;
    private RelativeLayout mCallNextUserLinearLayout;
    private ImageView mOngoingCallMicButton, mOngoingCallSpeakerButton, mConnectingCallSpeakerButton, mSettingImageView, mHomeLikeRedBtn, mMapImageView;
    private ProgressBar mScreenProgressBar;
    private ProgressDialog mScreenProgressDialog;
    private CustomTextView mSimplyTextView;
    private Dialog mReportSpamDialog;
    private EditText mReportSpamEditText;
    private View mHomeLikeBtn;
    private Location mLocation;
    /**
     * Set on the UI thread once the call connects; it keeps onResume from resetting the layout
     * mid-call, and updateCallStatus reports it as successfulCall and then clears it.
     */
    boolean isCallEstablished = false;
    /**
     * The starting value is replaced in onCreate by the stored credits; UpdateCreditsTimeTask
     * lowers it by mCoinDeductionValue on each run, and a value under 100 when a call connects
     * schedules the buy-coin prompt.
     */
    private int mCreditAmount = 200;
    private SinchClientService mSinchClientService;
    private MarshMallowPermission marshMallowPermission;
    private int MY_DATA_CHECK_CODE = 1;
    /**
     * True after a credit reply shows more than one cost unit; EndCallTimerTask reads it to choose
     * between hanging up and continuing, and updateCallStatus reports it.
     */
    private boolean isCallExtended = false;
    /**
     * emdCallTimeMS is the delay before the end-call timer fires, 120000 ms (two minutes) by
     * default and reset from the free minutes; extraCallTimeMS is the one-minute unit used for
     * extensions and per-minute charging.
     */
    private long emdCallTimeMS = 120000, extraCallTimeMS = 60000;
    /**
     * Receives broadcasts carrying server replies; registered in onCreate and unregistered in
     * onDestroy.
     */
    private WebServiceBroadcast mWebServiceReceiver;
    /**
     * Marks that this screen dialled the current call, so updateCallStatus adds the success flag
     * and duration once and then clears it.
     */
    private boolean isDialer = false;
    /**
     * True while a call-status report is outstanding, so an error for that report does not trigger
     * another stop and therefore another report.
     */
    private boolean isStatusPending = false;
    /**
     * Free minutes per call, free calls left today and credits charged per minute; the
     * free-minutes reply replaces all three.
     */
    private int mFreeTimeminutes = 2, mFreeCallNumber = 0, mCoinDeductionValue = 10;
    /**
     * Number being called; it is sent with the busy and call-status updates and is cleared after
     * each status report and before each new dial.
     */
    private String mCallingUserNumber = "";
    /**
     * Last successful random-number reply, kept so a timed-out call can move on to the next
     * candidate in its userInfo array; numberIndex is the current position in that array.
     */
    private JSONObject userInfo;
    private int numberIndex;
    /**
     * Set while an in-app coin purchase is being credited; it makes the credit reply extend the
     * call at once and keeps onResume from resetting the screen.
     */
    private boolean isPurchasedCoin = false;
    private Chronometer mTopCloudChronometer;
    private ImageView mTopCloudImage;
    /**
     * True for a call to a chosen favourite rather than a random user; it changes how the call is
     * charged, labelled and ended.
     */
    private boolean directCall;
    /**
     * Favourite picked in FavUserActivity, kept so the call can still be placed after the
     * record-audio permission is granted.
     */
    private FavUserBean.FavUserInfo mReceiverBean;
    /**
     * Package info read in onCreate; its versionName is used by the version check, random-number
     * requests and call-status reports.
     */
    PackageInfo pInfo;

    /**
     * Formats today's date in the device time zone as yyyy-MM-dd; manageNumberOfCalls compares
     * this string with the stored free-call date to detect a new day.
     */
    public static String now()
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.home);
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // mGoogleApiClient is inherited from BaseGpsActivity; it is connected here only if it
            // exists and is not yet connected, and onDestroy disconnects it.
            if (mGoogleApiClient != null && !mGoogleApiClient.isConnected())
            {
                mGoogleApiClient.connect();
            }
            // Sends at most one server version request per 24 hours; see checkLatestVersion.
            checkLatestVersion();
            marshMallowPermission = new MarshMallowPermission(this);

            mAudioPlayer = new AudioPlayer(this);
            mWebServiceReceiver = new WebServiceBroadcast();
            mWebServiceReceiver.setListeners(this);
            // From Android 13 (API 33) a receiver registered at run time must declare whether
            // other apps may send to it; RECEIVER_NOT_EXPORTED limits it to this app's broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(mWebServiceReceiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(mWebServiceReceiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"));
            // Created early so the field is non-null before any timer runs; startEndTimerTask
            // builds a fresh task each time, because a TimerTask that was scheduled or cancelled
            // cannot be scheduled again.
            mEndCallTask = new EndCallTimerTask();

            mCreditAmount = SharedPreferenceWriter.getInstance(getApplicationContext()).getInt("credits");
            String userName = SharedPreferenceWriter.getInstance(getApplicationContext()).
                    getString("client_name");
            Log.e(userName + " required **** ", userName);
            // Without a stored client name nothing else is set up: the Sinch client is not
            // started, the views stay unbound and the report dialog is not built.
            if (userName != null && !userName.equals(""))
            {
                mSinchClientService = IUVApplication.getInstance().getSinchClientService();
                // The Sinch client is shared through the application object, so it is started here
                // only if it is not already running.
                if (!mSinchClientService.isStarted())
                {
                    mSinchClientService.start(this, userName);
                }
                Intent pushIntent = new Intent(this, StartSinchCallService.class);
                startService(pushIntent);

                initView();
                // Registers this activity with the application object, which makes setCallState
                // reachable and lets it stop any current call.
                IUVApplication.getInstance().setCallReceiverListner(this);
                // The report dialog has to exist before onClick, hideSoftKeyboard or onDestroy use
                // mReportSpamDialog and mReportSpamEditText.
                initReportSpamDialog();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the current version when no check time is stored (0) or the last check
     * is at least 86400000 ms, that is 24 hours, old. The time is written only when a non-empty
     * version comes back, so a failed check is retried on the next onCreate.
     */
    private void checkLatestVersion()
    {
        long lastCheckTime = SharedPreferenceWriter.getInstance(this).getLong("updateCheckTime");
        if (lastCheckTime == 0 || (System.currentTimeMillis() - lastCheckTime) >= 86400000)
        {


            callVersionApi();
        }
    }

    /**
     * Handles the GET_CURRENT_VERSION reply: only a SUCCESS status with a userInfo.android value
     * is compared, and a JSON shape error is printed and ignored.
     */
    private void onCurrentVersionResponse(JSONObject json)
    {

        Log.e("resp:", json.toString());
        try
        {
            if (json.getString("status").equalsIgnoreCase("SUCCESS"))
            {
                JSONObject jobjInfo = json.getJSONObject("userInfo");
                String androidVersion = jobjInfo.getString("android");
                compareVersionAndShowDialogIfNeed(androidVersion);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Records the check time, then compares the installed versionName with the server's through
     * Version.compareTo. Any difference shows the update dialog, so a local version ahead of the
     * server's prompts as well.
     */
    private void compareVersionAndShowDialogIfNeed(String androidVersion)
    {
        if (androidVersion != null && !androidVersion.isEmpty())
        {
            SharedPreferenceWriter.getInstance(this).writeLongValue("updateCheckTime", System.currentTimeMillis());
            Version ownVersion = new Version(pInfo.versionName);
            Version thereVersion = new Version(androidVersion);

            if (ownVersion.compareTo(thereVersion) != 0)
            {
                showUpdateDialog();
            }
        }
    }

    /**
     * Shows a non-cancelable prompt to open the store listing; offline it only shows a toast, and
     * because the check time was already saved the prompt waits for the next daily check.
     */
    private void showUpdateDialog()
    {
        if (!Utils.isConnectingToInternet(this))
        {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("New update available on store. Would you like to update !")
                .setCancelable(false)
                .setPositiveButton("Update", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        try
                        {
                            // The market: scheme opens the Play Store app; if no activity handles
                            // it, the web page for the same listing is opened instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        }
                        catch (ActivityNotFoundException anfe)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }


                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends an empty parameter map; the reply is handled by the GET_CURRENT_VERSION branch of
     * onSuccessReceived.
     */
    private void callVersionApi()
    {
        HashMap<String, String> map = new HashMap<String, String>();

        NetworkHandlerService service = new NetworkHandlerService();
        // Each NetworkHandlerService request in this class follows this pattern: the method name
        // and a serializable HashMap travel as extras, and the result comes back as a broadcast
        // instead of a return value.
        Intent intentService = new Intent(getApplicationContext(), service.getClass());
        Bundle bundle = new Bundle();
        bundle.putString("methodName", ApiUrls.GET_CURRENT_VERSION);
        bundle.putSerializable("map", map);
        intentService.putExtras(bundle);
        startService(intentService);
    }


    /**
     * Resets the layout when the user comes back from another screen, except during a favourite
     * call, a connected call or a coin purchase, whose views have to stay as they are.
     */
    @Override
    protected void onResume()
    {
        if (!directCall && !isCallEstablished)
        {
            if (!isPurchasedCoin)
            {
                // getCallEnded is set true when a call connects and cleared once endScreenCall
                // handles its end, so true here means a connected call whose end is still
                // unhandled: with IUVApplication.isFavUser() the idle screen is shown, otherwise
                // the next-user panel.
                if (IUVApplication.getInstance().getCallEnded())
                {
                    if (IUVApplication.getInstance().isFavUser() || directCall)
                    {
                        showCallingScreenView();
                    }
                    else
                    {
                        showNextUserScrrenView();
                    }
                }
                else
                {
                    showCallingScreenView();
                }
            }
        }

        super.onResume();
    }

    /**
     * Binds every view and routes the buttons to onClick; the progress dialog must be built before
     * getFreeMinutesFromService runs at the end, because that method shows it.
     */
    private void initView()
    {

        ImageView mInitiateCallButton = (ImageView) findViewById(R.id.home_initiatecall_btn);
        mConnectingCallSpeakerButton = (ImageView) findViewById(R.id.home_image_speaker_btn);
        ImageView mInitiatedCallDisconnectButton = (ImageView) findViewById(R.id.home_image_initiatedcall_disconnect_btn);
        mOngoingCallSpeakerButton = (ImageView) findViewById(R.id.home_image_ongoingcall_speaker_btn);
        mOngoingCallMicButton = (ImageView) findViewById(R.id.home_image_ongoingcall_mic_btn);
        ImageView mOngoingCallDisconnectButton = (ImageView) findViewById(R.id.home_image_ongoingcall_disconnect_btn);
        ImageView mExtendCallButton = (ImageView) findViewById(R.id.home_extend_call_btn);
        ImageView mCallNextUserButton = (ImageView) findViewById(R.id.home_image_call_nextuser_btn);
        ImageView mReportSpamButton = (ImageView) findViewById(R.id.home_image_report_spam_btn);

        mCallStatusTextView = (CustomTextView) findViewById(R.id.home_text_connecting_status);
        mCallReceiverNameTv = (CustomTextView) findViewById(R.id.home_text_other_user_name);
        mScreenProgressBar = (ProgressBar) findViewById(R.id.home_conn_progress);
        mScreenProgressDialog = new ProgressDialog(this);
        mScreenProgressDialog.setMessage("Please wait...");

        // top cloud layout widgets
        mTopCloudImage = (ImageView) findViewById(R.id.home_cloud_img);
        mTopCloudChronometer = (Chronometer) findViewById(R.id.home_chronometer_timer);

        mSettingImageView = (ImageView) findViewById(R.id.home_settings_btn);
        mHomeLikeBtn = findViewById(R.id.home_like_btn);
        mHomeLikeRedBtn = (ImageView) findViewById(R.id.home_like_red_btn);
        mLikeLayout = (LinearLayout) findViewById(R.id.home_linear_favorite_layout);

        mHomeLikeRedBtn.setOnClickListener(this);
        mHomeLikeBtn.setOnClickListener(this);
        mSettingImageView.setOnClickListener(this);
        mInitiateCallButton.setOnClickListener(this);
        mConnectingCallSpeakerButton.setOnClickListener(this);
        mOngoingCallSpeakerButton.setOnClickListener(this);
        mInitiatedCallDisconnectButton.setOnClickListener(this);
        mOngoingCallMicButton.setOnClickListener(this);
        mOngoingCallDisconnectButton.setOnClickListener(this);
        mExtendCallButton.setOnClickListener(this);
        mCallNextUserButton.setOnClickListener(this);
        mReportSpamButton.setOnClickListener(this);
        mMapImageView = (ImageView) findViewById(R.id.home_map_btn);
        mMapImageView.setOnClickListener(this);

        mInitiateLinearLayout = (LinearLayout) findViewById(R.id.home_linear_initiate_call_view);
        mSimplyTextView = (CustomTextView) findViewById(R.id.home_text_connecting_status_simply);
        mConnectingLinearLayout = (LinearLayout) findViewById(R.id.home_linear_connecting_call_view);
        mConnectedLinearLayout = (LinearLayout) findViewById(R.id.home_linear_call_connected_view);
        mExtendCallLinearLayout = (LinearLayout) findViewById(R.id.home_linear_extend_call_view);
        mCallNextUserLinearLayout = (RelativeLayout) findViewById(R.id.home_linear_call_nextuser_view);

        // The chronometer starts zeroed and hidden; startTimer resets its base again when a call
        // connects.
        mTopCloudChronometer.setBase(SystemClock.elapsedRealtime());
        mTopCloudChronometer.setVisibility(View.GONE);
        getFreeMinutesFromService();
        setUserStatusActive();
        // The cross button only returns to the idle calling screen and does not touch any call.
        findViewById(R.id.cross_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                    showCallingScreenView();
            }
        });
    }

    /**
     * Single dispatcher for the home buttons and the report dialog's buttons; after any click it
     * hides the soft keyboard, and an exception from a handler is printed instead of crashing the
     * screen.
     */
    @Override
    public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {
                case R.id.close_btn:
                    if (mReportSpamDialog != null && mReportSpamDialog.isShowing())
                    {
                        mReportSpamDialog.dismiss();
                    }
                    break;
                case R.id.send_btn:

                    IUVApplication.getInstance().callGoogleAnalytics("MakeCall Screen", "Report user",
                            "Report user button pressed");
                    // A blank or whitespace-only reason is rejected before anything is sent.
                    if (mReportSpamEditText != null && mReportSpamEditText.getText().toString().trim().length() > 0)
                    {
                        callReportSpamService(0);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "Please write something.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.home_settings_btn:
                    openSettingScreen();
                    break;
                case R.id.home_map_btn:

                    startActivity(new Intent(this, IUVMapActivity.class));
                    break;
                case R.id.home_like_btn:
                    try
                    {
                        IUVApplication.getInstance().callGoogleAnalytics("Home Screen", "Favourite click",
                                "Favourite Screen open");

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(this, FavUserActivity.class);
                    // Request code 1234 brings the chosen favourite back to onActivityResult,
                    // which starts a direct call.
                    startActivityForResult(intent, 1234);
                    overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);

                    break;
                case R.id.home_initiatecall_btn:
                    // Without record-audio permission the request is made and the call waits for
                    // onRequestPermissionsResult, which places it once the permission is granted.
                    if (!marshMallowPermission.checkPermissionForRecord())
                    {
                        marshMallowPermission.requestPermissionForRecord();
                    }
                    else
                    {
                        IUVApplication.getInstance().callGoogleAnalytics("MakeCall Screen", "Start Call",
                                "Start Call button pressed");
                        callButtonClicked();
                    }

                    break;
                case R.id.home_image_speaker_btn:
                    manageSpeakerFeature(v);
                    break;
                case R.id.home_image_initiatedcall_disconnect_btn:
                    // Both disconnect buttons show the idle screen first and then stop with
                    // CANCEL, which hangs up and reports the call status.
                    showCallingScreenView();
                    stop("CANCEL");
                    break;
                case R.id.home_image_ongoingcall_speaker_btn:
                    manageSpeakerFeature(v);
                    break;
                case R.id.home_image_ongoingcall_mic_btn:
                    manageMicFeature(v);
                    break;
                case R.id.home_image_ongoingcall_disconnect_btn:
                    IUVApplication.getInstance().callGoogleAnalytics("MakeCall Screen", "End Call",
                            "End Call button pressed");
                    showCallingScreenView();
                    stop("CANCEL");
                    break;
                case R.id.home_extend_call_btn:
                    manageExtendCall();
                    break;
                case R.id.home_like_red_btn:
                    // Marking a favourite uses the callee stored in prefs_call_details by the last
                    // dial, so it refers to the most recent call.
                    if (!Utils.isConnectingToInternet(this))
                    {
                        Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    IUVApplication.getInstance().callGoogleAnalytics("Favourite Screen", "Favourite button click",
                            "Set call as favourite");
                    // Runs on the thread-pool executor so the multipart request is not queued
                    // behind other AsyncTasks on the default serial executor.
                    new MarkFavoriteAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case R.id.home_image_call_nextuser_btn:
                    IUVApplication.getInstance().callGoogleAnalytics("MakeCall Screen", "Next user",
                            "Next user button pressed");
                    handleNextUserCallingEvent();
                    break;

                case R.id.home_image_report_spam_btn:
                    IUVApplication.getInstance().callGoogleAnalytics("MakeCall Screen", "Report user",
                            "Report user button pressed");
                    callReportSpamService();
                    break;
            }
            hideSoftKeyboard(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Hides the extend button, resets emdCallTimeMS to the free time, then tries to charge one
     * minute's cost; the extension itself happens when the credit reply reaches
     * handleCreditUpdates.
     */
    private void manageExtendCall()
    {
        IUVApplication.getInstance().callGoogleAnalytics("MakeCall Screen", "Extend Call",
                "Extend call button pressed");
        showExtendCallScreenView(false);
        calculateFreeTime();
        doExtendCallTask();
    }


    /**
     * Fetches the free minutes, calls per day and cost per minute for this phone number; the
     * progress dialog shown here is closed by the free-minutes branch of onSuccessReceived.
     * Offline it goes through noInternetTask, which also calls stop.
     */
    private void getFreeMinutesFromService()
    {
        if (!Utils.isConnectingToInternet(this))
        {
            noInternetTask();
        }
        else
        {
            try
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showProgressDialog(true);
                    }
                });
                HashMap<String, String> map = new HashMap<String, String>();
                String phoneNo = SharedPreferenceWriter.getInstance(getApplicationContext())
                        .getString("phoneNo");
                map.put("phone", phoneNo);

                NetworkHandlerService service = new NetworkHandlerService();
                Intent intentService = new Intent(getApplicationContext(), service.getClass());
                Bundle bundle = new Bundle();
                bundle.putString("methodName", "free-minutes");
                bundle.putSerializable("map", map);
                intentService.putExtras(bundle);
                startService(intentService);
                showCallingScreenView();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the report edit text's window token whichever activity is passed; if the dialog was
     * never built that field is null and the exception is printed.
     */
    public void hideSoftKeyboard(Activity activity)
    {

        try
        {
            InputMethodManager inputMethodManager = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mReportSpamEditText.getWindowToken(), 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Starts another random call from the after-call panel, zeroing and hiding the chronometer
     * first so the next call's display starts from the beginning.
     */
    private void handleNextUserCallingEvent()
    {
        if (!Utils.isConnectingToInternet(this))
        {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        hideDialogs();
        mTopCloudChronometer.setBase(SystemClock.elapsedRealtime());
        mTopCloudChronometer.setVisibility(View.GONE);
        callButtonClicked();
    }


    /**
     * Re-reads credits from storage because timers and replies may have changed them. With fewer
     * credits than mCoinDeductionValue a full-screen notice is shown and nothing is charged;
     * otherwise one cost unit is sent as a negative delta, e.g. -10 with the default cost.
     */
    private void doExtendCallTask()
    {
        mCreditAmount = SharedPreferenceWriter.getInstance(this).getInt("credits");
        Log.e("doExtendCallTask 1", "" + mCreditAmount);
        if (mCreditAmount < mCoinDeductionValue)
        {
            final Dialog notEnoughCreditDialog = new Dialog(this, R.style.ThemeDialogCustom);
            notEnoughCreditDialog.setContentView(R.layout.not_enough_credit_popup);
            notEnoughCreditDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#66000000")));

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(notEnoughCreditDialog.getWindow().getAttributes());
            // The dialog fills the screen using Utils.getScreenDimen, with width at index 0 and
            // height at index 1.
            lp.width = Utils.getScreenDimen(this)[0];
            lp.height = Utils.getScreenDimen(this)[1];
            lp.gravity = Gravity.CENTER;
            notEnoughCreditDialog.getWindow().setAttributes(lp);

            final ImageView crossbtn = (ImageView) notEnoughCreditDialog.findViewById(R.id.cross_btn);
            crossbtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    notEnoughCreditDialog.dismiss();
                }
            });
            notEnoughCreditDialog.show();
        }
        else
        {
            Log.e("doExtendCallTask 2", "" + mCreditAmount);
            updateRemainingCoinsValueInMyAccountOnServer(-mCoinDeductionValue);
        }
    }

    /**
     * Asks for confirmation before showing the report dialog; the report itself is sent from the
     * dialog's send button through the int overload.
     */
    private void callReportSpamService()
    {
        if (!Utils.isConnectingToInternet(this))
        {
            noInternetTask();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(" Are you sure, you want to block this user?")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            mReportSpamDialog.show();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    /**
     * Reports the last dialled user, using the to_userId saved by handleRandomNumber or
     * callDirectlyToUser together with the typed reason; the reply is handled by the REPORT_SPAM
     * branch of onSuccessReceived.
     */
    private void callReportSpamService(final int reportType)
    {
        try
        {

            HashMap<String, String> map = new HashMap<String, String>();
            String toUserId = SharedPreferenceWriter.getInstance(getApplicationContext()).
                    getString("to_userId");

            map.put("token", SharedPreferenceWriter.getInstance(getApplicationContext()).
                    getString("token"));
            map.put("reportUserId", toUserId);
            map.put("reason", mReportSpamEditText.getText().toString());
            NetworkHandlerService service = new NetworkHandlerService();
            Intent intentService = new Intent(getApplicationContext(), service.getClass());
            Bundle bundle = new Bundle();
            bundle.putString("methodName", ApiUrls.REPORT_SPAM);
            bundle.putSerializable("map", map);
            intentService.putExtras(bundle);
            startService(intentService);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Checks random calls before any server lookup: the phone needs a connection, at least one
     * free call left today and an activated account. mFreeCallNumber comes from the free-minutes
     * reply and drops by one on each connected random call.
     */
    private void callButtonClicked()
    {
        if (!Utils.isConnectingToInternet(this))
        {
            noInternetTask();
            return;
        }
        if (mFreeCallNumber > 0)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.call_freeallowedcount) + " " + mFreeCallNumber, Toast.LENGTH_LONG).show();
            // The top buttons stay hidden while dialling; stop and showCallingScreenView restore
            // them.
            mSettingImageView.setVisibility(View.INVISIBLE);
            mHomeLikeBtn.setVisibility(View.INVISIBLE);
            mMapImageView.setVisibility(View.INVISIBLE);
            boolean isAccountActivated = SharedPreferenceWriter.getInstance(getApplicationContext()).getBoolean(
                    "activate_acc");
            if (!isAccountActivated)
            {
                // stop also posts a call status, so an inactive account still produces a CANCEL
                // report.
                showDeactivateDialog();
                stop("CANCEL");
                return;
            }
            else
            {
                if (!Utils.isConnectingToInternet(this))
                {
                    noInternetTask();
                    return;
                }
            }
            getRandomNo();
        }
        else
        {
            // Reached when today's free calls are used up, and also before the free-minutes reply
            // has set the count, since it starts at 0.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(" Your free call allowed count for today is no more please try again tomorrow.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * stop runs synchronously here because onDestroy is already on the UI thread, so the call is
     * hung up and the timers cancelled before the receiver is unregistered.
     */
    @Override
    public void onDestroy()
    {
        stop("CALLEEHANGUP");
        if (mReportSpamDialog != null && mReportSpamDialog.isShowing())
        {
            mReportSpamDialog.dismiss();
        }
        hideSoftKeyboard(this);

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
        {
            mGoogleApiClient.disconnect();
        }
        unregisterReceiver(mWebServiceReceiver);
        super.onDestroy();
    }


    /**
     * Starts call-time tracking when a call connects: the end timer and the warning beep every
     * time, the buy-coin prompt only with fewer than 100 credits. The chronometer is reset and
     * started on the UI thread, and its tick listener formats the text through
     * setValueinChronometer.
     */
    public void startTimer()
    {
        try
        {
            startEndTimerTask();
            startBeepTimerTask();

            if (mCreditAmount < 100)
            {
                startBuyCoinTimerTask();
            }

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        mTopCloudChronometer.setVisibility(View.VISIBLE);
                        mCallStatusTextView.setText(R.string.label_connected_text);
                        showProgressbarView(false);
                        mTopCloudChronometer.setBase(SystemClock.elapsedRealtime());
                        mTopCloudChronometer.setTextColor(getResources().getColor(R.color.phn_edit_color_light_blue));
                        mTopCloudChronometer.start();
                        mTopCloudChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
                        {
                            @Override
                            public void onChronometerTick(Chronometer chronometer)
                            {
                                setValueinChronometer(chronometer);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the chronometer text as zero-padded HH:MM:SS from the elapsed time. For 3725000 ms:
     * hours 1, minutes (3725000-3600000)/60000 = 2, seconds (125000-120000)/1000 = 5, shown as
     * 01:02:05.
     */
    private void setValueinChronometer(Chronometer chronometer)
    {
        long timeElapsed = SystemClock.elapsedRealtime() - chronometer.getBase();
        int hours = (int) (timeElapsed / 3600000);
        int minutes = (int) (timeElapsed - hours * 3600000) / 60000;
        int second = (int) (timeElapsed - hours * 3600000 - minutes * 60000) / 1000;
        chronometer.setText((hours < 10 ? "0" + hours : hours) + ":" + (minutes < 10 ? "0" + minutes : minutes)
                + ":" + (second < 10 ? "0" + second : second));
    }

    /**
     * Converts chronometer text to seconds, accepting HH:MM:SS from setValueinChronometer or
     * MM:SS, the chronometer's own format before its first tick. 01:02:03 gives (60+2)*60+3 = 3723
     * and 02:30 gives 150; a non-numeric part throws NumberFormatException, which the callers' try
     * blocks catch.
     */
    private long getSeconds(String time)
    {
        String[] units = time.split(":"); //will break the string up into an array
        int hours;
        int minutes;
        int seconds;
        if (units.length > 2)
        {
            hours = Integer.parseInt(units[0]); //first element
            minutes = Integer.parseInt(units[1]);
            seconds = Integer.parseInt(units[2]);
        }
        else
        {
            hours = 0;
            minutes = Integer.parseInt(units[0]);
            seconds = Integer.parseInt(units[1]);
        }
        return ((hours * 60) + minutes) * 60 + seconds;
    }

    /**
     * Parses like getSeconds but rounds up to whole minutes for per-minute charging: 00:02:30
     * gives 3, 00:05:00 gives 5 and 00:00:00 gives 0.
     */
    private long getMinutes(String time)
    {
        String[] units = time.split(":"); //will break the string up into an array
        int hours;
        int minutes;
        int seconds;
        if (units.length > 2)
        {
            hours = Integer.parseInt(units[0]); //first element
            minutes = Integer.parseInt(units[1]);
            seconds = Integer.parseInt(units[2]);
        }
        else
        {
            hours = 0;
            minutes = Integer.parseInt(units[0]);
            seconds = Integer.parseInt(units[1]);
        }
        minutes = minutes + hours * 60;
        if (seconds > 0)
        {
            minutes++;
        }
        return minutes;
    }

    /**
     * Schedules one warning beep 10 seconds before emdCallTimeMS, e.g. at 110000 ms for 120000.
     * BeepTimerTask cancels its own timer after the first run, so the fixed-rate period never
     * repeats it. Timer rejects a period of zero or less, so with emdCallTimeMS at or below 10000
     * the exception is printed and no beep is set.
     */
    private void startBeepTimerTask()
    {
        try
        {
            if (mBeepTimer == null)
            {
                mBeepTimer = null;
                mBeepTask = new BeepTimerTask();
                mBeepTimer = new Timer();
                long buyCoinTimeMS = emdCallTimeMS - 10000;
                mBeepTimer.scheduleAtFixedRate(mBeepTask, buyCoinTimeMS, buyCoinTimeMS);
                Log.e("startEndTimerTask ", mCreditAmount + " , " + emdCallTimeMS);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Schedules the buy-coin prompt one minute before emdCallTimeMS, e.g. at 120000 ms for 180000.
     * The task cancels its own timer after running once, and with emdCallTimeMS at or below 60000
     * Timer rejects the period and no prompt is scheduled.
     */
    private void startBuyCoinTimerTask()
    {
        try
        {
            if (mBuyCoinTimer == null)
            {
                mBuyCoinTimer = null;
                mBuyCoinTask = new BuyCoinTimerTask();
                mBuyCoinTimer = new Timer();
                long buyCoinTimeMS = emdCallTimeMS - 60000;
                mBuyCoinTimer.scheduleAtFixedRate(mBuyCoinTask, buyCoinTimeMS, buyCoinTimeMS);
                Log.e("startEndTimerTask ", mCreditAmount + " , " + emdCallTimeMS);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Schedules EndCallTimerTask after emdCallTimeMS unless a timer already exists; the task nulls
     * mEndCallTimer itself before re-arming, which lets this null check pass again.
     */
    private void startEndTimerTask()
    {
        if (mEndCallTimer == null)
        {
            mEndCallTask = null;
            mEndCallTask = new EndCallTimerTask();
            mEndCallTimer = new Timer();
            mEndCallTimer.scheduleAtFixedRate(mEndCallTask, emdCallTimeMS, emdCallTimeMS);
            Log.e("startEndTimerTask ", mCreditAmount + " , " + emdCallTimeMS);
        }
    }

    /**
     * Starts per-minute charging for an extended call: UpdateCreditsTimeTask runs every
     * extraCallTimeMS (60000 ms), with the same delay before its first run. An existing timer is
     * left running, so repeated calls do not stack charges.
     */
    private void startUpdateTimerTask()
    {
        updateCreditTask = new UpdateCreditsTimeTask();
        if (mUpdateCoinsTimer == null)
        {
            mUpdateCoinsTimer = new Timer();
            mUpdateCoinsTimer.schedule(updateCreditTask, extraCallTimeMS, extraCallTimeMS);
            Log.e("startUpdateTimerTask ", mCreditAmount + " , " + extraCallTimeMS);
        }
    }


    /**
     * Handles every UPDATE_CRTEDITS reply, whether it comes from extending, per-minute charging, a
     * coin purchase or a favourite call's end charge. For a direct call it only stores the new
     * total and clears directCall; otherwise it recalculates the extension, cancels the pending
     * beep and buy-coin prompt, and after a purchase goes straight on to charge for the extension.
     * A missing or failed status only shows an error toast.
     */
    private void handleCreditUpdates(JSONObject json)
    {
        try
        {
            hideDialogs();
            if (json != null && json.getString("status").equalsIgnoreCase("SUCCESS"))
            {

                if (directCall)
                {
                    directCall = false;
                    if (json.has("totalCredits"))
                    {
                        int totalCredits = json.getInt("totalCredits");
                        SharedPreferenceWriter.getInstance(this).writeIntValue("credits", totalCredits);
                    }
                }
                else
                {
                    getTotalCredits(json);
                    Toast.makeText(this, getString(R.string.call_extended), Toast.LENGTH_SHORT).show();
                    if (mBuyCoinTimer != null)
                    {
                        mBuyCoinTimer.cancel();
                        mBuyCoinTimer = null;
                    }
                    if (mBuyCoinTask != null)
                    {
                        mBuyCoinTask.cancel();
                    }

                    if (mBeepTimer != null)
                    {
                        mBeepTimer.cancel();
                        mBeepTimer = null;
                    }
                    if (mBeepTask != null)
                    {
                        mBeepTask.cancel();
                    }


                    // After a purchase the new total is already stored, so manageExtendCall can
                    // charge the extension cost at once; the flag is cleared afterwards so the
                    // next reply does not repeat this step.
                    if (isPurchasedCoin)
                    {
                        manageExtendCall();
                    }


                    isPurchasedCoin = false;
                }
            }
            else
            {
                Toast.makeText(this, "Some Error, cannot extend call.", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Turns the server's totalCredits into the next end-timer delay. With more than one cost unit,
     * e.g. 55 credits at 10 each, duration is 5 and emdCallTimeMS becomes 5*60000+60000 = 360000
     * ms. Otherwise the call is not extended, and when credits fall below one unit the per-minute
     * charging timer is cancelled.
     */
    private void getTotalCredits(JSONObject json)
    {
        try
        {
            if (json.has("totalCredits"))
            {
                int totalCredits = json.getInt("totalCredits");

                if (totalCredits > mCoinDeductionValue)
                {
                    isCallExtended = true;
                    SharedPreferenceWriter.getInstance(this).writeIntValue("credits", totalCredits);
                    Log.e("getTotalCredits 1", "" + totalCredits);
                    int duration = totalCredits / mCoinDeductionValue;
                    // The running end timer keeps its old delay; the new value only takes effect
                    // when EndCallTimerTask sees isCallExtended and re-arms itself.
                    emdCallTimeMS = (duration * extraCallTimeMS) + extraCallTimeMS;
                    Log.e("getTotalCredits 1", emdCallTimeMS + " , " + totalCredits);
                }
                else
                {
                    isCallExtended = false;
                    SharedPreferenceWriter.getInstance(this).writeIntValue("credits", totalCredits);
                    Log.e("getTotalCredits else 3", "" + totalCredits);
                    if (totalCredits < mCoinDeductionValue && mUpdateCoinsTimer != null)
                    {
                        mUpdateCoinsTimer.cancel();
                        mUpdateCoinsTimer = null;
                        if (updateCreditTask != null)
                        {
                            updateCreditTask.cancel();
                        }
                        updateCreditTask = null;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends a credit delta, negative for a charge, along with fixed amount, currency and order
     * fields; the reply goes to handleCreditUpdates. Offline it goes through noInternetTask, which
     * stops the call.
     */
    private void updateRemainingCoinsValueInMyAccountOnServer(final int credit)
    {
        try
        {
            if (!Utils.isConnectingToInternet(this))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        noInternetTask();
                    }
                });
            }
            else
            {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("token", SharedPreferenceWriter.getInstance(getApplicationContext()).
                        getString("token"));
                map.put("credits", "" + credit);
                map.put("amount", "0");
                map.put("currency", "Rs");
                map.put("orderId", "485734");
                NetworkHandlerService service = new NetworkHandlerService();
                Intent intentService = new Intent(getApplicationContext(), service.getClass());
                Bundle bundle = new Bundle();
                bundle.putString("methodName", ApiUrls.UPDATE_CRTEDITS);
                bundle.putSerializable("map", map);
                intentService.putExtras(bundle);
                startService(intentService);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Sends the same request as updateRemainingCoinsValueInMyAccountOnServer but with zeroed
     * amount, currency and order fields; endScreenCall uses it to charge a favourite or direct
     * call by its minutes.
     */
    private void deductCoinPerMinute(final int credit)
    {
        try
        {
            if (!Utils.isConnectingToInternet(this))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        noInternetTask();
                    }
                });
            }
            else
            {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("token", SharedPreferenceWriter.getInstance(getApplicationContext()).
                        getString("token"));
                map.put("credits", "" + credit);
                map.put("amount", "0");
                map.put("currency", "0");
                map.put("orderId", "0");
                NetworkHandlerService service = new NetworkHandlerService();
                Intent intentService = new Intent(getApplicationContext(), service.getClass());
                Bundle bundle = new Bundle();
                bundle.putString("methodName", ApiUrls.UPDATE_CRTEDITS);
                bundle.putSerializable("map", map);
                intentService.putExtras(bundle);
                startService(intentService);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for candidate users, sending this phone number, a call ordinal, the app
     * version and the location. The UI switches to the searching state first; the reply is handled
     * by the GET_RANDOM_NO branch of onSuccessReceived.
     */
    private void getRandomNo()
    {
        mCallingUserNumber = "";
        if (!Utils.isConnectingToInternet(this))
        {
            noInternetTask();
        }
        else
        {
            try
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mCallStatusTextView.setText("Searching available user...");
                        mCallReceiverNameTv.setText("");
                        showProgressbarView(true);
                        showConnectingScrrenView();
                    }
                });
                HashMap<String, String> map = new HashMap<String, String>();
                String phoneNo = SharedPreferenceWriter.getInstance(getApplicationContext())
                        .getString("phoneNo");
                map.put("mobileNo", phoneNo);
                int callsNumber = 1;
                // The ordinal is the free calls used today plus one: with totalFreeCalls 5 and 2
                // left it is 5-2+1 = 4; with no stored total it stays 1.
                if (SharedPreferenceWriter.getInstance(this).getInt("totalFreeCalls") > 0)
                {
                    callsNumber = SharedPreferenceWriter.getInstance(this).getInt("totalFreeCalls") - SharedPreferenceWriter.getInstance(this).getInt("free_call_allowed_number");
                    ++callsNumber;
                }

                // keep the call number within 1..6
                for (; callsNumber > 6; )
                {
                    // Wraps by steps of 6, so 11 becomes 5 and 13 becomes 1; a value of 0 or less
                    // is left unchanged.
                    callsNumber = callsNumber - 6;
                }
                String versionCode = pInfo.versionName;
                map.put("call_number", String.valueOf(callsNumber));
                map.put("version", versionCode);
                // Until a location has arrived, 0.0 is sent for both coordinates.
                if (mLocation != null)
                {
                    map.put("latitude", String.valueOf(mLocation.getLatitude()));
                    map.put("longitude", String.valueOf(mLocation.getLongitude()));
                }
                else
                {
                    map.put("latitude", String.valueOf(0.0));
                    map.put("longitude", String.valueOf(0.0));
                }

                NetworkHandlerService service = new NetworkHandlerService();
                Intent intentService = new Intent(getApplicationContext(), service.getClass());
                Bundle bundle = new Bundle();
                bundle.putString("methodName", ApiUrls.GET_RANDOM_NO);
                bundle.putSerializable("map", map);
                intentService.putExtras(bundle);
                startService(intentService);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Tells the server that this phone is now dialling mCallingUserNumber, so it has to run after
     * that field is set; the reply is only logged.
     */
    private void updateUserStatus()
    {
        try
        {
            HashMap<String, String> map = new HashMap<String, String>();
            String phoneNo = SharedPreferenceWriter.getInstance(getApplicationContext())
                    .getString("phoneNo");
            map.put("phone", phoneNo);
            map.put("receiver", mCallingUserNumber);
            NetworkHandlerService service = new NetworkHandlerService();
            Intent intentService = new Intent(getApplicationContext(), service.getClass());
            Bundle bundle = new Bundle();
            bundle.putString("methodName", ApiUrls.UPDATE_USER_STATUS);
            bundle.putSerializable("map", map);
            intentService.putExtras(bundle);
            startService(intentService);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets this phone's status to 1 on the server when the screen is set up; offline it is skipped
     * and not retried.
     */
    private void setUserStatusActive()
    {
        if (Utils.isConnectingToInternet(this))
        {
            try
            {
                HashMap<String, String> map = new HashMap<String, String>();
                String phoneNo = SharedPreferenceWriter.getInstance(getApplicationContext())
                        .getString("phoneNo");
                map.put("phone", phoneNo);
                map.put("status", "1");

                NetworkHandlerService service = new NetworkHandlerService();
                Intent intentService = new Intent(getApplicationContext(), service.getClass());
                Bundle bundle = new Bundle();
                bundle.putString("methodName", ApiUrls.SET_USER_STATUS);
                bundle.putSerializable("map", map);
                intentService.putExtras(bundle);
                startService(intentService);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Handles a failed request of any kind on the UI thread. If the failure belongs to the pending
     * call-status report, the flag is only cleared; otherwise stop is called, and since stop sends
     * another status report, a failing report would keep producing new reports without this flag.
     */
    @Override
    public void onErrorReceived(final String error)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showProgressbarView(false);
                Toast.makeText(MakeCallActivity.this, error, Toast.LENGTH_LONG).show();
                if (isStatusPending)
                {
                    isStatusPending = false;
                }
                else
                {
                    stop(error);
                }
            }
        });
    }

    /**
     * Dispatches each server reply by the method name it was sent with; a null body is ignored and
     * an exception in a handler is printed.
     */
    @Override
    public void onSuccessReceived(JSONObject json, String methodName)
    {
        if (json != null)
        {
            try
            {
                // On success the typed reason is cleared and the dialog closed; the server's
                // message is shown in either case.
                if (methodName.equalsIgnoreCase(ApiUrls.REPORT_SPAM))
                {
                    hideDialogs();
                    if (json.getString("status").equalsIgnoreCase("SUCCESS"))
                    {
                        showCallingScreenView();
                        if (mReportSpamEditText != null)
                        {
                            mReportSpamEditText.setText("");
                        }
                        if (mReportSpamDialog != null && mReportSpamDialog.isShowing())
                        {
                            mReportSpamDialog.dismiss();
                        }
                        hideSoftKeyboard(this);
                    }
                    Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }
                else if (methodName.equalsIgnoreCase(ApiUrls.UPDATE_CRTEDITS))
                {
                    handleCreditUpdates(json);
                }
                else if (methodName.equalsIgnoreCase("free-minutes"))
                {
                    showProgressDialog(false);
                    handleFreeMinute(json);
                }
                else if (methodName.equalsIgnoreCase(ApiUrls.CALL_STATUS))
                {
                    // Clears the pending flag so a later error is treated as a call failure again.
                    isStatusPending = false;
                    hideDialogs();
                }
                else if (methodName.equalsIgnoreCase(ApiUrls.GET_RANDOM_NO))
                {
                    // A new candidate list always starts at index 0, and isDialer makes the later
                    // status report include whether the call connected.
                    isDialer = true;
                    numberIndex = 0;
                    handleRandomNumber(json, numberIndex);
                }
                else if (methodName.equalsIgnoreCase(ApiUrls.UPDATE_USER_STATUS))
                {
                    Log.e(MakeCallActivity.class.getName(), "User set busy on server");
                }
                else if (methodName.equalsIgnoreCase(ApiUrls.GET_CURRENT_VERSION))
                {
                    onCurrentVersionResponse(json);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Applies the server's free-call settings. minutes, calls_per_day and cost_per_call are all
     * read with getString, so a missing key throws and every value stays unchanged. An empty
     * minutes value only resets emdCallTimeMS to 120000; otherwise the three values are parsed in
     * order, a bad number stops at that field, and the day's count is reconciled by
     * manageNumberOfCalls before the free time is recomputed.
     */
    private void handleFreeMinute(JSONObject json)
    {
        try
        {
            if (json.getString("status").equalsIgnoreCase("SUCCESS"))
            {
                JSONObject usertInfo = json.getJSONObject("userInfo");
                if (usertInfo.has("minutes"))
                {
                    String minutes = usertInfo.getString("minutes");
                    String calls_per_day = usertInfo.getString("calls_per_day");
                    String cost_per_call = usertInfo.getString("cost_per_call");

                    if (minutes == null || minutes.isEmpty())
                    {
                        emdCallTimeMS = 120000;
                    }
                    else
                    {
                        try
                        {
                            mFreeTimeminutes = Integer.parseInt(minutes);
                            mFreeCallNumber = Integer.parseInt(calls_per_day);
                            SharedPreferenceWriter.getInstance(this).writeIntValue("totalFreeCalls", mFreeCallNumber);
                            mCoinDeductionValue = Integer.parseInt(cost_per_call);
                            manageNumberOfCalls();
                            calculateFreeTime();

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Converts free minutes to milliseconds, e.g. 3 minutes to 180000; endAllTasks and
     * manageExtendCall call it to drop any extension.
     */
    private void calculateFreeTime()
    {
        emdCallTimeMS = (mFreeTimeminutes) * 60 * 1000;
    }

    /**
     * Keeps the free-call count per calendar day in preferences. On the same day as the stored
     * date, the stored remaining count replaces the server's calls_per_day, so calls made earlier
     * today still count; on a different day the stored date and count are reset to today and the
     * server's value.
     */
    private void manageNumberOfCalls()
    {
        try
        {
            String prefDateString = SharedPreferenceWriter.getInstance(this).getString("date_for_free_call", "");
            Date startDate = new Date();
            String todayDateString = now();
            if (prefDateString != null && !prefDateString.isEmpty())
            {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                startDate = df.parse(prefDateString);
            }
            else if (prefDateString != null && prefDateString.isEmpty())
            {
                // On first use today's date and the server count are stored. startDate stays the
                // current moment with its time of day, so the comparison below normally takes the
                // reset branch and writes the same values again.
                SharedPreferenceWriter.getInstance(this).writeStringValue("date_for_free_call", todayDateString);
                SharedPreferenceWriter.getInstance(this).writeIntValue("free_call_allowed_number", mFreeCallNumber);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date endDate = sdf.parse(todayDateString);

            // endDate is parsed from a yyyy-MM-dd string, so a stored date parsed the same way
            // matches it only on the same calendar day.
            if (startDate.compareTo(endDate) == 0)
            {
                System.out.println("Date1 is equal to Date2");
                mFreeCallNumber = SharedPreferenceWriter.getInstance(this).getInt("free_call_allowed_number");
            }
            else
            {
                SharedPreferenceWriter.getInstance(this).writeStringValue("date_for_free_call", todayDateString);
                SharedPreferenceWriter.getInstance(this).writeIntValue("free_call_allowed_number", mFreeCallNumber);
                System.out.println("How to get here?");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Dials the candidate at index in the reply's userInfo array and saves its userId as to_userId
     * for reporting. The whole reply is kept in userInfo so onCallEnded can move to the next index
     * after a timeout. A failed status or an empty array shows a no-users toast and stops with
     * that text as the reason.
     */
    private void handleRandomNumber(JSONObject json, int index)
    {
        try
        {
            if (json.getString("status").equalsIgnoreCase("SUCCESS") && json.getJSONArray("userInfo").length() > 0)
            {
                userInfo = json;
                JSONObject usertInfo = json.getJSONArray("userInfo").getJSONObject(index);
                if (usertInfo.has("number"))
                {
                    manageCallingUser(usertInfo, index);
                }
                if (usertInfo.has("userId"))
                {
                    String userId = usertInfo.getString("userId");
                    if (userId != null && !userId.isEmpty())
                    {
                        SharedPreferenceWriter.getInstance(MakeCallActivity.this).writeStringValue("to_userId", userId);
                    }
                }
            }
            else
            {
                try
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Toast.makeText(MakeCallActivity.this, getString(R.string.noavailableusers), Toast.LENGTH_LONG).show();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            stop(getString(R.string.noavailableusers));
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Places a direct call to a favourite: records the number, tells the server this phone is
     * busy, then dials through the shared Sinch client. The number is stored as to_no and read
     * back with any client: prefix removed, and the bare value is the Sinch user id that is
     * called.
     */
    private void manageCallingUser(FavUserBean.FavUserInfo receiverBean)
    {
        try
        {
            final String toNumber = receiverBean.getNumber();
            final String receiverName = receiverBean.getDisplay_name();
            mCallingUserNumber = toNumber;
            updateUserStatus();
            if (toNumber != null && !toNumber.isEmpty())
            {
                SharedPreferenceWriter.getInstance(MakeCallActivity.this).writeStringValue("to_no", toNumber);

                String recId = SharedPreferenceWriter.getInstance(this)
                        .getString("to_no").replace("client:", "");
                if (Utils.isConnectingToInternet(this))
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mCallStatusTextView.setText("Connecting...");
                            mCallReceiverNameTv.setText(receiverName);
                            showProgressbarView(true);
                        }
                    });
                    if (mSinchClientService != null)
                    {
                        CallClient callClient = mSinchClientService.getSinchClient().getCallClient();
                        String userName = SharedPreferenceWriter.getInstance(getApplicationContext())
                                .getString("client_name");
                        SharedPreferenceWriter.getInstance(getApplicationContext()).
                                writeStringValue("prefs_call_details", userName + "_##@@_" + recId);
                        Log.e("MakeCallActivity", "Calling on number : " + recId);
                        Call call = callClient.callUser(recId);
                        // CurrentCall.currentCall makes the call reachable outside this activity,
                        // and adding this activity as listener routes progress, connection and end
                        // to the callbacks below.
                        CurrentCall.currentCall = call;
                        mCall = call;
                        mCall.addCallListener(MakeCallActivity.this);
                    }
                }
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * Only hides the inline progress bar, posted to the UI thread so it can be called from any
     * thread.
     */
    private void hideDialogs()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showProgressbarView(false);
            }
        });
    }

    /**
     * Shows the no-connection toast and calls stop with the same text as the reason; stop's status
     * report is skipped while offline.
     */
    private void noInternetTask()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(MakeCallActivity.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            }
        });
        stop(getString(R.string.no_connection));
    }

    /**
     * Cancels every call timer and its task and nulls the timers so the start methods can schedule
     * again, then resets emdCallTimeMS to the free time so the next call does not inherit an
     * extension.
     */
    private void endAllTasks()
    {
        try
        {
            if (mEndCallTimer != null)
            {
                mEndCallTimer.cancel();
                mEndCallTimer = null;
                mEndCallTask.cancel();
            }
            if (mUpdateCoinsTimer != null)
            {
                mUpdateCoinsTimer.cancel();
                mUpdateCoinsTimer = null;
                if (updateCreditTask != null)
                {
                    updateCreditTask.cancel();
                }
                updateCreditTask = null;
            }

            if (mBuyCoinTimer != null)
            {
                mBuyCoinTimer.cancel();
                mBuyCoinTimer = null;
            }
            if (mBuyCoinTask != null)
            {
                mBuyCoinTask.cancel();
            }

            if (mBeepTimer != null)
            {
                mBeepTimer.cancel();
                mBeepTimer = null;
            }
            if (mBeepTask != null)
            {
                mBeepTask.cancel();
            }
            calculateFreeTime();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shared teardown for every way a call ends or is abandoned, run on the UI thread: restore the
     * top buttons, hang up, freeze the chronometer, unmute the mic, turn the speaker off, cancel
     * the timers, show the idle screen and report the status. The chronometer is stopped before
     * updateCallStatus so the reported duration matches the call, and the extension and purchase
     * flags are cleared last because updateCallStatus reads isCallExtended.
     */
    public void stop(final String stopReason)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    mSettingImageView.setVisibility(View.VISIBLE);
                    mHomeLikeBtn.setVisibility(View.VISIBLE);
                    mMapImageView.setVisibility(View.VISIBLE);
                    endCall();
                    mTopCloudChronometer.stop();
                    setmic(false);
                    setSpeaker(false);
                    endAllTasks();
                    showCallingScreenView();
                    updateCallStatus(stopReason);
                    isCallExtended = false;
                    isPurchasedCoin = false;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Reports the call outcome with the reason text, whether it was a favourite or extended call
     * and, for dialled calls, whether it connected and its duration in seconds. Offline it only
     * shows a toast, so nothing is reported and the flags and number are not reset.
     */
    private void updateCallStatus(String reason)
    {
        if (!Utils.isConnectingToInternet(this))
        {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
        else
        {
            try
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showProgressbarView(true);
                    }
                });
                HashMap<String, String> map = new HashMap<String, String>();
                String phoneNo = SharedPreferenceWriter.getInstance(getApplicationContext())
                        .getString("phoneNo");
                map.put("mobileNo", phoneNo);
                map.put("inCall", "0");
                map.put("toNumber", mCallingUserNumber);
                map.put("isFav", directCall ? "1" : "0");
                map.put("isExtended", isCallExtended ? "1" : "0");
                map.put("reasonForUnsuccessful", reason);
                // Extended seconds are the shown time minus the free time, e.g. 00:03:20 with 2
                // free minutes gives 200-120 = 80.
                map.put("extendedTime", isCallExtended ? String.valueOf(getSeconds(mTopCloudChronometer.getText().toString()) - (mFreeTimeminutes * 60)) : "0");
                try
                {
                    map.put("internetType", Connectivity.getNetworkType(this));
                    map.put("version", pInfo.versionName);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // The success flag and duration are sent once per dial, then isCallEstablished and
                // isDialer are cleared so a later cancel does not report the same call again.
                if (isDialer)
                {
                    map.put("successfulCall", isCallEstablished ? "1" : "0");
                    map.put("avgTime", "" + getSeconds(mTopCloudChronometer.getText().toString()));
                    isCallEstablished = false;
                    isDialer = false;
                }
                NetworkHandlerService service = new NetworkHandlerService();
                Intent intentService = new Intent(getApplicationContext(), service.getClass());
                Bundle bundle = new Bundle();
                bundle.putString("methodName", ApiUrls.CALL_STATUS);
                bundle.putSerializable("map", map);
                intentService.putExtras(bundle);
                // Set before the request starts so that an error reply for it is recognised in
                // onErrorReceived.
                isStatusPending = true;
                startService(intentService);
                showCallingScreenView();
                mCallingUserNumber = "";
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sorts the end cause by its name: DENIED ends the screen with a denied toast; a cause
     * containing timeout ends a direct call, but for a random call dials the next stored candidate
     * until the list runs out; any other cause ends the screen with a disconnected toast. The
     * progress tone is stopped before the work is posted to the UI thread.
     */
    @Override
    public void onCallEnded(final Call call)
    {
        try
        {
            mAudioPlayer.stopProgressTone();
            final CallEndCause cause = call.getDetails().getEndCause();
            Log.e("OutgoingActivity", "Call ended. Reason: " + cause.toString() + " - " +
                    call.getState().toString());
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {

                    if (cause.toString().equalsIgnoreCase("DENIED"))
                    {
                        Toast.makeText(MakeCallActivity.this, getString(R.string.call_deniedbyreceiver), Toast.LENGTH_SHORT).show();
                        endScreenCall(call, cause);
                        directCall = false;
                    }
                    else if (cause.toString().toLowerCase().contains("timeout"))
                    {
                        if (directCall)
                        {
                            timeOutDirectCall(call, cause);
                            directCall = false;
                        }
                        else
                        {
                            // With three candidates, timeouts at indices 0 and 1 dial indices 1
                            // and 2; a timeout at 2 makes numberIndex 3, which is past the list,
                            // so the screen is ended.
                            numberIndex = numberIndex + 1;
                            try
                            {
                                if (userInfo != null && numberIndex < userInfo.getJSONArray("userInfo").length())
                                {
                                    handleRandomNumber(userInfo, numberIndex);
                                }
                                else
                                {
                                    endScreenCall(call, cause);
                                    Toast.makeText(MakeCallActivity.this, getString(R.string.call_disconnectedd), Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {

                        endScreenCall(call, cause);
                        Toast.makeText(MakeCallActivity.this, getString(R.string.call_disconnectedd), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

    }


    /**
     * Ends an unanswered favourite call, hides the red like button and shows the disconnected
     * toast.
     */
    private void timeOutDirectCall(Call call, CallEndCause cause)
    {
        endScreenCall(call, cause);
        mHomeLikeRedBtn.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.call_disconnectedd), Toast.LENGTH_SHORT).show();
    }


    /**
     * Finishes the screen after Sinch reports the end: restores the default volume stream, reports
     * the cause, stops the chronometer and cancels the timers. If the call had connected and
     * IUVApplication.isFavUser() or directCall is true, it charges the cost per started minute and
     * returns to the idle screen, e.g. 00:02:30 at 10 per minute sends -30; a connected random
     * call shows the next-user panel instead. A denied call ends on the idle screen.
     */
    public void endScreenCall(Call call, CallEndCause cause)
    {
        // Undoes the voice-call stream chosen in onCallEstablished, so the volume keys control the
        // default stream again.
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        Log.e("Call Detail", call.getDetails().getEndCause().toString());
        updateCallStatus(call.getDetails().getEndCause().toString());
        mTopCloudChronometer.stop();
        endAllTasks();
        isCallExtended = false;

        // getCallEnded is set true in onCallEstablished, so this branch runs only for calls that
        // connected; the flag is cleared so onResume does not show the after-call panel again.
        if (IUVApplication.getInstance().getCallEnded())
        {
            IUVApplication.getInstance().setCallEnded(false);
            if (IUVApplication.getInstance().isFavUser() || directCall)
            {
                deductCoinPerMinute((int) (getMinutes(mTopCloudChronometer.getText().toString()) * -mCoinDeductionValue));
                showCallingScreenView();
            }
            else
            {
                showNextUserScrrenView();
            }
        }
        else
        {
            directCall = false;
            showCallingScreenView();
        }
        if (cause.toString().equalsIgnoreCase("DENIED"))
        {
            IUVApplication.getInstance().setCallEnded(false);
            showCallingScreenView();
        }
    }

    /**
     * Counts the call against today's free calls unless it is a direct call and stores the new
     * count, stops the ringing tone, marks the call as established and switches audio to the
     * voice-call stream. It then unmutes the mic, turns the speaker off, starts the call timers
     * and shows the connected layout with its extend button.
     */
    @Override
    public void onCallEstablished(Call call)
    {
        try
        {
            if (!directCall)
            {
                // E.g. 3 free calls left become 2, and the stored free_call_allowed_number follows
                // so manageNumberOfCalls sees the lower count later the same day.
                mFreeCallNumber = --mFreeCallNumber;
            }
            SharedPreferenceWriter.getInstance(this).writeIntValue("free_call_allowed_number", mFreeCallNumber);
            Log.e("OutgoingActivity **** ", mFreeCallNumber + " : :  Call established - " + call.getState().toString());
            mAudioPlayer.stopProgressTone();
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    isCallEstablished = true;
                    mCallStatusTextView.setText(getString(R.string.connected));
                    showProgressbarView(false);
                    if (IUVApplication.getInstance() != null)
                    {
                        IUVApplication.getInstance().setCallEnded(true);
                    }
                }
            });
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        setmic(false);
        setSpeaker(false);
        startTimer();
        showConnecedScrrenView();
    }

    /**
     * Shows the ringing status and plays the progress tone while the callee's device rings; the
     * tone stops when the call connects or ends.
     */
    @Override
    public void onCallProgressing(Call call)
    {

        try
        {
            Log.e("OutgoingActivity **** ", "Call progressing - " + call.getState().toString());
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    mCallStatusTextView.setText(getString(R.string.ringing));
                    showProgressbarView(false);
                }
            });
            mAudioPlayer.playProgressTone();
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
        showConnectingScrrenView();
    }

    @Override
    public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs)
    {
        // Only logged; no push notification is sent from this screen.
        Log.d("OutgoingActivity", "Should send push");
    }

    /**
     * Hangs up the last placed call and silences the progress tone; each step is skipped when its
     * field is null.
     */
    private void endCall()
    {
        try
        {
            if (mCall != null)
            {
                mCall.hangup();
            }
            if (mAudioPlayer != null)
            {
                mAudioPlayer.stopProgressTone();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * run is called on the Timer's own background thread, so its work is posted to the UI thread.
     * When the time is up it stops the call unless the call was extended; for an extended call it
     * starts per-minute charging, clears the flag and re-arms itself with the emdCallTimeMS
     * computed in getTotalCredits. The old timer is cancelled and nulled first so the null check
     * in startEndTimerTask lets the new one through.
     */
    class EndCallTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (!isCallExtended)
                        {
                            Toast.makeText(getApplicationContext(), getString(R.string.call_disconnectedd), Toast.LENGTH_SHORT).show();
                            stop("CANCEL");
                            Log.e("TimerTask stop 2", "" + mCreditAmount);
                        }
                        else
                        {
                            startUpdateTimerTask();
                        }
                        if (mEndCallTimer != null)
                        {
                            mEndCallTimer.cancel();
                            mEndCallTimer = null;
                        }
                        if (mEndCallTask != null)
                        {
                            mEndCallTask.cancel();
                        }
                        if (isCallExtended)
                        {
                            Log.e("startEndTim3", "" + mCreditAmount);
                            isCallExtended = false;
                            startEndTimerTask();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Charges one cost unit per run, first in the local count and storage, then on the server,
     * e.g. 50 credits at 10 per minute become 40. The reply goes to handleCreditUpdates, which
     * recomputes the extension and cancels this timer once credits fall below one unit.
     */
    class UpdateCreditsTimeTask extends TimerTask
    {
        @Override
        public void run()
        {
            MakeCallActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Log.e("UpdateCreditsTimeTask 2", "" + mCreditAmount);
                        mCreditAmount = mCreditAmount - mCoinDeductionValue;
                        Log.e("UpdateCreditsTimeTask 3", "" + mCreditAmount);
                        SharedPreferenceWriter.getInstance(MakeCallActivity.this).writeIntValue("credits", mCreditAmount);
                        updateRemainingCoinsValueInMyAccountOnServer(-mCoinDeductionValue);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Fires a minute before the call would end: shows a toast and a dialog offering coins, plays a
     * beep and cancels its own timer so it does not repeat. Choosing Ok starts the in-app
     * purchase, whose result arrives in onActivityResult with request code 101.
     */
    class BuyCoinTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            MakeCallActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {

                        Toast.makeText(getApplicationContext(), getString(R.string.buy_coin), Toast.LENGTH_SHORT).show();
                        Log.e("TimerTask stop 2", "" + mCreditAmount);
                        try
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MakeCallActivity.this);
                            builder.setMessage(getString(R.string.buy_coin))
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            callINAPP();
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                            new AudioPlayer(MakeCallActivity.this).playBEEPTone(1);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }


                        if (mBuyCoinTimer != null)
                        {
                            mBuyCoinTimer.cancel();
                            mBuyCoinTimer = null;
                        }
                        if (mBuyCoinTask != null)
                        {
                            mBuyCoinTask.cancel();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Plays the warning beep shortly before the end timer and cancels its own timer, so it sounds
     * once per call unless startBeepTimerTask runs again.
     */
    class BeepTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            MakeCallActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        new AudioPlayer(MakeCallActivity.this).playBEEPTone(2);

                        if (mBeepTimer != null)
                        {
                            mBeepTimer.cancel();
                            mBeepTimer = null;
                        }
                        if (mBeepTask != null)
                        {
                            mBeepTask.cancel();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Idle layout: logo, top buttons and the start-call panel, with the status text, callee name
     * and chronometer hidden.
     */
    private void showCallingScreenView()
    {
        try
        {
            hideAllCallLayouts();
            hideDialogs();
            mSettingImageView.setVisibility(View.VISIBLE);
            mHomeLikeBtn.setVisibility(View.VISIBLE);
            mMapImageView.setVisibility(View.VISIBLE);
            mTopCloudImage.setVisibility(View.VISIBLE);
            mTopCloudChronometer.setVisibility(View.GONE);
            mTopCloudImage.setImageResource(R.drawable.iuv_logo);
            mCallStatusTextView.setVisibility(View.GONE);
            mCallReceiverNameTv.setVisibility(View.GONE);
            mInitiateLinearLayout.setVisibility(View.VISIBLE);
            mSimplyTextView.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Dialling layout: cloud image, status and name text, and the connecting panel with its
     * speaker and cancel buttons.
     */
    private void showConnectingScrrenView()
    {
        try
        {
            hideAllCallLayouts();
            mTopCloudImage.setVisibility(View.VISIBLE);
            mTopCloudImage.setImageResource(R.drawable.iuv_cloud);
            mTopCloudChronometer.setVisibility(View.GONE);
            mCallStatusTextView.setVisibility(View.VISIBLE);
            mCallReceiverNameTv.setVisibility(View.VISIBLE);
            mConnectingLinearLayout.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * In-call layout: call background, visible chronometer and the connected panel, plus the
     * extend button, which manageExtendCall hides once it is pressed.
     */
    private void showConnecedScrrenView()
    {
        try
        {
            hideAllCallLayouts();
            mTopCloudImage.setVisibility(View.VISIBLE);
            mTopCloudImage.setImageResource(R.drawable.run_call_bg);
            mTopCloudChronometer.setVisibility(View.VISIBLE);
            mCallStatusTextView.setVisibility(View.VISIBLE);
            mCallReceiverNameTv.setVisibility(View.VISIBLE);
            mConnectedLinearLayout.setVisibility(View.VISIBLE);
            showExtendCallScreenView(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showExtendCallScreenView(boolean state)
    {
        try
        {
            if (state)
            {
                mExtendCallLinearLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                mExtendCallLinearLayout.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * After-call layout for a connected random call, offering the next user and reporting; the
     * favourite option is hidden when directCall is set.
     */
    private void showNextUserScrrenView()
    {
        try
        {
            hideDialogs();
            hideAllCallLayouts();
            mTopCloudImage.setVisibility(View.VISIBLE);
            mTopCloudImage.setImageResource(R.drawable.iuv_logo);
            mTopCloudChronometer.setVisibility(View.GONE);
            mCallStatusTextView.setVisibility(View.GONE);
            mCallReceiverNameTv.setVisibility(View.GONE);
            mCallNextUserLinearLayout.setVisibility(View.VISIBLE);
            if (directCall)
            {
                mLikeLayout.setVisibility(View.GONE);
            }
            else
            {
                mLikeLayout.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Inline spinner used during the search, connect and report steps; separate from the progress
     * dialog that only covers the free-minutes request.
     */
    private void showProgressbarView(boolean status)
    {
        try
        {
            if (status)
            {
                mScreenProgressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                mScreenProgressBar.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Only used around the free-minutes request; dismissing first checks isShowing.
     */
    private void showProgressDialog(boolean status)
    {
        try
        {
            if (status)
            {
                mScreenProgressDialog.show();
            }
            else
            {
                if (mScreenProgressDialog.isShowing())
                {
                    mScreenProgressDialog.dismiss();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The four screen layouts each start here, so only one call panel is visible at a time.
     */
    private void hideAllCallLayouts()
    {
        try
        {
            mSimplyTextView.setVisibility(View.GONE);
            mInitiateLinearLayout.setVisibility(View.GONE);
            mConnectingLinearLayout.setVisibility(View.GONE);
            mConnectedLinearLayout.setVisibility(View.GONE);
            mExtendCallLinearLayout.setVisibility(View.GONE);
            mCallNextUserLinearLayout.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * The mic button is selected while the microphone is live, so a selected button mutes it
     * through setmic(true) and an unselected one unmutes it.
     */
    private void manageMicFeature(View micBtn)
    {

        try
        {
            if (micBtn.isSelected())
            {
                setmic(true);

            }
            else
            {
                setmic(false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the speaker from the button's current selected state; setSpeaker keeps both speaker
     * buttons in step.
     */
    private void manageSpeakerFeature(View speakerBtn)
    {

        try
        {
            if (speakerBtn.isSelected())
            {
                setSpeaker(false);
            }
            else
            {
                setSpeaker(true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * true mutes the microphone and clears the button's selection; false unmutes and selects it.
     * Posted to the UI thread so it can be called from any thread.
     */
    private void setmic(final boolean state)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (state)
                    {
                        updateMicphone(true);
                        mOngoingCallMicButton.setSelected(false);
                    }
                    else
                    {
                        updateMicphone(false);
                        mOngoingCallMicButton.setSelected(true);

                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Switches the speakerphone and sets the connecting and in-call speaker buttons to the same
     * selected state, posted to the UI thread.
     */
    private void setSpeaker(final boolean state)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (state)
                    {
                        updateSpeakerphone(true);
                        mConnectingCallSpeakerButton.setSelected(true);
                        mOngoingCallSpeakerButton.setSelected(true);
                    }
                    else
                    {
                        updateSpeakerphone(false);
                        mConnectingCallSpeakerButton.setSelected(false);
                        mOngoingCallSpeakerButton.setSelected(false);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Forces normal ringer and audio mode each time before turning the speakerphone on or off.
     */
    public void updateSpeakerphone(boolean enable)
    {
        try
        {
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(enable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * true mutes the microphone and false unmutes it through the system AudioManager, whose mute
     * setting is shared across the device.
     */
    public void updateMicphone(boolean enable)
    {
        try
        {
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            if (enable)
            {
                audioManager.setMicrophoneMute(true);
            }
            else
            {
                audioManager.setMicrophoneMute(false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shown when the stored activate_acc flag is false; the caller then stops the dial.
     */
    private void showDeactivateDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please activate your account in order to make call.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * This will open setting activity.
     */
    private void openSettingScreen()
    {
        Intent intent1 = new Intent(this, Settings.class);
        startActivity(intent1);
        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);

    }

    @Override
    public void getCallState()
    {
    }

    /**
     * Reached through the listener registered in onCreate; whatever isCall is, it stops any
     * current call with CALLERHANGUP as the reason.
     */
    @Override
    public void setCallState(boolean isCall)
    {
        try
        {
            stop("CALLERHANGUP");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Builds the report dialog once, full screen on a translucent backdrop with the keyboard
     * shown; its close and send buttons go through onClick, where send requires a non-blank
     * reason.
     */
    private void initReportSpamDialog()
    {
        mReportSpamDialog = new Dialog(this, R.style.ThemeDialogCustom);
        mReportSpamDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mReportSpamDialog.setContentView(R.layout.report_spam);
        mReportSpamDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#66000000")));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(mReportSpamDialog.getWindow().getAttributes());
        lp.width = Utils.getScreenDimen(this)[0];
        lp.height = Utils.getScreenDimen(this)[1];
        lp.gravity = Gravity.CENTER;
        mReportSpamDialog.getWindow().setAttributes(lp);

        mReportSpamDialog.findViewById(R.id.close_btn).setOnClickListener(this);
        mReportSpamDialog.findViewById(R.id.send_btn).setOnClickListener(this);
        mReportSpamEditText = (EditText) mReportSpamDialog.findViewById(R.id.et_write_spamreport);
        mReportSpamEditText.setOnClickListener(this);
    }


    /**
     * Sets the purchase item on the static InAppConstants.INAPP_SKU_ID before opening the purchase
     * screen with request code 101.
     */
    private void callINAPP()
    {
        InAppConstants.INAPP_SKU_ID = "call_inapp_50";
        launchInappActivity();


    }

    private void launchInappActivity()
    {
        Intent mIntent1 = new Intent(this, InAppActivity.class);
        startActivityForResult(mIntent1, 101);
    }

    /**
     * Only RESULT_OK results are handled. Code 101 is the purchase screen: its response_code
     * selects a message, and 50007 credits the purchase on the server with the returned orderId.
     * Code 1234 is the favourite picker: the chosen user is stored and called directly once
     * record-audio permission is held.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {

            if (requestCode == 101)
            {
                String mInapSkuId = data.getExtras().getString("INAPP_SKU_ID");
                int value = data.getExtras().getInt("response_code");
                switch (value)
                {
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
                        responseAlertDialog("You have successfully purchase " + mInapSkuId + " product.");
                        break;
                    case 50007:
                        String orderId = data.getExtras().getString("orderId");
                        in_app(orderId);
                        break;
                    case 50008:
                        responseAlertDialog("You have failed to consume " + mInapSkuId + " product.");
                        break;
                    case 50009:
                        responseAlertDialog("Your devices does not support subscription.");
                        break;
                    case 50010:
                        responseAlertDialog("Your subsription is continue for id " + mInapSkuId + " product.");
                        break;
                    default:
                        responseAlertDialog("Error is occured " + value);
                        break;
                }

            }
            else if (requestCode == 1234)
            {
                // directCall is set before the permission check so that onRequestPermissionsResult
                // calls this favourite instead of a random user.
                directCall = true;
                mReceiverBean = (FavUserBean.FavUserInfo) data.getParcelableExtra("receiver_id");
                if (!marshMallowPermission.checkPermissionForRecord())
                {
                    marshMallowPermission.requestPermissionForRecord();
                }
                else
                {
                    IUVApplication.getInstance().callGoogleAnalytics("MakeCall Screen", "Start Call",
                            "Start Call button pressed");
                    callDirectlyToUser(mReceiverBean);
                }

            }
        }
    }

    /**
     * Calls a chosen favourite when stored credits exceed a fixed 10, the account is active and
     * there is a connection; with exactly 10 credits or fewer the recharge prompt is shown
     * instead. The number is dialled straight away without a server lookup, and the favourite's
     * userId is saved as to_userId for reporting.
     */
    private void callDirectlyToUser(final FavUserBean.FavUserInfo receiverBean)
    {
        if (SharedPreferenceWriter.getInstance(getApplicationContext()).getInt("credits") > 10)
        {
            mSettingImageView.setVisibility(View.INVISIBLE);
            mHomeLikeBtn.setVisibility(View.INVISIBLE);
            mMapImageView.setVisibility(View.INVISIBLE);
            boolean isAccountActivated = SharedPreferenceWriter.getInstance(getApplicationContext()).getBoolean(
                    "activate_acc");
            if (!isAccountActivated)
            {
                showDeactivateDialog();
                stop("CANCEL");
            }
            else
            {
                if (!Utils.isConnectingToInternet(this))
                {
                    noInternetTask();
                }
                else
                {
                    mCallingUserNumber = "";
                    if (!Utils.isConnectingToInternet(this))
                    {
                        noInternetTask();
                        return;
                    }
                    else
                    {

                        try
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mCallStatusTextView.setText("Connecting ...");
                                    mCallReceiverNameTv.setText("");
                                    showProgressbarView(true);
                                    showConnectingScrrenView();
                                }
                            });
                            // isDialer makes the status report include success and duration;
                            // numberIndex is reset even though a direct call has no candidate
                            // list.
                            isDialer = true;
                            numberIndex = 0;
                            manageCallingUser(receiverBean);
                            String userId = receiverBean.getUserId();

                            if (userId != null && !userId.isEmpty())
                            {
                                SharedPreferenceWriter.getInstance(MakeCallActivity.this).writeStringValue("to_userId", userId);
                            }

                        }

                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please recharge to make calls")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            startActivity(new Intent(MakeCallActivity.this, RechargeNow.class));
                            overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Dials a random candidate the same way as the favourite overload; the display name is read
     * from the key dispaly_name as spelled, defaulting to empty, and is only shown when directCall
     * is set.
     */
    private void manageCallingUser(JSONObject usertInfo, int index)
    {
        try
        {
            final String toNumber = usertInfo.getString("number");
            final String receiverName = usertInfo.optString("dispaly_name", "");
            mCallingUserNumber = toNumber;
            updateUserStatus();
            if (toNumber != null && !toNumber.isEmpty())
            {
                SharedPreferenceWriter.getInstance(MakeCallActivity.this).writeStringValue("to_no", toNumber);

                String recId = SharedPreferenceWriter.getInstance(this)
                        .getString("to_no").replace("client:", "");
                if (Utils.isConnectingToInternet(this))
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mCallStatusTextView.setText("Connecting...");
                            if (directCall)
                            {
                                mCallReceiverNameTv.setText(receiverName);
                            }
                            else
                            {
                                mCallReceiverNameTv.setText("");
                            }
                            showProgressbarView(true);
                        }
                    });
                    if (mSinchClientService != null)
                    {
                        CallClient callClient = mSinchClientService.getSinchClient().getCallClient();
                        String userName = SharedPreferenceWriter.getInstance(getApplicationContext())
                                .getString("client_name");
                        SharedPreferenceWriter.getInstance(getApplicationContext()).
                                writeStringValue("prefs_call_details", userName + "_##@@_" + recId);
                        Log.e("MakeCallActivity", "Calling on number : " + recId);
                        Call call = callClient.callUser(recId);
                        CurrentCall.currentCall = call;
                        mCall = call;
                        mCall.addCallListener(MakeCallActivity.this);
                    }
                }
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }


    /**
     * Non-cancelable message box; its OK button only closes it.
     */
    private void responseAlertDialog(String message)
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setCancelable(false);
        bld.setNeutralButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
            }
        });
        bld.create().show();
    }


    /**
     * Credits a completed coin purchase by sending +500 credits, amount 60 and the order id.
     * isPurchasedCoin is set first so the reply in handleCreditUpdates extends the call straight
     * away and onResume leaves the screen alone. Offline only a toast is shown and the purchase is
     * not sent from here.
     */
    private void in_app(String orderId)
    {


        if (!Utils.isConnectingToInternet(this))
        {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
        else
        {
            try
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        isPurchasedCoin = true;
                        showProgressbarView(true);

                    }
                });

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


            try
            {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("token", SharedPreferenceWriter.getInstance(getApplicationContext()).
                        getString("token"));
                map.put("credits", "500");
                map.put("amount", "60");
                map.put("currency", "Rs");
                map.put("orderId", orderId);
                NetworkHandlerService service = new NetworkHandlerService();
                Intent intentService = new Intent(getApplicationContext(), service.getClass());
                Bundle bundle = new Bundle();
                bundle.putString("methodName", ApiUrls.UPDATE_CRTEDITS);
                bundle.putSerializable("map", map);
                intentService.putExtras(bundle);
                startService(intentService);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


        }
    }

    /**
     * Resumes the call that was waiting for record-audio permission, looking only at the first
     * permission in the result. The call is posted to a main-thread Handler so it starts after
     * this callback returns, and directCall chooses between the stored favourite and a random
     * user.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissions != null && permissions.length > 0 && permissions[0].equalsIgnoreCase("android.permission.RECORD_AUDIO"))
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                IUVApplication.getInstance().callGoogleAnalytics("MakeCall Screen", "Start Call", "Start Call buttons");
                new Handler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (directCall)
                        {
                            callDirectlyToUser(mReceiverBean);
                        }
                        else
                        {
                            callButtonClicked();
                        }
                    }
                });

            }


        }


    }


    /**
     * Marks the last callee as a favourite with a multipart POST. The names come from
     * prefs_call_details, written when a call is dialled, split into the caller at index 0 and the
     * callee at index 1; if the stored value has no separator the log line throws before either
     * field is added, and the request is still sent. When done it clears the application's
     * call-ended flag and returns to the idle screen if the reply parses as JSON.
     */
    private class MarkFavoriteAsync extends AsyncTask<Void, Void, String>
    {

        private ProgressDialog progressDialog;
        private MultipartEntity reqEntity;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MakeCallActivity.this);
            reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            try
            {
                String[] split = SharedPreferenceWriter.getInstance(getApplicationContext()).getString("prefs_call_details").split("_##@@_");
                Log.e("request: own:", split[0] + " other : " + split[1]);
                reqEntity.addPart("ClientNameContact", new StringBody(split[1]));
                reqEntity.addPart("ClientName", new StringBody(split[0]));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            progressDialog = new ProgressDialog(MakeCallActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            // The base address comes from the iuv.server system property with a built-in default,
            // and the path ends with ApiUrls.MARK_FAVORITE_API.
            String serverUrl = System.getProperty("iuv.server", "http://203.0.113.10") + "/iuv/index.php/" + ApiUrls.MARK_FAVORITE_API;
            String responseData = NetworkConnect.getInstance().getHttpRequest2(serverUrl, reqEntity).toString();
            return responseData;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // The dialog is dismissed before parsing, so a bad reply does not leave it on screen.
            progressDialog.dismiss();

            if (IUVApplication.getInstance() != null)
            {
                IUVApplication.getInstance().setCallEnded(false);
            }
            try
            {
                JSONObject resultJson = new JSONObject(result);
                showCallingScreenView();

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }// onPostExecute()
    }


    /**
     * Stores the latest location, which getRandomNo sends with the next random-number request.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        mLocation = location;
    }
}
