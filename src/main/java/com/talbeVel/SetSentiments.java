/*
 * Lets the user pick sentiments from a list the server supplies, shown in a grid, and saves that
 * choice back to the server. onCreate registers a broadcast receiver, wires the views, reads the
 * "from" extra and starts a GET_SENTIMENT request through NetworkHandlerService. Replies arrive
 * later through onSuccessReceived, which routes on methodName. The GET reply rebuilds
 * mSentimentList, marks entries matching the "sentimen" preference as selected, and binds the list
 * to the grid. Done joins the selected names with commas and sends SET_SENTIMENT, whose success
 * handler stores the server's langs value under "sentimen" and then closes the screen or moves on
 * to SetAvailableSlotsNew.
 */
package com.talbeVel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixreVio.adapter.SentimentAdapter;
import com.ixreVio.bean.CountryBean;
import com.ixreVio.network.ApiUrls;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;
import com.ixreVio.widgets.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetSentiments extends Activity implements View.OnClickListener, WebServiceBroadcast.ResultListener {

    private ImageView backBtn, doneBtn;
    private ImageButton clearSearchBtn;
    private EditText searchEdit;
    private GridView countryGridView;
    /**
     * Incremented once for each entry marked selected while handleGetSentiment builds the list.
     */
    public int count = 0;
    private SentimentAdapter mSentimentAdapter;
    /**
     * This same list object is handed to the adapter in parseJson, and handleGetSentiment clears
     * and refills it in place.
     */
    private ArrayList<CountryBean> mSentimentList = new ArrayList<CountryBean>();
    /**
     * Set from the "from" extra in onCreate, or "" when the extra is absent; it decides where
     * handleSetSentiment goes after a save.
     */
    private String fromClass;
    Boolean called = false;

    private WebServiceBroadcast receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setlanguage);

        // The receiver is registered before the GET request starts, so the reply broadcast has a
        // listener; onDestroy unregisters it.
        receiver = new WebServiceBroadcast();
        receiver.setListeners(this);
        // From API 33 a receiver registered at runtime must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to the app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"));

        // init must run first so that countryGridView is set by the time the GET reply reaches
        // parseJson.
        init();

        if (getIntent().getExtras() != null) {
            fromClass = getIntent().getExtras().getString("from");
        }
        // A missing extra or a missing "from" key leaves null here; with "" the save takes the
        // non-Settings path and opens the slots screen.
        if (fromClass == null) {
            fromClass = "";
        }
        hitSentimentService();
    }

    /**
     * Looks up the views of the shared setlanguage layout and retitles it; this screen has no
     * search, so the search field and its clear button are hidden.
     */
    private void init() {
        countryGridView = (GridView) findViewById(R.id.setlanguagelist);
        countryGridView.setVisibility(View.VISIBLE);
        doneBtn = (ImageView) findViewById(R.id.done_btn);
        backBtn = (ImageView) findViewById(R.id.back_btn);
        clearSearchBtn = (ImageButton) findViewById(R.id.clear_search_btn);
        CustomTextView tv = (CustomTextView) findViewById(R.id.header_title);
        tv.setText(getString(R.string.select_sentiment));

        doneBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        searchEdit = (EditText) findViewById(R.id.et_search_language_code);
        // The field is hidden but stays in the window, because onResume and onDestroy use its
        // window token to hide the keyboard.
        searchEdit.setVisibility(View.GONE);
        clearSearchBtn.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // clickSentiment checks the selection and sends it; the keyboard is then kept hidden
            // for this window.
            case R.id.done_btn:
                clickSentiment();
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                break;

            case R.id.back_btn:
                this.finish();
                overridePendingTransition(R.anim.back_right_to_left, R.anim.back_left_to_right);
                break;

        }
    }

    /*
     * Set sentiments Web service call
     */
    private void hitSentimentService(String sentiment) {
        if (!Utils.isConnectingToInternet(SetSentiments.this)) {
            Toast.makeText(SetSentiments.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        } else {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            HashMap<String, String> map = new HashMap<String, String>();
            try {
                map.put("languages", sentiment);
                map.put("token",
                        SharedPreferenceWriter.getInstance(getApplicationContext())
                                .getString("token"));
                map.put("deviceToken",
                        SharedPreferenceWriter.getInstance(getApplicationContext()).getString("registeration_key"));
                map.put("deviceType", "android");
                // The service instance only supplies its class for the explicit Intent; the
                // request itself travels in the bundle as methodName plus the serializable map.
                NetworkHandlerService service = new NetworkHandlerService();
                Intent intentService = new Intent(getApplicationContext(), service.getClass());
                Bundle bundle = new Bundle();
                bundle.putString("methodName", ApiUrls.SET_SENTIMENT);
                bundle.putSerializable("map", map);
                intentService.putExtras(bundle);
                startService(intentService);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Get sentiments Web service call
     */
    private void hitSentimentService() {
        if (!Utils.isConnectingToInternet(SetSentiments.this)) {
            Toast.makeText(SetSentiments.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        } else {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            HashMap<String, String> map = new HashMap<String, String>();
            try {
                map.put("token",
                        SharedPreferenceWriter.getInstance(getApplicationContext())
                                .getString("token"));
                NetworkHandlerService service = new NetworkHandlerService();
                Intent intentService = new Intent(getApplicationContext(), service.getClass());
                Bundle bundle = new Bundle();
                bundle.putString("methodName", ApiUrls.GET_SENTIMENT);
                bundle.putSerializable("map", map);
                intentService.putExtras(bundle);
                startService(intentService);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Joins the names of the selected beans, in list order, with commas. For example, Happy and
     * Chatty selected give "Happy,Chatty"; flag counts the names already added, so only the first
     * has no leading comma. If no GET reply has built the adapter yet, Done does nothing.
     */
    private void clickSentiment() {
        int flag = 0;
        String selectedSentiments = "";
        // build a comma separated list of the selected sentiments
        if (mSentimentAdapter != null) {
            for (CountryBean countrybeandata : mSentimentAdapter.getSelectedList()) {

                if (countrybeandata.isCountrySelected() == true) {
                    if (flag == 0) {
                        selectedSentiments = countrybeandata.getCountryName();
                    } else {
                        selectedSentiments = selectedSentiments + "," + countrybeandata.getCountryName();
                    }
                    flag++;
                }
            }
            // The request goes out only when the adapter reports at least one selected item;
            // otherwise a toast asks the user to pick one.
            if (mSentimentAdapter.getSelectedItemsCount() >= 1) {
                hitSentimentService(selectedSentiments);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.one_sentiment_title), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stores userInfo.langs under "sentimen", the key read by getSentimentsFromPref and
     * handleGetSentiment. If userInfo or langs is missing or null, the stored value is left
     * unchanged.
     */
    private void getjson(JSONObject json) {


        try {
            if (!json.isNull("userInfo")) {
                JSONObject objstring = json.getJSONObject("userInfo");
                if (!objstring.isNull("langs")) {
                    String sentiment = objstring.getString("langs");
                    SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("sentimen", sentiment);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reports activity start and stop to Google Analytics so the screen is tracked; onStop and
     * onStart are paired.
     */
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
    protected void onResume() {
        // Hides any keyboard on resume, using the hidden search field's window token.
        InputMethodManager imm = (InputMethodManager)getSystemService(SetSentiments.this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        InputMethodManager imm = (InputMethodManager)getSystemService(SetSentiments.this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /*
 * get sentiments from shared prefrence
 */
    private ArrayList<String> getSentimentsFromPref() {
        String selectedSentimentsString = SharedPreferenceWriter.getInstance(getApplicationContext()).getString("sentimen");
        ArrayList<String> selectSentiments = new ArrayList<String>();

        if (!selectedSentimentsString.isEmpty()) {
            StringTokenizer st = new StringTokenizer(selectedSentimentsString, ",");
            while (st.hasMoreTokens()) {
                selectSentiments.add(st.nextToken());
            }
        }
        return selectSentiments;
    }

    /**
     * Only hides the progress bar; no message is shown to the user here.
     */
    @Override
    public void onErrorReceived(String message) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * GET and SET replies reach the same receiver, so methodName picks the handler. A status other
     * than SUCCESS shows the server's message in a failure dialog; a reply without status throws
     * and is only logged.
     */
    @Override
    public void onSuccessReceived(JSONObject json, String methodName) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        if (json != null) {
            try {
                if (json.getString("status").equalsIgnoreCase("SUCCESS")) {
                    if (methodName.equalsIgnoreCase(ApiUrls.GET_SENTIMENT)) {
                        handleGetSentiment(json);
                    } else if (methodName.equalsIgnoreCase(ApiUrls.SET_SENTIMENT)) {
                        handleSetSentiment(json);
                    }
                } else {
                    Utils.showFailureDialog(this, json.getString("message"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /*
    * Handling of get sentiment response
    */
    private void handleGetSentiment(JSONObject json) {

        try {
            ArrayList<String> seleList = getSentimentsFromPref();
            JSONArray sentimentarray = json.getJSONArray("sentiment");
            // Cleared first so a repeated GET reply replaces the list instead of appending to it.
            mSentimentList.clear();
            String sentiments= SharedPreferenceWriter.getInstance(SetSentiments.this).getString("sentimen");
            // default to "Chatty" when no sentiments are stored yet
            if(sentiments.isEmpty())
            {
                CountryBean beanChatty = new CountryBean();
                beanChatty.setCountryName("Chatty");
                beanChatty.setCountryCode("");
                beanChatty.setPhoneCode("");
                beanChatty.setCountrySelected(true);
                count = count + 1;
                mSentimentList.add(beanChatty);
            }

            if (sentimentarray != null && sentimentarray.length() > 0) {

                for (int i = 0; i < sentimentarray.length(); i++) {
                    JSONObject sentimentObj = (JSONObject) sentimentarray.get(i);
                    String  name = sentimentObj.getString("sentimentName");
                    if(sentiments.isEmpty() && name.equalsIgnoreCase("Chatty"))
                    {
                        continue;
                    }
                    CountryBean bean = new CountryBean();
                    bean.setCountryName(name);
                    bean.setCountryCode("");
                    bean.setPhoneCode("");
                    if (seleList != null) {
                        for (String temp : seleList) {
                            // Only the first space-separated word of a stored entry is compared,
                            // case-insensitively; stored "Happy mood" therefore marks a server
                            // entry "happy" as selected.
                            String[] split = temp.split(" ");
                            String sentimentName = split[0];
                            if (bean.getCountryName().equalsIgnoreCase(sentimentName)) {
                                bean.setCountrySelected(true);
                                count = count + 1;
                                break;
                            }
                        }
                    }

                    mSentimentList.add(bean);
                }
            }
            // Binds or refreshes the adapter only after the whole list is built.
            parseJson();
        }


        catch (Exception ex) {
            try {
                ex.printStackTrace();
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * The first call creates the adapter over mSentimentList and attaches it to the grid; later
     * calls just tell the existing adapter that its data changed.
     */
    private void parseJson() {
        try {
            if (mSentimentAdapter == null) {
                mSentimentAdapter = new SentimentAdapter(this);
                mSentimentAdapter.setSelectedList(mSentimentList);
                countryGridView.setAdapter(mSentimentAdapter);
            } else {
                mSentimentAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Stores the returned langs first, so the next GET marks them selected. When opened from
     * Settings, the server's message is toasted; from anywhere else the slots screen opens. In
     * both cases this screen then finishes with a forward slide.
     */
    private void handleSetSentiment(JSONObject json) {

        try {
            getjson(json);
            if (fromClass != null && (null == fromClass || fromClass.equalsIgnoreCase("Settings"))) {
                Toast.makeText(getApplicationContext(), json.getString("message"), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(SetSentiments.this, SetAvailableSlotsNew.class);
                startActivity(intent);
            }
            finish();
            IUVApplication.getInstance().callGoogleAnalytics("Sentiment Screen", "Sentiment", "Sentiment selected");
            overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
