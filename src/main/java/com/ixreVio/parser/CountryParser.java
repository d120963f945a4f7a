/*
 * Turns a country-list JSON reply into CountryBean objects and marks those that match a list of
 * previously selected entries. Each match is counted on the calling SetLanguage screen. Each
 * selected entry is a name, a space and a code, and a bean is marked only when both the name and
 * the code match, ignoring case.
 */
package com.ixreVio.parser;

import android.content.Context;
import android.util.Log;

import com.talbeVel.SetLanguage;
import com.ixreVio.bean.CountryBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryParser {

	public ArrayList<CountryBean> parseJson( String response,ArrayList<String> seleList,Context mcontext) {
    	
        try {
        	ArrayList<CountryBean> beanlist=new ArrayList<CountryBean>();
        	JSONObject jObj = new JSONObject(response);
        	// Expects countries.country to be an array of objects with -name, -code and -phoneCode
        	// keys; a missing key throws, and the whole call returns null.
        	if(jObj != null && jObj.has("countries")){
				JSONObject json = jObj.getJSONObject("countries");
				if(json!=null && json.has("country")){
					JSONArray countriesArray = json.getJSONArray("country");
					if(countriesArray!=null && countriesArray.length()>0){
						
						for (int i = 0; i < countriesArray.length(); i++) {
							
							CountryBean bean2=new CountryBean();
							JSONObject countryObj = countriesArray.getJSONObject(i); 
							String countryName = countryObj.getString("-name");
							String countryCode = countryObj.getString("-code");
							String countryPhCode = countryObj.getString("-phoneCode");
							bean2.setCountryName(countryName);
							bean2.setCountryCode(countryCode);
							bean2.setPhoneCode(countryPhCode);
							
								if(seleList!=null)
								{
								
									for(String countlist: seleList)//match the selected language list against the countries list to select them
									{
										// For example, "United States US" splits into "United
										// States" and "US"; an entry with no space yields one
										// element, which is used as both name and code.
										String[] seledCountry=countlist.split(" (?=\\S*$)");// split at the last space: a name may have spaces, a code has none
										String selCountryname=seledCountry[0];
										String selCountrycode=seledCountry[seledCountry.length-1];
										if(bean2.getCountryCode().equalsIgnoreCase(selCountrycode)&&bean2.getCountryName().equalsIgnoreCase(selCountryname))
										{
											bean2.setCountrySelected(true);
											((SetLanguage)mcontext).mcount++;
											// Stopping at the first match means each country adds
											// at most one to the count.
											break;
										}
									}
								}
							
							beanlist.add(bean2);
						}
					
						return beanlist;
					}
				}
        	}
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data "+e.toString());
        }
        // null comes back for malformed JSON, missing keys or an empty array, so callers must
        // check for it.
        return null;
      }
}
