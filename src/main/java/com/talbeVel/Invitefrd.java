/*
 * Lists contacts the server returns for the current user and filters them by name as the user
 * types. onCreate builds the list, starts the sync request through getIuvUsersFromServer and
 * registers a WebServiceBroadcast receiver for replies. onSuccessReceived routes by method name: a
 * SYNC_CONTACTS reply is parsed, sorted by name and bound to the list, and an INVITE_FRIEND reply
 * removes the entry whose phone number is in receiverId. listOfBean holds the full list and
 * searchlist the current filter result, rebuilt from listOfBean on each text change. The "from"
 * extra decides whether the done button shows and what done does.
 */
package com.talbeVel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixreVio.adapter.InviteFriendAdapter;
import com.ixreVio.bean.InviteFriendBean;
import com.ixreVio.network.ApiUrls;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.parser.InviteFriendParser;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;
import com.sinch.android.rtc.sample.calling.MakeCallActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class Invitefrd extends Activity implements android.view.View.OnClickListener, WebServiceBroadcast.ResultListener {

    private InviteFriendAdapter adapter;
    private EditText searchEdit;
    /**
     * Reused for every filter pass: cleared at each text change, then refilled from listOfBean.
     */
    ArrayList<InviteFriendBean> searchlist=new ArrayList<InviteFriendBean>();
    /**
     * Full unfiltered list, replaced by getInvites and shrunk by removeObject.
     */
    private ArrayList<InviteFriendBean> listOfBean;
    ListView mListview;
    private WebServiceBroadcast receiver;
    /**
     * Phone number given to sendInviteToServer. When an INVITE_FRIEND success arrives,
     * removeObject drops the matching entry.
     */
    private String receiverId;
    private String from;
    /**
     * Set once the no-match toast has shown, so later keystrokes with no match don't repeat it. It
     * is reset when a name matches.
     */
    private Boolean called=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.contactlist);
            from=getIntent().getStringExtra("from");
            listOfBean = new ArrayList<InviteFriendBean>();
            mListview = (ListView) findViewById(R.id.list);
            ImageView doneImageView = (ImageView)findViewById(R.id.done_btn);
            doneImageView.setOnClickListener(this);
            // When opened from "Settings", the done button is hidden.
            if(from!=null && from.equals("Settings"))
                doneImageView.setVisibility(View.GONE);
            adapter = new InviteFriendAdapter(this);
            findViewById(R.id.back_btn).setOnClickListener(this);

            getIuvUsersFromServer();
            ((ImageButton)findViewById(R.id.clear_search_btn)).setOnClickListener(this);
            searchEdit = (EditText) findViewById(R.id.et_search_contacts);

            searchEdit.addTextChangedListener(new TextWatcher()
            {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count)
                {

                    // Each change discards the previous result. Beans in searchlist are the same
                    // objects held in listOfBean.
                    searchlist.clear();
                    mListview.setVisibility(View.VISIBLE);
                    if (s.toString().startsWith(" ") && s.length()<1) {
                        called=false;
                        adapter.setSelectedList(listOfBean);
                        adapter.notifyDataSetChanged();
                    }else{
                        mListview.setVisibility(View.VISIBLE);
                        // Case-insensitive substring match on the trimmed query. For example,
                        // typing " Ann" matches a contact named "joanna".
                        for(InviteFriendBean bean:listOfBean){
                            if(bean.getName().toLowerCase().contains(String.valueOf(s.toString().trim()).toLowerCase())){
                                searchlist.add(bean);
                                called=false;
                            }
                        }
                        // A fresh adapter is built for each non-empty result, so the adapter field
                        // now holds the filtered list instead of the one bound by getInvites.
                        if(searchlist.size()>0){
                            adapter = new InviteFriendAdapter(Invitefrd.this);
                            adapter.setSelectedList(searchlist);
                            mListview.setAdapter(adapter);
                        }else{
                            // With no match the list is hidden, and the toast appears only on the
                            // first miss in a row.
                            if(!called){
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.no_lang), Toast.LENGTH_SHORT).show();
                                called=true;
                            }
                            mListview.setVisibility(View.GONE);

                        }
                    }

                }


                @Override
                public void afterTextChanged(Editable s)
                {

                }
            });

        }catch(Exception e){
            e.printStackTrace();
        }

        receiver = new WebServiceBroadcast();
        receiver.setListeners(this);
        // Not exported: only the app's own NetworkHandlerService replies reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"));

    }

    private void getIuvUsersFromServer()
    {
        // Sends the stored userId under "map". Without a connection only a toast is shown and the
        // spinner stays hidden.
        if(Utils.isConnectingToInternet(Invitefrd.this)){
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            HashMap<String, String> map=new HashMap<String, String>();

            try{
                String userId=SharedPreferenceWriter.getInstance(getApplicationContext()).getString("userId");


                map.put("userId", userId);


                NetworkHandlerService service=new NetworkHandlerService();
                Intent intent=new Intent(getApplicationContext(), service.getClass());
                Bundle bundle=new Bundle();
                bundle.putString("methodName", ApiUrls.SYNC_CONTACTS);
                // HashMap is Serializable, so it can travel in the Bundle beside the method name.
                bundle.putSerializable("map", map);
                intent.putExtras(bundle);
                startService(intent);

            }catch(Exception e){
                e.printStackTrace();
            }

        }else{
            Toast.makeText(Invitefrd.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Case-insensitive substring test that slides findMe over each start index of searchMe and
     * stops at the first regionMatches hit. For example, findMe "ab" and searchMe "xAb": i runs 0
     * to 1 and matches at 1, so it returns true. If findMe is longer than searchMe, the loop never
     * runs and the result is false.
     */
    public boolean matchString(String findMe, String searchMe)
    {
        boolean r = false;

        int searchMeLength = searchMe.length();
        int findMeLength = findMe.length();

        for (int i = 0; i <= searchMeLength - findMeLength; i++)
        {
            if (searchMe.toLowerCase().regionMatches(i, findMe.toLowerCase(), 0, findMeLength))
            {
                r = true;
                break; // as soon as we arrived to true - let's quit
            }
        }

        return r;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made at the end of onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back_btn:
                Utils.hideSoftKeyboard(Invitefrd.this);
                finish();
                overridePendingTransition(R.anim.back_right_to_left, R.anim.back_left_to_right);
                break;
            case R.id.done_btn:
                // In the "SendInvite" flow only, done finishes the screens held by the
                // VerifyCodeScreen, GetStartedScreen and SendInvite getInstance references and
                // opens MakeCallActivity. Every path then finishes this screen.
                if("SendInvite".equalsIgnoreCase(from)){
                    if(VerifyCodeScreen.getInstance()!=null)
                        VerifyCodeScreen.getInstance().finish();
                    if(GetStartedScreen.getInstance()!=null)
                        GetStartedScreen.getInstance().finish();
                    if(SendInvite.getInstance()!=null)
                        SendInvite.getInstance().finish();
                    Intent intent = new Intent(this,
                            MakeCallActivity.class);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.clear_search_btn:
                // Setting the text fires onTextChanged, which reruns the filter against the
                // cleared query.
                searchEdit.setText("");
                break;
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
    public void onErrorReceived(String msg) {
        findViewById(R.id.progress).setVisibility(View.GONE);
        findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
        Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccessReceived(final JSONObject jsonObject, String method) {
        findViewById(R.id.progress).setVisibility(View.GONE);
        if(jsonObject!=null){
            try{
                // Replies are told apart by the method name passed with them; any other method is
                // ignored.
                if(method.equalsIgnoreCase(ApiUrls.SYNC_CONTACTS)){
                    if(jsonObject.getString("status").equalsIgnoreCase("SUCCESS"))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                getInvites(jsonObject);
                            }
                        });
                    else{
                        findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
                    }
                }else if(method.equalsIgnoreCase(ApiUrls.INVITE_FRIEND)){
                    if(jsonObject.getString("status").equalsIgnoreCase("SUCCESS")){
                        // removeObject notifies the adapter after deleting from listOfBean. A
                        // phone number with no match leaves the list unchanged.
                        if(adapter!=null)
                            removeObject(receiverId);
                        if(adapter.getCount()==0)
                            findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
                        Toast.makeText(this,jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(this,jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
                    }
                }

            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes only the first entry whose phone number equals phoneNumber ignoring case, then
     * notifies the current adapter.
     */
    public void removeObject(String phoneNumber){
        Iterator<InviteFriendBean> iterator = listOfBean.iterator();

        while (iterator.hasNext()) {
            InviteFriendBean element = iterator.next();
            if (element.getPhoneNumber().equalsIgnoreCase(phoneNumber)) {
                iterator.remove();
                adapter.notifyDataSetChanged();
                break;
            }
        }

    }

    public void sendInviteToServer(String phoneNumber){
        // Keeps the number for the INVITE_FRIEND reply handler, then launches an ACTION_SEND
        // text/plain intent for another app to handle.
        receiverId=phoneNumber;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "This is my text to send.");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    private void getInvites(JSONObject jsonObject){
        InviteFriendParser inviteFriendParser=new InviteFriendParser();
        // Parses the JSON's string form. A null or empty result shows the empty text, but the
        // binding below still runs with that list.
        final ArrayList<InviteFriendBean> list=inviteFriendParser.parseJson(jsonObject.toString());

        if(list!=null && !list.isEmpty()){

            findViewById(R.id.emptyText).setVisibility(View.GONE);
            // Sorted by name ignoring case, so "bob" comes before "Carl".
            Collections.sort(list, new Comparator<InviteFriendBean>() {
                @Override
                public int compare(InviteFriendBean s1, InviteFriendBean  s2) {
                    return s1.getName().compareToIgnoreCase(s2.getName());
                }

            });

        }else{
            findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
        }
        if(adapter!=null){
            runOnUiThread(new Runnable() {
                public void run()
                {
                    try{
                        findViewById(R.id.progress).setVisibility(View.GONE);

                        // Replacing listOfBean here means later filtering and removeObject work on
                        // the newly synced data.
                        listOfBean=list;
                        adapter.setSelectedList(list);
                        mListview.setAdapter(adapter);


                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
