/*
 * Lets the user pick languages from a grid loaded from the bundled languages.json asset, with
 * entries already chosen (the comma-separated "lang" preference) pre-marked. A search box narrows
 * the grid by name. Done either sends the choice right away when the adapter counts five
 * selections, or opens a dialog whose Continue sends it. Sending starts NetworkHandlerService, and
 * the reply comes back through the broadcast receiver registered in onCreate. A success stores the
 * server's "langs" value and moves on to SetSentiments, or, when opened from Settings, just closes
 * with a message.
 */
package com.talbeVel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixreVio.adapter.CountryAdapter;
import com.ixreVio.bean.CountryBean;
import com.ixreVio.network.ApiUrls;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.parser.CountryParser;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;
import com.sinch.android.rtc.sample.calling.MakeCallActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Screen for choosing the user's languages.
 */

public class SetLanguage extends Activity implements View.OnClickListener, WebServiceBroadcast.ResultListener {

    private GridView countryGridView;
    private CountryAdapter countryAdapter;
    private ImageView backBtn;
    private EditText searchEdit;
    private Dialog languageDialog;
    private ImageButton clearSearchBtn;
    /**
     * Counts the default first entry marked in parseJson when no languages were stored; it is only
     * ever 0 or 1 per parse.
     */
    public int mcount = 0;
    private InputMethodManager inputMethodManager;
    /**
     * Reused buffer for search results; cleared on every text change and holds the same
     * CountryBean objects as countryList.
     */
    private ArrayList<CountryBean> countarySearchList = new ArrayList<>();
    private ArrayList<CountryBean> countryList =  new ArrayList<>();
    /**
     * Keeps the "no language" toast to one per run of non-matching queries; reset as soon as any
     * entry matches again.
     */
    Boolean called= false;
    private WebServiceBroadcast receiver;
    private ImageView doneBtn;
    /**
     * Caller tag from the "from" extra; only the value "Settings" changes what happens after a
     * successful save.
     */
    private String fromClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setlanguage);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        receiver = new WebServiceBroadcast();
        receiver.setListeners(this);
        // Service replies arrive as this broadcast and reach onSuccessReceived or onErrorReceived.
        // The receiver stays registered until onDestroy, and is not exported, so only the app's own
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"));
        init();
        // Must follow init(), because parseJson attaches the adapter to countryGridView, which
        // init looks up.
        parseJson();
        if (getIntent().getExtras()!=null)
            fromClass = getIntent().getExtras().getString("from");
        // Defaulting to an empty string means a launch without the extra is handled like any
        // caller other than Settings.
        if (fromClass==null)
            fromClass="";

    }

    private void init() {
        countryGridView = (GridView) findViewById(R.id.setlanguagelist);
        countryGridView.setVisibility(View.VISIBLE);
        doneBtn = (ImageView)findViewById(R.id.done_btn);
        backBtn = (ImageView)findViewById(R.id.back_btn);
        clearSearchBtn = (ImageButton)findViewById(R.id.clear_search_btn);
        doneBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        clearSearchBtn.setOnClickListener(this);


        searchEdit = (EditText) findViewById(R.id.et_search_language_code);
        // Filtering runs on every edit, including the empty text set by the clear button.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                countarySearchList.clear();
                countryGridView.setVisibility(View.VISIBLE);
                if (s.toString().startsWith(" ") && s.length() < 1){
                    called = false;
                    countryAdapter.setSelectedList(countryList);
                    countryAdapter.notifyDataSetChanged();
                }else {
                    // The query is trimmed before matching, so empty or all-space text is
                    // contained in every name and the whole list is shown again.
                    for (CountryBean countryBean : countryList){
                        // Case-insensitive substring match: typing "SPA" would match a name such
                        // as "Spanish".
                        if (countryBean.getCountryName().toLowerCase().contains(String.valueOf(s.toString().trim()).toLowerCase())) {
                            countarySearchList.add(countryBean);
                            called = false;
                        }
                    }
                    if (countarySearchList.size() > 0) {
                        countryGridView.setVisibility(View.VISIBLE);
                        // The countryAdapter field is replaced by an adapter over the filtered
                        // list; Done and Continue read the full list.
                        countryAdapter = new CountryAdapter(SetLanguage.this);
                        countryAdapter.setSelectedList(countarySearchList);
                        countryGridView.setAdapter(countryAdapter);
                    } else {
                        if (!called) {
                            Toast.makeText(getApplicationContext(), getString(R.string.no_lang), Toast.LENGTH_SHORT).show();
                            called = true;
                        }
                        // With no match the grid is hidden rather than shown empty; the next
                        // matching edit makes it visible again.
                        countryGridView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // Runs before each edit, keeping focus in the search box and asking for the soft
                // keyboard.
                searchEdit.requestFocus();
                inputMethodManager.showSoftInput((EditText) findViewById(R.id.et_search_language_code), InputMethodManager.SHOW_IMPLICIT);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                overridePendingTransition(R.anim.back_right_to_left, R.anim.back_left_to_right);
                break;
            case R.id.done_btn:
                clicklanguage();
                // Keeps the keyboard hidden while the dialog or the service call takes over the
                // screen.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                break;
            case R.id.clear_search_btn:
                // Clearing the text fires onTextChanged, which restores the full list as described
                // above.
                searchEdit.setText("");
                break;
            // Close and "select more" both only dismiss the dialog, leaving the current selections
            // to be edited further.
            case R.id.cross_btn:
                if (languageDialog != null && languageDialog.isShowing()) {
                    languageDialog.dismiss();
                }
                break;
            case R.id.select_more_btn:
                if (languageDialog != null && languageDialog.isShowing()) {
                    languageDialog.dismiss();
                }
                break;
            case R.id.conntinue_btn: {
                String coString = "";
                if (languageDialog != null && languageDialog.isShowing()) {
                    languageDialog.dismiss();
                }
                int j = 0;
                // Walks the full list, not the filtered one; because both lists share bean
                // objects, a flag set on a filtered entry is still seen here.
                for (CountryBean country : countryList) {
                    if (country.isCountrySelected()) {
                        if (j == 0)
                            coString = country.getCountryName() + " " + country.getCountryCode();
                        else
                            coString = coString + "," + country.getCountryName() + " " + country.getCountryCode();
                        j++;
                    }
                }
                hitLanguageService(coString);

            }
            break;
            default:
                break;
        }

    }

    /**
     * This method making request for languages.
     * @param coString
     */
    private void hitLanguageService(String coString) {
        // When offline, only a toast is shown; no request is made and the progress bar stays
        // hidden.
        if (!Utils.isConnectingToInternet(SetLanguage.this))
            Toast.makeText(SetLanguage.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        else {
            // The progress bar stays until onSuccessReceived or onErrorReceived hides it.
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            HashMap<String, String> map = new HashMap<String, String>();
            try {
                map.put("languages", coString);
                // Both values are read from shared preferences; "registeration_key" is used under
                // that exact spelling.
                map.put("token", SharedPreferenceWriter.getInstance(getApplicationContext()).getString("token"));
                map.put("deviceToken", SharedPreferenceWriter.getInstance(getApplicationContext()).getString("registeration_key"));
                map.put("deviceType", "android");
                NetworkHandlerService service = new NetworkHandlerService();
                Intent intentService = new Intent(getApplicationContext(), service.getClass());
                Bundle bundle = new Bundle();
                bundle.putString("methodName", ApiUrls.SET_LANGUAGE);
                // The map travels in the intent as a Serializable, which HashMap is.
                bundle.putSerializable("map",map);
                intentService.putExtras(bundle);
                // The service runs the SET_LANGUAGE call and answers with the broadcast that this
                // activity's receiver listens for.
                startService(intentService);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * This methiod show the language dialog and manage selection.
     */

    private void clicklanguage(){
        String coString = "";
        int j =0;
        // Builds "Name Code" pairs joined by commas in list order; with two selected beans A (code
        // a) and B (code b) the result is "A a,B b".
        for (CountryBean country : countryList) {
            if (country.isCountrySelected()) {
                if (j == 0)
                    coString = country.getCountryName() + " " + country.getCountryCode();
                else
                    coString = coString + "," + country.getCountryName() + " " + country.getCountryCode();
                j++;
            }

        }
        // Only exactly five selections skip the dialog; any other count goes through
        // showLanguageDialog first.
        if (countryAdapter.getSelectedItemsCount() == 5) {
            hitLanguageService(coString);
        }  else {
            showLanguageDialog(countryAdapter.getSelectedItemsCount());
        }
    }

    public void showLanguageDialog(int cnt) {
        // Remaining choices out of five: with 3 selected, total is 2.
        int total = 5 - cnt;
        languageDialog = new Dialog(this, R.style.ThemeDialogCustom);
        languageDialog.setContentView(R.layout.select_maximum_language_popup);
        languageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#66000000")));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(languageDialog.getWindow().getAttributes());
        // Width and height are taken from index 0 and index 1 of Utils.getScreenDimen.
        lp.width = Utils.getScreenDimen(SetLanguage.this)[0] + 0;
        lp.height = (Utils.getScreenDimen(SetLanguage.this)[1] * 1 / 1);
        lp.gravity = Gravity.CENTER;
        languageDialog.getWindow().setAttributes(lp);
        languageDialog.show();

        ImageView crossDialog = (ImageView) languageDialog.findViewById(R.id.cross_btn);
        TextView language_text = (TextView) languageDialog.findViewById(R.id.one_language_title);
        LinearLayout btnLayout = (LinearLayout) languageDialog.findViewById(R.id.btn_layout);
        btnLayout.setVisibility(View.GONE);
        // The close icon and the dialog buttons all route back to this activity's onClick.
        crossDialog.setOnClickListener(this);
        // With five or more selections, the dialog only shows the maximum message and keeps the
        // buttons hidden.
        if (cnt >= 5) {
            language_text.setText(getString(R.string.max_language_title));
        } else if (cnt < 5 && cnt > 0) {
            btnLayout.setVisibility(View.VISIBLE);
            TextView selectMoreBtn = (TextView) languageDialog.findViewById(R.id.select_more_btn);
            TextView continueBtn = (TextView) languageDialog.findViewById(R.id.conntinue_btn);
            selectMoreBtn.setOnClickListener(this);
            continueBtn.setOnClickListener(this);
            // Chooses singular or plural: cnt 4 gives "1 more language", cnt 3 gives "2 more
            // languages".
            if (total == 1)
                language_text.setText("You still have option to select\n" + String.valueOf(total) + " more language");
            else
                language_text.setText("You still have option to select\n" + String.valueOf(total) + " more languages");
        } else if (cnt == 0) {
            language_text.setText(getString(R.string.one_language_title));
        }
    }

    /**
     * This method reads JSON and making entry to sharedpreference
     *
     * @param json
     */
    private void getjson(JSONObject json) {
        JSONObject userInfo;
        String langs;
        try {
            // Missing or null "userInfo" or "langs" leaves the stored preference untouched; a
            // malformed reply is printed and ignored.
            if (!json.isNull("userInfo")) {
                userInfo = json.getJSONObject("userInfo");
                if (!userInfo.isNull("langs")) {
                    langs = userInfo.getString("langs");
                    SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("lang", langs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with reportActivityStart in onStart so analytics sees this screen's visible time.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        // Hides any keyboard that focus in the search box would otherwise bring up when the screen
        // returns.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        // Undoes the registration made in onCreate; the receiver must not outlive the activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * This method parsing the JSON for Country list populae into grid.
     */
    private void parseJson() {
        countryList.clear();
        try {
            // Reads the language catalog from app assets, not from the server.
            InputStream is = getBaseContext().getAssets().open("languages.json");
            String json = Utils.convertStreamToString(is);
            CountryParser parser = new CountryParser();
            // Stored selections are handed to the parser so it can mark matching entries as
            // selected.
            ArrayList<String> seleList = getLanguagesFromPref();
            countryList = parser.parseJson(json, seleList,SetLanguage.this);
            String language = SharedPreferenceWriter.getInstance(SetLanguage.this).getString("lang");
            // When no languages have been stored yet, the first catalog entry is pre-selected, so
            // the Done flow starts from one choice.
            if (language.isEmpty()){
                if (!countryList.get(0).isCountrySelected()){
                    countryList.get(0).setCountrySelected(true);
                    mcount++;
                }
            }
            // On the first call a new adapter is created and attached; later calls only refresh
            // the existing one.
            if (countryAdapter == null) {
                countryAdapter = new CountryAdapter(SetLanguage.this);
                countryAdapter.setSelectedList(countryList);
                countryGridView.setAdapter(countryAdapter);
            }else {
                countryAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method return the selected languages stored in preferences.
     *
     * @return
     */

    private ArrayList<String> getLanguagesFromPref() {
        String selectedLangsString = SharedPreferenceWriter.getInstance(getApplicationContext()).getString("lang");
        ArrayList<String> selectlang = new ArrayList<String>();
        if (!selectedLangsString.isEmpty()) {
            // StringTokenizer drops empty pieces, so "a,,b" gives [a, b], and an empty preference
            // gives an empty list.
            StringTokenizer st = new StringTokenizer(selectedLangsString, ",");
            while (st.hasMoreTokens()) {
                selectlang.add(st.nextToken());
            }
        }
        return selectlang;
    }

    @Override
    public void onErrorReceived(String error) {
        // A failed call only removes the progress bar; the selections stay as they were, so the
        // user can try again.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Handles a reply only when status is SUCCESS and requestKey is setLanguages; a "failure"
     * status shows the server's message, and any other status is ignored.
     */
    public void getServerResponse(JSONObject json) {
        try {
            if (json != null) {
                if (json.getString("status").equalsIgnoreCase("SUCCESS") && json.getString("requestKey").equalsIgnoreCase("setLanguages")) {
                    getjson(json);
                    // Callers other than Settings are sent to MakeCallActivity with the task
                    // cleared, so this screen does not stay in the back stack.
                    if (fromClass!=null&& !fromClass.equalsIgnoreCase("Settings")){
                        Intent intent = new Intent(SetLanguage.this, MakeCallActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }else if (countryAdapter.getSelectedItemsCount()==1)
                        Toast.makeText(getApplicationContext(), "Language has been updated", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getApplicationContext(), "Languages have been updated", Toast.LENGTH_SHORT).show();
                    // Runs after every success branch, including the toast branches.
                    finish();
                    // The verification screen is also closed so that Back does not return to it.
                    if (VerifyCodeScreen.getInstance()!=null)
                        VerifyCodeScreen.getInstance().finish();
                    overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);

                }else if (json.getString("status").equalsIgnoreCase("failure")){
                    String message = json.getString("message");
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccessReceived(JSONObject json, String methodName) {
        // Runs for every reply to this broadcast; methodName is not checked, so any successful
        // result is handled as the language save.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        try {
            if (json != null) {
                // A non-SUCCESS status shows the server's message in a failure dialog and leaves
                // the screen open.
                if (json.getString("status").equalsIgnoreCase("SUCCESS")) {
                    getjson(json);
                    // An onboarding caller continues to SetSentiments; from Settings, the server's
                    // message is shown and the screen simply closes.
                    if (fromClass!=null&& !fromClass.equalsIgnoreCase("Settings")){
                        Intent intent = new Intent(SetLanguage.this, SetSentiments.class);
                        startActivity(intent);
                    }else {
                        Toast.makeText(getApplicationContext(), json.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                    // Closes this screen plus any open VerifyCodeScreen and GetStartedScreen
                    // instances, so Back does not return into the onboarding steps.
                    finish();
                    if (VerifyCodeScreen.getInstance()!=null)
                        VerifyCodeScreen.getInstance().finish();
                    if (GetStartedScreen.getInstance()!=null)
                        GetStartedScreen.getInstance().finish();
                    // Logs a language-selected analytics event after each successful save.
                    IUVApplication.getInstance().callGoogleAnalytics("Lanuage Screen", "Language","Language selected");
                    overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);
                }else
                    Utils.showFailureDialog(this, json.getString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
