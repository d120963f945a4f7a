/*
 * Parses an invites array of name-and-number objects into InviteFriendBean entries.
 */
package com.ixreVio.parser;

import android.util.Log;

import com.ixreVio.bean.InviteFriendBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendParser {


	public ArrayList<InviteFriendBean> parseJson( String response) {
    	
		// Created before parsing, so this method never returns null: an absent or empty array
		// gives an empty list.
		ArrayList<InviteFriendBean> Inviteslist = new ArrayList<InviteFriendBean>();
        try {
        	JSONObject jObj = new JSONObject(response);
        	if(jObj != null && jObj.has("invites")){
				JSONArray json = jObj.getJSONArray("invites");
				if(json!=null && json.length()>0){
					
					for (int i = 0; i < json.length(); i++) {
						InviteFriendBean  invitefriendbean =new InviteFriendBean();
						JSONObject InvitefriendObj = json.getJSONObject(i);
						String  name= InvitefriendObj.getString("name");
						String number=InvitefriendObj.getString("number");
						
						
						invitefriendbean.setName(name);
						invitefriendbean.setPhoneNumber(number);
						Inviteslist.add(invitefriendbean);
					}
					
					
				}
        	}
        }
        catch (JSONException e) {
            // A bad entry stops parsing, but the entries before it stay in the list; for example,
            // if the third entry lacks number, the first two are returned.
            Log.e("JSON Parser", "Error parsing data "+e.toString());
        }
        return Inviteslist;
      }
}
