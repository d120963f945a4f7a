/*
 * Parses an FAQ reply holding a Faq array of question-and-answer objects into a list of FAQBean.
 */
package com.ixreVio.parser;

import android.util.Log;

import com.ixreVio.bean.FAQBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqParser {

	public ArrayList<FAQBean> parseJson( String response) {
    	
        try {
        	JSONObject jObj = new JSONObject(response);
        	if(jObj != null && jObj.has("Faq")){
				JSONArray json = jObj.getJSONArray("Faq");
				// Every entry must have both question and answer; one missing key throws and
				// discards the whole list.
				if(json!=null && json.length()>0){
					ArrayList<FAQBean> faqlist=new ArrayList<FAQBean>();
					for (int i = 0; i < json.length(); i++) {
						FAQBean faqbean=new FAQBean();
						JSONObject faqObj = json.getJSONObject(i);
						String question=faqObj.getString("question");
						String answer=faqObj.getString("answer");
						
						
						faqbean.setQuestion(question);
						faqbean.setAnswer(answer);
						faqlist.add(faqbean);
						}
						return faqlist;
					}
				}
        }
        catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data "+e.toString());
        }
        // null, not an empty list, is returned when the array is missing or empty or when parsing
        // fails.
        return null;
      }
}
