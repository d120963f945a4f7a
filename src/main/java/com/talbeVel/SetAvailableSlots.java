/*
 * Lets the user choose a daily time slot: a start time on a TimePicker plus a length of 4 to 23
 * hours and 0, 15, 30 or 45 extra minutes. It then sends the start and end to the "user-slots" web
 * service as UTC "HH:mm" strings. Every change to the picker or the steppers runs setFromTime,
 * then calculateToTime, then showToTime, then changeLocalTimeToUTCTimeForWebService, which
 * refreshes the range label and the two UTC fields that Done sends. Requests go out through
 * NetworkHandlerService. Replies return through the registered broadcast receiver, where
 * responseType picks between filling the screen from a saved slot and moving on after a save.
 */
package com.talbeVel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Acts both as the click handler for every button and as the result listener for web-service
 * replies, so all UI and network callbacks land on this one instance.
 */
public class SetAvailableSlots extends Activity implements View.OnClickListener, WebServiceBroadcast.ResultListener{

	private TimePicker mTimePickerFrom;
	private TextView mFromTimeValue, mTimeSelectedValue;
	private ImageView doneBtn, backBtn;
	private Calendar calendar;
	/**
	 * Holds the AM/PM marker from the latest showFromTime or showToTime call; both methods
	 * overwrite it before reading it.
	 */
	private String format = "";
	private String fromClass;
	private WebServiceBroadcast receiver;
	/**
	 * Latest start and end as UTC "HH:mm" strings, rebuilt on every time change and sent as
	 * from_time and to_time.
	 */
	private String mUTCFromTimeDate = "", mUTCToTimeDate = "";
	/**
	 * Slot length: whole hours (4 to 23 through the buttons) and a quarter-hour step index from 0
	 * to 3, not a minute count.
	 */
	private int mToHourQuantityVal =4, mToMinuteQuantityVal = 0;
	private TextView mHourValueTextView, mMinuteValueTextView;
	/**
	 * Used only by GetUTCDateToLocalTimeString, so its parse and format patterns line up.
	 */
	final String DATEFORMAT = "hh:mm aa";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timeslot);
		
		
		// The receiver is registered before init and before any request starts, so no reply can
		// arrive unheard.
		receiver = new WebServiceBroadcast();
		receiver.setListeners(this);
		// Web-service results come back through this receiver into onSuccessReceived and
		// onErrorReceived. It stays registered until onDestroy, and is not exported, so only the
		// app's own broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"));

		init();

		// A missing "from" extra becomes "", which handleSetTimeSlot treats like any caller other
		// than "Settings".
		if (getIntent().getExtras() != null)
			fromClass = getIntent().getExtras().getString("from");
		
		if (fromClass == null){
			fromClass = "";
		}

		// A non-empty "settimeslot" flag (written as "1" after a save) means a slot exists on the
		// server, so it is fetched to fill the screen.
		String timeslot = SharedPreferenceWriter.getInstance(this).getString("settimeslot");

		if(!timeslot.isEmpty()){
			hitGetTimeSlotService();
		}
	}

	private void init(){
		doneBtn = (ImageView)findViewById(R.id.done_btn);
		backBtn = (ImageView)findViewById(R.id.back_btn);
		
		doneBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);

		mTimePickerFrom = (TimePicker) findViewById(R.id.timePickerfrom);
		mFromTimeValue = (TextView) findViewById(R.id.textView_from_value);
		mTimeSelectedValue = (TextView) findViewById(R.id.textView_timeslotselected_val);
		mTimeSelectedValue.setText("");

		TextView hourMinusTextView = (TextView) findViewById(R.id.text_hour_quantity_minus);
		mHourValueTextView = (TextView) findViewById(R.id.text_hour_quantity_value);
		TextView hourPlusTextView = (TextView) findViewById(R.id.text_hour_quantity_plus);

		TextView minuteMinusTextView = (TextView) findViewById(R.id.text_minute_quantity_minus);
		mMinuteValueTextView = (TextView) findViewById(R.id.text_minute_quantity_value);
		TextView minutePlusTextView = (TextView) findViewById(R.id.text_minute_quantity_plus);
		// Runs after mMinuteValueTextView is found; it shows "0" for the starting index 0.
		setMinuteTimeFormat();

		hourMinusTextView.setOnClickListener(this);
		hourPlusTextView.setOnClickListener(this);
		minuteMinusTextView.setOnClickListener(this);
		minutePlusTextView.setOnClickListener(this);

		// Only the hour buttons carry the hour label as a tag; the minute handlers use the
		// mMinuteValueTextView field instead.
		hourMinusTextView.setTag(R.id.TAG_SECOND_ID, mHourValueTextView);
		hourPlusTextView.setTag(R.id.TAG_SECOND_ID, mHourValueTextView);

		// Computed once at start so the range label and UTC fields are filled even if the user
		// presses Done without changing anything.
		setFromTime(mTimePickerFrom);

		//Handling From Picker Time Listener.
		mTimePickerFrom.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				setFromTime(view);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.text_hour_quantity_minus: 
			manageHourMinusButtonClick(v);
			break;
		case R.id.text_hour_quantity_plus:
			manageHourPlusButtonClick(v);
			break;
		case R.id.text_minute_quantity_minus: 
			manageMinuteMinusButtonClick(v);
			break;
		case R.id.text_minute_quantity_plus:
			manageMinutePlusButtonClick(v);
			break;
			
		case R.id.back_btn:
			finish();
			overridePendingTransition(R.anim.back_right_to_left, R.anim.back_left_to_right);
			break;
			
		// Sends the UTC strings as they were left by the last time change.
		case R.id.done_btn:
			hitSetTimeSlotService();
			break;
			
		default: break;
		}
	}
	
	private void manageHourMinusButtonClick(View minusTextView){
		TextView qunatityTextView = (TextView)minusTextView.getTag(R.id.TAG_SECOND_ID);
		// Stops at 4, so the slot is never shorter than four hours through the buttons; at the
		// limit the label and times are still refreshed.
		if (mToHourQuantityVal > 4) {
			mToHourQuantityVal -=1;
		}
		qunatityTextView.setText(""+mToHourQuantityVal);
		setFromTime(mTimePickerFrom);
	}
	
	private void manageHourPlusButtonClick(View plusTextView){
		TextView qunatityTextView = (TextView)plusTextView.getTag(R.id.TAG_SECOND_ID);
		// Stops at 23 hours.
		if (mToHourQuantityVal < 23) {
			mToHourQuantityVal +=1;
		}
		
		qunatityTextView.setText(""+mToHourQuantityVal);
		setFromTime(mTimePickerFrom);
	}
	
	private void manageMinuteMinusButtonClick(View minusTextView){
		// Keeps the quarter index at 0 or above.
		if (mToMinuteQuantityVal > 0) {
			mToMinuteQuantityVal -=1;
		}
		setMinuteTimeFormat();
		setFromTime(mTimePickerFrom);
	}
	
	private void manageMinutePlusButtonClick(View plusTextView){
		// Index 3 maps to 45 minutes, the largest step.
		if (mToMinuteQuantityVal < 3) {
			mToMinuteQuantityVal +=1;
		}
		
		setMinuteTimeFormat();
		setFromTime(mTimePickerFrom);
	}
	
	/**
	 * Maps the quarter index to its label: 0→"0", 1→"15", 2→"30", 3→"45". Any other index leaves
	 * "0".
	 */
	private void setMinuteTimeFormat(){
		mMinuteValueTextView.setText("0");
		
		if(mToMinuteQuantityVal == 1){
			mMinuteValueTextView.setText("15");
		}else if(mToMinuteQuantityVal == 2){
			mMinuteValueTextView.setText("30");
		}else if(mToMinuteQuantityVal == 3){
			mMinuteValueTextView.setText("45");
		}
	}	

	/**
	 * Fetches the saved slot by sending only the phone number. Offline, it only shows a toast and
	 * starts no request.
	 */
	private void hitGetTimeSlotService() {
		if (!Utils.isConnectingToInternet(SetAvailableSlots.this)) {
			Toast.makeText(SetAvailableSlots.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
		} else {
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			HashMap<String, String> map = new HashMap<String, String>();

			try {

				String phoneNo = SharedPreferenceWriter.getInstance(getApplicationContext()).getString("phoneNo");
				map.put("phone", phoneNo);

				NetworkHandlerService service = new NetworkHandlerService();
				Intent intentService = new Intent(getApplicationContext(), service.getClass());
				Bundle b = new Bundle();
				// Get and set both use method name "user-slots"; onSuccessReceived tells them
				// apart by the reply's responseType.
				b.putString("methodName", "user-slots");
				b.putSerializable("map", map);
				intentService.putExtras(b);
				startService(intentService);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void hitSetTimeSlotService() {
		if (!Utils.isConnectingToInternet(SetAvailableSlots.this)) {
			Toast.makeText(SetAvailableSlots.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
		} else {
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			HashMap<String, String> map = new HashMap<String, String>();

			try {

				String phoneNo = SharedPreferenceWriter.getInstance(getApplicationContext()).getString("phoneNo");
				map.put("phone", phoneNo);
				
				map.put("from_time", mUTCFromTimeDate);
				map.put("to_time", mUTCToTimeDate);
				map.put("hour", ""+mToHourQuantityVal);
				// Sends the quarter index (0–3), not minutes; handleFutureHorsAndMinutesForToTime
				// reads it back the same way.
				map.put("minutes", ""+mToMinuteQuantityVal);
				
				Log.e(" Set Time value***** : ", (mUTCFromTimeDate + ", "+mUTCToTimeDate + ", " + mToHourQuantityVal + ", " + mToMinuteQuantityVal));
				
				NetworkHandlerService service = new NetworkHandlerService();
				Intent intentService = new Intent(getApplicationContext(), service.getClass());
				Bundle b = new Bundle();
				b.putString("methodName", "user-slots");
				b.putSerializable("map", map);
				intentService.putExtras(b);
				startService(intentService);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onErrorReceived(String error) {
		// Only hides the spinner; the user gets no message.
		findViewById(R.id.progressBar).setVisibility(View.GONE);		
	}

	@Override
	public void onSuccessReceived(JSONObject json, String methodName) {
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		if (json != null) {
			try {
				// Any status other than SUCCESS (case ignored) shows the server's message in a
				// failure dialog. A JSON error is caught and printed.
				if (json.getString("status").equalsIgnoreCase("SUCCESS")) {

					if(methodName.equalsIgnoreCase("user-slots")){
						
						// Only "get" fills the screen; any other responseType is handled as the
						// reply to a save.
						if (json.getString("responseType").equalsIgnoreCase("get")) {
							handleGetTimeSlot(json);
						}else{
							handleSetTimeSlot(json);
						}
					}

				} else {
					Utils.showFailureDialog(SetAvailableSlots.this,
							json.getString("message"));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Turns a local "hh:mm a" string such as "10:00 AM" into 24-hour values for the label and the
	 * picker.
	 */
	private void getPickerTime(String date_from){
		try {
			SimpleDateFormat df1 = new SimpleDateFormat("hh:mm a");
			Date dt = df1.parse(date_from);
			Calendar c = Calendar.getInstance();
			c.setTime(dt);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int min = c.get(Calendar.MINUTE);

			showFromTime(hour, min);
			// Setting the picker can fire its time-changed listener, which recomputes the end time
			// with the step values current at that moment.
			mTimePickerFrom.setCurrentHour(hour);
			mTimePickerFrom.setCurrentMinute(min);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Adds the saved length to the saved local start and shows the end. Only hour and minute are
	 * read, so rolling past midnight is harmless: 9:00 PM plus 4h 30m gives 1:30 AM.
	 */
	private void getTOTime(String date_from, int hr, int mn){
		try {
			SimpleDateFormat df1 = new SimpleDateFormat("hh:mm a");
			Date dt = df1.parse(date_from);
			Calendar c = Calendar.getInstance();
			c.setTime(dt);
			c.add(Calendar.HOUR_OF_DAY, hr);
			c.add(Calendar.MINUTE, mn);

			DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			System.out.println("222  " + dateFormat.format(c.getTime()));

			DateFormat dateFormat1 = new SimpleDateFormat("hh:mm a");
			System.out.println("333  " + dateFormat1.format(c.getTime()));

			int hour = c.get(Calendar.HOUR_OF_DAY);
			int min = c.get(Calendar.MINUTE);

			showToTime(hour, min);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Fills the screen from a "get" reply. userInfo can be an object holding the slot or the
	 * string "false" when no slot exists.
	 */
	private void handleGetTimeSlot(JSONObject json){
		try{
			// Resets to the defaults first, so fields missing from the reply keep 4 hours and 0
			// minutes.
			mToHourQuantityVal = 4;
			mToMinuteQuantityVal = 0;

			if (json.isNull("userInfo")) {
			}else {
				
				JSONObject user = json.optJSONObject("userInfo");

				if (user != null) {
					// Stays "12:00" when the reply has no slot_start_time.
					String localTime = "12:00";

					if (user.isNull("slot_start_time")) {
					}else {
						String start_time = user.getString("slot_start_time");
						localTime = GetUTCDateToLocalTimeString(start_time);
						mFromTimeValue.setText(localTime);
						getPickerTime(localTime);
					}

					if (user.isNull("slot_end_time")) {
					}else {
						String end_time = user.getString("slot_end_time");
						GetUTCDateToLocalTimeString(end_time);
					}
					
					handleFutureHorsAndMinutesForToTime(user,localTime);
				}else if(json.getString("userInfo").equalsIgnoreCase("false")){
					calendar = Calendar.getInstance();
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int min = calendar.get(Calendar.MINUTE);

					showFromTime(hour, min);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Applies the saved hours and quarter index, then recomputes the end from the saved start. An
	 * empty string keeps the default.
	 */
	private void handleFutureHorsAndMinutesForToTime(JSONObject user, String localTime){
		
		try{
			int mn;
			if(user.isNull("hours")){	
			}else{
				
				String hours = user.getString("hours");

				if(hours.equals(""))
				{
					mToHourQuantityVal = 4; //Default hour
				}
				else{
					try{
						// A non-numeric value leaves the default of 4 that handleGetTimeSlot just
						// set.
						mToHourQuantityVal = Integer.parseInt(hours);
					}catch(Exception e){
						e.printStackTrace();
					}
					// The hour label is refreshed only when a value was given.
					mHourValueTextView.setText(""+mToHourQuantityVal);
				}
			}

			if(user.isNull("minutes")){

			}else{
				String minutes = user.getString("minutes");

				if(minutes.equals(""))
				{
					mToMinuteQuantityVal = 0; // default min
				}else{
					try{
						mToMinuteQuantityVal = Integer.parseInt(minutes);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				// Run whenever minutes is present, so the label matches the index even for the
				// empty-string default.
				setMinuteTimeFormat();
			}
			
			mn = findMinuteForToTime();
			getTOTime(localTime,mToHourQuantityVal, mn);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same index-to-minutes mapping as setMinuteTimeFormat, but as a number; out-of-range indexes
	 * give 0.
	 */
	private int findMinuteForToTime(){
		int mn = 0;
		if(mToMinuteQuantityVal ==  1){
			mn = 15;
		}else if(mToMinuteQuantityVal ==  2){
			mn = 30; 
		}else if(mToMinuteQuantityVal ==  3){
			mn = 45;
		}
		
		return mn;
	}

	/**
	 * showFromTime must run before calculateToTime, because the UTC step reads the start back from
	 * mFromTimeValue.
	 */
	public void setFromTime(View view) {
		int hour = mTimePickerFrom.getCurrentHour();
		int min = mTimePickerFrom.getCurrentMinute();
		showFromTime(hour, min);
		calculateToTime(hour, min);
	}

	/**
	 * Adds the slot length to today's date at the given time. Example: 22:15 with 4 hours and
	 * index 2 (30 min) gives 02:45 the next day, shown as "2:45 AM".
	 */
	public void calculateToTime(int hour, int min){

		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, min);

		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		System.out.println("111  "+ dateFormat.format(c.getTime()));

		c.add(Calendar.HOUR_OF_DAY, mToHourQuantityVal);
		int mn = findMinuteForToTime();
		c.add(Calendar.MINUTE, mn);

		DateFormat dateFormat1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		System.out.println("222  "+ dateFormat1.format(c.getTime()));

		showToTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	/**
	 * Converts 24-hour values to 12-hour text: 0→12 AM, 12→12 PM, 13–23 subtract 12 and use PM.
	 * Minutes are not zero-padded, so (15, 7) shows "3:7 PM".
	 */
	public void showFromTime(int hour, int min) {
		if (hour == 0) {
			hour += 12;
			format = "AM";
		} else if (hour == 12) {
			format = "PM";
		} else if (hour > 12) {
			hour -= 12;
			format = "PM";
		} else {
			format = "AM";
		}
		mFromTimeValue.setText(new StringBuilder().append(hour).append(":")
				.append(min).append(" ").append(format));
	}

	/**
	 * Uses the same 12-hour conversion as showFromTime, but passes the text on for UTC conversion
	 * instead of showing it directly.
	 */
	public void showToTime(int hour, int min){

		if (hour == 0) {
			hour += 12;
			format = "AM";
		} else if (hour == 12) {
			format = "PM";
		} else if (hour > 12) {
			hour -= 12;
			format = "PM";
		} else {
			format = "AM";
		}
		changeLocalTimeToUTCTimeForWebService((hour + ":" + min + " " + format));
	}

	/**
	 * Parses both local times on today's date, shows "start - end", and stores both as UTC. Any
	 * parse failure leaves the earlier UTC values in place.
	 */
	private void changeLocalTimeToUTCTimeForWebService(String toTime){
		Date fromTimeDate,toTimeDate;
		// The start comes from the label text, so it is only correct once showFromTime has run for
		// the current picker time.
		String fromTime = mFromTimeValue.getText().toString();

		try {
			// Both times are placed on today's date in the default zone, so today's offset applies.
			String today = new SimpleDateFormat("yyyy-MM-dd ").format(new Date());
			SimpleDateFormat formatfromTime = new SimpleDateFormat("yyyy-MM-dd hh:mm aa");
			fromTimeDate = formatfromTime.parse(today + fromTime);  //form this local time (12AM/12PM) need to convert in UTC time
			SimpleDateFormat formatToTime = new SimpleDateFormat("yyyy-MM-dd hh:mm aa");
			toTimeDate = formatToTime.parse(today + toTime); //form this local time (12AM/12PM) need to convert in UTC time
			mTimeSelectedValue.setText((mFromTimeValue.getText() + " - "+ toTime));
			mUTCFromTimeDate = GetUTCdatetimeAsString(fromTimeDate);
			mUTCToTimeDate = GetUTCdatetimeAsString(toTimeDate);
			Log.v("UTCFromTimeDate, UTCToTimeDate", (" "+mUTCFromTimeDate + ", "+mUTCToTimeDate));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * This method will return UTC datetime in string format.
	 * It will convert Local datetime to UTC datetime according to timezone.
	 */
	public String GetUTCdatetimeAsString(Date fromTimeDate) {
		// The offset applied is the one the default zone has on that date (today). With UTC+5:30,
		// 10:00 AM becomes "04:30".
		final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String utcTime = sdf.format(fromTimeDate);
		return utcTime;
	}
	
	/**
	 * It will convert UTC Date to Local Time.
	 */
	public String GetUTCDateToLocalTimeString(String dateStr){
		// Returns "" if the input does not parse as "HH:mm".
		String localTime = "";
		try { 

			SimpleDateFormat df1 = new SimpleDateFormat("HH:mm");
			// df1 and df2 use the same zone, so this step only rewrites "04:30" as "04:30 AM".
			Date dt = df1.parse(dateStr);
			SimpleDateFormat df2 = new SimpleDateFormat("hh:mm a");
			String time = df2.format(dt);

			// Taken on today's date, so today's offset applies, as when it was sent.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd " + DATEFORMAT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The first 11 characters are today's UTC date plus a space ("yyyy-MM-dd "), so the
			// time is read as UTC on today's date.
			Date date = df.parse(df.format(new Date()).substring(0, 11) + time);

			df.setTimeZone(TimeZone.getDefault());
			// Formatting in the default zone and dropping the date gives the local "hh:mm aa";
			// with UTC+5:30, "04:30" comes back as "10:00 AM".
			localTime = df.format(date).substring(11);
		}

		catch (Exception e) { 
			e.printStackTrace();
		}

		return localTime;
	}

	/**
	 * Runs after a save. Outside Settings (including when "from" was missing) it treats the save
	 * as an onboarding step and moves to SendInvite; from Settings it shows the server message.
	 * The screen closes either way.
	 */
	private void handleSetTimeSlot(JSONObject json){
		try{
			if (fromClass != null
					&& (fromClass != null && !fromClass.equalsIgnoreCase("Settings"))) {
				// Marks the slot as saved, so a later visit fetches it in onCreate.
				SharedPreferenceWriter.getInstance(this).writeStringValue("settimeslot", "1");
				
				Intent intent = new Intent(this, SendInvite.class);
				startActivity(intent);
				// Earlier onboarding screens that are still alive are closed, so Back from
				// SendInvite does not return to them.
				if(VerifyCodeScreen.getInstance() != null)
					VerifyCodeScreen.getInstance().finish();
				if(GetStartedScreen.getInstance() != null)
					GetStartedScreen.getInstance().finish();
				if(SendInvite.getInstance() != null)
					SendInvite.getInstance().finish();

				IUVApplication.getInstance().callGoogleAnalytics("Time slot Screen", "Time slot", "Time slot selected");
			} else {
				Toast.makeText(getApplicationContext(), json.getString("message"), Toast.LENGTH_SHORT).show();
			}
			finish();
			overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with reportActivityStart in onStart for Google Analytics screen tracking.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	public void onStart() { 
		super.onStart(); 
		GoogleAnalytics.getInstance(this).reportActivityStart(this); 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate; replies that arrive after this are not
		// delivered here.
		unregisterReceiver(receiver);
		super.onDestroy();
	};
	
}
