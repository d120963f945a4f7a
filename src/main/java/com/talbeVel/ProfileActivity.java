/*
 * Shows a profile form (name, age, gender), fills it from the server when it opens and sends the
 * edited values back. GetUserProfileAsync runs from onCreate to prefill the fields. The done
 * button runs isValidData, then a connection check, then SaveUserProfileAsync. Both tasks send the
 * user id taken from the intent as part of a multipart form. After a successful save the screen
 * either closes or, when it was opened from Signup, hands the stored sign-up JSON to
 * doActionAfterProfile, which saves session values to shared preferences and picks the next
 * screen.
 */
package com.talbeVel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.ixreVio.network.ApiUrls;
import com.ixreVio.network.NetworkConnect;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class ProfileActivity extends Activity{
	EditText mNameEdit, mAgeEdit;
	RadioButton mMaleRadioButton, mFemaleButton;
	ImageView mDoneBtn,mBackButton;
	/**
	 * Intent extras read once in onCreate: signUpJson is the sign-up reply used after saving,
	 * totalno is the phone number stored without spaces, fromClass is the simple class name of the
	 * opener, and userId is the value sent as mobileNo.
	 */
	private String signUpJson, totalno, fromClass, userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		signUpJson=getIntent().getStringExtra("signup_json");
		totalno=getIntent().getStringExtra("total_no");
		fromClass=getIntent().getStringExtra("from_class");
		userId=getIntent().getStringExtra("user_id");
		
		mNameEdit=(EditText) findViewById(R.id.name_edit);
		mAgeEdit=(EditText) findViewById(R.id.age_edit);
		mMaleRadioButton=(RadioButton) findViewById(R.id.male_radio);
		mFemaleButton=(RadioButton) findViewById(R.id.female_radio);
		mDoneBtn=(ImageView) findViewById(R.id.done_btn);
		mBackButton=(ImageView) findViewById(R.id.back_btn);
		
		// The back button starts hidden and is shown at the end of onCreate only when the opener
		// is not Signup, so the sign-up flow cannot skip the profile step.
		mBackButton.setVisibility(View.GONE);
		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
		
		mDoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// isValidData has already shown its own toast for invalid input, so nothing more
				// happens here; valid input is saved only when a connection is present.
				if (isValidData()) {
					if (!Utils.isConnectingToInternet(ProfileActivity.this)) {
						Toast.makeText(ProfileActivity.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
					} else {
						new SaveUserProfileAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} 
			}
		});
		
		// The prefill request starts as soon as the screen opens; without a connection the fields
		// simply stay empty.
		if (!Utils.isConnectingToInternet(ProfileActivity.this)) {
			Toast.makeText(ProfileActivity.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
		} else {
			new GetUserProfileAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		if(!fromClass.equals(Signup.class.getSimpleName()))
			mBackButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Checks the fields in order and reports only the first problem: for example, an empty name
	 * with an empty age shows just the name toast. Returns true only when name and age are
	 * non-empty and one gender button is checked.
	 */
	private boolean isValidData() {
		boolean isValid = false;

        if (mNameEdit.getText().toString().isEmpty())
            Toast.makeText(this,"Please enter name.", Toast.LENGTH_LONG).show();
        else if(mAgeEdit.getText().toString().isEmpty())
        	Toast.makeText(this,"Please enter age.", Toast.LENGTH_LONG).show();
        else if(!mMaleRadioButton.isChecked() && !mFemaleButton.isChecked())
        	Toast.makeText(this,"Please select gender.", Toast.LENGTH_LONG).show();
        else
        	isValid = true;

        return isValid;
	}
	
	/**
	 * Used both by the back button and after a save from a non-Signup opener, so both close with
	 * the same reverse slide animation.
	 */
	private void closeActivity() {
		ProfileActivity.this.finish();
		overridePendingTransition(R.anim.back_right_to_left,R.anim.back_left_to_right);
	}
	
	/*
	 * SaveUserProfileAsync --- Save User Details
	 * */
	private class SaveUserProfileAsync extends AsyncTask<Void, Void,String> {
        
        private ProgressDialog progressDialog;
        private MultipartEntity reqEntity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();      
            // The form is built here on the UI thread so doInBackground never reads the views. A
            // StringBody failure is only logged, and the request still goes out with just the
            // parts added before it.
            progressDialog = new ProgressDialog(ProfileActivity.this);
            reqEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            try {
            	reqEntity.addPart("mobileNo",new StringBody(userId));
            	reqEntity.addPart("display_name",new StringBody(mNameEdit.getText().toString()));
            	reqEntity.addPart("age",new StringBody(mAgeEdit.getText().toString()));
            	
            	// isValidData guarantees that one button is checked, so anything other than male
            	// is sent as F.
            	if(mMaleRadioButton.isChecked())
            		reqEntity.addPart("gender",new StringBody("M"));
            	else
            		reqEntity.addPart("gender",new StringBody("F"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The user cannot dismiss this dialog, so the form stays blocked until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            // The server base comes from the iuv.server system property, falling back to the
            // built-in address, and the API path is appended to it.
            String serverUrl = System.getProperty("iuv.server", "http://203.0.113.10") + "/iuv/index.php/" + ApiUrls.SAVE_USER_DETAILS_FOR_CALL;

            String responseData = NetworkConnect.getInstance().getHttpRequest2(serverUrl, reqEntity).toString();

            return responseData;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
			// Not saved: the server's message, or the connection's error text, and the screen stays.
			try {
				JSONObject resultObj = new JSONObject(result);
				if (!resultObj.getString("status").equalsIgnoreCase("SUCCESS")) {
					Toast.makeText(ProfileActivity.this, resultObj.optString("message"), Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception e) {
				Toast.makeText(ProfileActivity.this, result, Toast.LENGTH_LONG).show();
				return;
			}

			// On success, a Signup opener continues into the sign-up routing using the JSON passed
			// in the intent, not this save reply; any other opener just closes the screen.
			if (fromClass.equals(Signup.class.getSimpleName())) {
				try {
					doActionAfterProfile(new JSONObject(signUpJson));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				closeActivity();
			}
        }
    }
	
	/**
	 * Reads userInfo from the sign-up JSON and writes language, client name, credits, user id,
	 * token and phone number to shared preferences, then opens one screen and finishes this one. A
	 * missing required key such as token or id, or a non-numeric totalCredits, throws. The outer
	 * catch only logs it, so the later writes are skipped and the user stays on this screen.
	 */
	private void doActionAfterProfile(JSONObject jsonObject) {
		try {
			// When userInfo is present but is not an object, nothing is written and no screen
			// opens.
			if (jsonObject.get("userInfo") instanceof JSONObject) {
				JSONObject userInfoObj = jsonObject.getJSONObject("userInfo");
				if (userInfoObj.has("langs")) {
					String langs = userInfoObj.getString("langs");
					SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("lang", langs);
				}
				if(userInfoObj.has("clientName"))
					SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("client_name", userInfoObj.getString("clientName"));
				SharedPreferenceWriter.getInstance(getApplicationContext()).writeIntValue("credits", Integer.parseInt(userInfoObj.getString("totalCredits")));
				SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("userId", userInfoObj.getString("id"));
				SharedPreferenceWriter.getInstance(this).writeStringValue("token", userInfoObj.getString("token"));
				// Spaces are stripped from the number, so "98 76" is stored as "9876".
				SharedPreferenceWriter.getInstance(this).writeStringValue("phoneNo", totalno.replace(" ", ""));
				SharedPreferenceWriter.getInstance(this).writeStringValue("lang", userInfoObj.getString("langs"));
				
				// Routing order: an unverified account goes to code verification with its token.
				// Failing that, an empty language list goes to language selection, and otherwise
				// the next screen is SetSentiments.
				if (userInfoObj.getString("verified").equalsIgnoreCase("no")) {
					Intent verifyIntent = new Intent(ProfileActivity.this,VerifyCodeScreen.class);
					verifyIntent.putExtra("token", userInfoObj.getString("token"));
					startActivity(verifyIntent);
					ProfileActivity.this.finish();
					overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);
				} else if (userInfoObj.getString("langs").isEmpty()) {
					Intent mIntent = new Intent(ProfileActivity.this, SetLanguage.class);
					mIntent.putExtra("from", "Signup");
					startActivity(mIntent);
					ProfileActivity.this.finish();
				} else {
					Intent mIntent = new Intent(ProfileActivity.this,SetSentiments.class);
					startActivity(mIntent);
					ProfileActivity.this.finish();
					overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * GetUserProfileAsync --- Get User Profile
	 * */
	private class GetUserProfileAsync extends AsyncTask<Void, Void,String> {
        
        private ProgressDialog progressDialog;
        private MultipartEntity reqEntity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();      
            progressDialog = new ProgressDialog(ProfileActivity.this);
            reqEntity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            try {
            	reqEntity.addPart("mobileNo",new StringBody(userId));
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            String serverUrl = System.getProperty("iuv.server", "http://203.0.113.10") + "/iuv/index.php/" + ApiUrls.GET_USER_DETAILS_FOR_CALL;

            String responseData = NetworkConnect.getInstance().getHttpRequest2(serverUrl, reqEntity).toString();

            return responseData;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            try {
				// A reply without a userInfo object throws here, before any field is set, so the
				// form stays empty.
				JSONObject resultObj=new JSONObject(result);
				JSONObject userObj=resultObj.getJSONObject("userInfo");
				String name=userObj.optString("display_name");
				mNameEdit.setText(name);
				// Both spellings of null are blanked so the age field never shows them as text.
				String age=userObj.optString("age","");
				if(age.equalsIgnoreCase("nul") || age.equalsIgnoreCase("null") )
						age="";
				mAgeEdit.setText(age);
				// Only M or F, in any case, checks a button; any other value leaves both
				// unchecked, so the user must pick one before saving.
				String gender=userObj.optString("gender","");
				if(gender.equalsIgnoreCase("M"))
					mMaleRadioButton.setChecked(true);
				else if(gender.equalsIgnoreCase("F"))
					mFemaleButton.setChecked(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
}
