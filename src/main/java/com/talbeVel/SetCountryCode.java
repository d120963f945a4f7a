/*
 * Shows a searchable grid of countries read from the bundled countries.json asset and returns the
 * user's choice to the calling activity. parseJson fills countryList through CountryParser and
 * binds it to a PhoneCodeAdapter. Each edit of the search field rebuilds countarySearchList from
 * countryList and binds a fresh adapter to it. setPhoneCode is the exit point: it puts the phone
 * code, country name and country code into the result intent and finishes.
 */
package com.talbeVel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixreVio.adapter.PhoneCodeAdapter;
import com.ixreVio.bean.CountryBean;
import com.ixreVio.parser.CountryParser;
import com.ixreVio.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;

public class SetCountryCode extends Activity implements View.OnClickListener {

	private ImageView backBtn;
	private ImageButton clearSearchBtn;
	private GridView countryGridView;
    public int count = 0;
	private  EditText searchEdit;
	/**
	 * Filtered copy of countryList, cleared and refilled on every search edit; countryList itself
	 * is replaced only by parseJson.
	 */
	private ArrayList<CountryBean> countarySearchList = new ArrayList<CountryBean>();
	private ArrayList<CountryBean> countryList = new ArrayList<CountryBean>();
	private PhoneCodeAdapter adapter;
	private InputMethodManager inputMethodManager;
	/**
	 * Limits the no-match toast to once per run of failing queries; any match resets it.
	 */
	private Boolean called = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_country_code);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		init();
		parseJson();
	}
	private void init(){
		countryGridView = (GridView) findViewById(R.id.list_countary_code);
		countryGridView.setVisibility(View.VISIBLE);
		backBtn = (ImageView) findViewById(R.id.back_btn);
		clearSearchBtn = (ImageButton) findViewById(R.id.clear_search_btn);
		backBtn.setOnClickListener(this);
		clearSearchBtn.setOnClickListener(this);
		searchEdit = (EditText) findViewById(R.id.et_search_country_code);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				countarySearchList.clear();
				countryGridView.setVisibility(View.VISIBLE);
				if(s.toString().startsWith(" ") && s.length()<1){
					called = false;
					adapter.setSelectedList(countryList);
					adapter.notifyDataSetChanged();
				}else{
					for(CountryBean bean : countryList){
						// Case-insensitive substring match on the trimmed query, so " fr " matches
						// any name containing "fr". An empty query matches every country, which is
						// how the clear button brings back the full list.
						if(bean.getCountryName().toLowerCase().contains(String.valueOf(s.toString().trim()).toLowerCase())){
							countarySearchList.add(bean);
							called = false;
						}
					}
					if(countarySearchList.size()>0){
						countryGridView.setVisibility(View.VISIBLE);
						// A new adapter is bound on each matching edit rather than updating the
						// existing one.
						adapter = new PhoneCodeAdapter(SetCountryCode.this);
						adapter.setSelectedList(countarySearchList);
						countryGridView.setAdapter(adapter);
					}else{
						if(!called){
							Toast.makeText(getApplicationContext(),getString(R.string.no_lang), Toast.LENGTH_SHORT).show();
							called = true;
						}
						// With no match the grid is hidden entirely.
						countryGridView.setVisibility(View.GONE);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				// Focuses the field and asks for the soft keyboard as soon as an edit starts.
				searchEdit.requestFocus();
				inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});	
	}
	private void parseJson(){
		countryList.clear();
		try{
			InputStream is = getBaseContext().getAssets().open("countries.json");
			String json = Utils.convertStreamToString(is);
			// The parser returns a new list, so the adapter is bound to that list and not to the
			// one cleared above.
			countryList = new CountryParser().parseJson(json, null, this);
			// parseJson runs only from onCreate, where adapter is still null, so the first branch
			// sets up the grid.
			if(adapter==null){
				adapter = new PhoneCodeAdapter(SetCountryCode.this);
				adapter.setSelectedList(countryList);
				countryGridView.setAdapter(adapter);
			}else{
				adapter.notifyDataSetChanged();
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			finish();
			overridePendingTransition(R.anim.back_right_to_left, R.anim.back_left_to_right);
			break;
			
		case R.id.clear_search_btn:
			searchEdit.setText("");
			break;
		default:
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
	protected void onResume() {
		InputMethodManager imm = (InputMethodManager)getSystemService(
			    Context.INPUT_METHOD_SERVICE);
		// Keeps the keyboard hidden each time the screen returns to the foreground.
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		InputMethodManager imm = (InputMethodManager)getSystemService(
			    Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		super.onDestroy();
	}
	
	/**
	 * Hands the chosen values back with RESULT_OK to the activity that started this one for a
	 * result, then closes the screen.
	 */
	public void setPhoneCode(String code,String selectedCountryName,String selectedCountryCode){
		Intent intent = new Intent();
        intent.putExtra("phonecode", code);
        intent.putExtra("selectedCountryName", selectedCountryName);
        intent.putExtra("selectedCountryCode", selectedCountryCode);
        setResult(RESULT_OK, intent);
        finish();
	}
}
