/*
 * Lets the user pick a daily availability window with two 12-hour time pickers, shows each choice
 * in hour, minute and AM/PM text views, and keeps both choices as Dates on today plus "HH:mm" UTC
 * strings. Every picker change goes through setFromTime or setToTime into showFromTime or
 * showToTime, which rebuild the Date and call changeLocalTimeToUTCTimeForWebService to refresh the
 * UTC strings. Both the fetch and the save go to NetworkHandlerService as "user-slots" requests.
 * Replies come back through the registered WebServiceBroadcast into onSuccessReceived, which
 * routes them on the reply's responseType. A saved slot is loaded only when the "settimeslot"
 * preference is non-empty, and a successful save sets it.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

public class SetAvailableSlotsNew extends Activity implements View.OnClickListener, WebServiceBroadcast.ResultListener {

	private TimePicker mTimePickerFrom,mTimePickerTo;
	/**
	 * Matches the "hh:mm a" strings built in GetUTCDateToLocalTimeString; there it is appended to
	 * a date pattern so a bare time can be parsed on today's date.
	 */
	final String DATEFORMAT = "hh:mm aa";
	
	private String fromClass;
	private WebServiceBroadcast receiver;
	/**
	 * The chosen start and end as full Dates; the end may sit one day after the start so the pair
	 * can span midnight. Both isValidDate and the UTC conversion read them.
	 */
	private Date fromTimeFinalDate,toTimeFinalDate;
	private  ImageView doneBtn,backBtn;
	TextView fromDayTv,fromHourTv, fromMinTv, toDayTv, toHourTv, toMinTv;
	/**
	 * The last AM/PM label computed, shared by showFromTime and showToTime and used only for
	 * display.
	 */
	private String format = "";
	/**
	 * UTC "HH:mm" forms of the two Dates, sent as from_time and to_time; they are empty until the
	 * first conversion during init.
	 */
	private String mUTCFromTimeDate = "", mUTCToTimeDate = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timeslot_new);
		receiver = new WebServiceBroadcast();
		receiver.setListeners(this);
		// Registered before any service call so replies arrive here. It is unregistered in
		// onDestroy. Not exported, so only the app's own broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, new IntentFilter("com.ram.CUSTOM_BROADCAST"));
		init();
		// fromClass decides in handleSetTimeSlot whether a save stays in settings or continues to
		// SendInvite; the check below forces it to be non-null.
		if(getIntent().getExtras()!=null){
			fromClass = getIntent().getExtras().getString("from");
		}
		if(fromClass==null){
			fromClass="";
		}

		// The preference is non-empty only after an earlier successful save, so a first-time user
		// sees the defaults and no fetch is sent.
		String timeslot = SharedPreferenceWriter.getInstance(this).getString("settimeslot");
		if(!timeslot.isEmpty())
			hitGetTimeSlotService();
	}
	private void init(){
		//set the reference of xml

		doneBtn = (ImageView)findViewById(R.id.done_btn);
		backBtn = (ImageView)findViewById(R.id.back_btn);

		fromDayTv = (TextView)findViewById(R.id.fromDay);
		fromHourTv = (TextView)findViewById(R.id.fromHour);
		fromMinTv = (TextView)findViewById(R.id.fromMinute);
		toDayTv = (TextView)findViewById(R.id.toDay);
		toHourTv = (TextView)findViewById(R.id.toHour);
		toMinTv = (TextView)findViewById(R.id.toMinute);

		doneBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);

		//set the view for the time picker

		mTimePickerFrom = (TimePicker) findViewById(R.id.timePickerfrom);
		mTimePickerTo = (TimePicker) findViewById(R.id.timePickerTo);

		mTimePickerFrom.setIs24HourView(false);
		mTimePickerTo.setIs24HourView(false);
		   
		//set the default times in the time pickers
		final Calendar calendarFrom = Calendar.getInstance();
		calendarFrom.set(Calendar.HOUR_OF_DAY, 8);
		calendarFrom.set(Calendar.MINUTE, 0);
		calendarFrom.set(Calendar.SECOND, 0);
		calendarFrom.set(Calendar.MILLISECOND, 0);

		final Calendar calendarTo = Calendar.getInstance();
		// The end defaults to midnight today. If Utils reports the 08:00-to-00:00 difference as
		// negative, the conversion moves this end to tomorrow's midnight.
		calendarTo.set(Calendar.HOUR_OF_DAY, 0);
		calendarTo.set(Calendar.MINUTE, 0);
		calendarTo.set(Calendar.SECOND, 0);
		calendarTo.set(Calendar.MILLISECOND, 0);
		
		// Both Dates are assigned before setFromTime runs, because the conversion it triggers also
		// reads toTimeFinalDate.
		fromTimeFinalDate = calendarFrom.getTime();
		toTimeFinalDate = calendarTo.getTime();
		
		mTimePickerFrom.setCurrentHour(calendarFrom.get(Calendar.HOUR_OF_DAY));
		mTimePickerFrom.setCurrentMinute(calendarFrom.get(Calendar.MINUTE));

		//initially calling these two methods so time format for from & to will
		// be displayed. else you need to get focus to change it.
		mTimePickerTo.setCurrentHour(calendarTo.get(Calendar.HOUR_OF_DAY));
		mTimePickerTo.setCurrentMinute(calendarTo.get(Calendar.MINUTE));

		// Fills the text views and the UTC strings from the pickers' starting values without
		// waiting for a change event.
		setFromTime(mTimePickerFrom);
		setToTime(mTimePickerTo);

		// Keeps the pickers' inner fields from taking focus.
		mTimePickerTo.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		mTimePickerFrom.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

		mTimePickerFrom.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				setFromTime(view);
			}
		});

		mTimePickerTo.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				setToTime(view);
			}
		});
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.back_btn:
			finish();
			overridePendingTransition(R.anim.back_right_to_left,
					R.anim.back_left_to_right);
			break;
		case R.id.done_btn:
			// The save is sent only when isValidDate accepts the window; otherwise the
			// minimum-hours alert shows and nothing is sent.
			if(isValidDate()){
				hitSetTimeSlotService();
			}else{
				Utils.showFailureDialog(this,getString(R.string.minimum_hour_alert));
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Fetches the stored slot with only the phone number. The reply arrives later through the
	 * broadcast receiver, and onSuccessReceived sends it to handleGetTimeSlot when responseType is
	 * "get".
	 */
	private void hitGetTimeSlotService(){
		if (!Utils.isConnectingToInternet(this)) {
			Toast.makeText(this, getString(R.string.no_connection),Toast.LENGTH_SHORT).show();
		} else {
			// Hidden again in both onSuccessReceived and onErrorReceived.
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			HashMap<String, String> map = new HashMap<String, String>();
			try {
				String phoneNo = SharedPreferenceWriter.getInstance(getApplicationContext()).getString("phoneNo");
				map.put("phone",phoneNo);
				NetworkHandlerService service = new NetworkHandlerService();
				Intent intentService = new Intent(getApplicationContext(),service.getClass());
				Bundle bundle = new Bundle();
				bundle.putString("methodName", "user-slots");
				bundle.putSerializable("map", map);
				intentService.putExtras(bundle);
				startService(intentService);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Saves the slot under the same "user-slots" method as the fetch, adding the UTC from and to
	 * times with hour and minutes fixed at "0". It sends whatever the last conversion stored.
	 */
	private void hitSetTimeSlotService(){
		if (!Utils.isConnectingToInternet(this)) {
			Toast.makeText(this, getString(R.string.no_connection),Toast.LENGTH_SHORT).show();
		} else {
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			HashMap<String, String> map = new HashMap<String, String>();
			try {
				String phoneNo = SharedPreferenceWriter.getInstance(getApplicationContext()).getString("phoneNo");
				map.put("phone",phoneNo);
				map.put("from_time",mUTCFromTimeDate);
				map.put("to_time",mUTCToTimeDate);
				map.put("hour","0");
				map.put("minutes","0");
				Log.e(" Set Time value***** : ", ""+mUTCFromTimeDate +", " +mUTCToTimeDate +", ");
				NetworkHandlerService service = new NetworkHandlerService();
				Intent intentService = new Intent(getApplicationContext(),service.getClass());
				Bundle bundle = new Bundle();
				bundle.putString("methodName", "user-slots");
				bundle.putSerializable("map", map);
				intentService.putExtras(bundle);
				startService(intentService);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onErrorReceived(String result) {
		findViewById(R.id.progressBar).setVisibility(View.GONE);
	}
	@Override
	public void onSuccessReceived(JSONObject json, String methodName) {
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		if(json!=null){
			try {
				// A non-success status shows the server's message; a missing key throws a
				// JSONException, which the catch absorbs.
				if(json.getString("status").equalsIgnoreCase("SUCCESS")){
					if(methodName.equalsIgnoreCase("user-slots")){
						// Both requests share one method name, so the reply's responseType tells a
						// fetch from a save.
						if(json.getString("responseType").equalsIgnoreCase("get")){
							handleGetTimeSlot(json);
						}else{
							handleSetTimeSlot(json);
						}
					}
				}else{
					Utils.showFailureDialog(this, json.getString("message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
//Set display time 
	private void getFromPickerTime(String dateStr){
		// Parses a local "hh:mm a" string into 24-hour values, then updates the text views and the
		// from picker; for example "02:05 PM" gives 14 and 5. A string that can't be parsed leaves
		// everything unchanged.
		try{
			SimpleDateFormat df1 = new SimpleDateFormat("hh:mm a");
			Date dt = df1.parse(dateStr);
			Calendar c = Calendar.getInstance();
			c.setTime(dt);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int min = c.get(Calendar.MINUTE);
			showFromTime(hour, min);
			mTimePickerFrom.setCurrentHour(hour);
			mTimePickerFrom.setCurrentMinute(min);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Does the same as getFromPickerTime for the end picker and its text views.
	 */
	private void getToPickerTime(String dateStr){
		try{
			SimpleDateFormat df1 = new SimpleDateFormat("hh:mm a");
			Date dt = df1.parse(dateStr);
			Calendar c = Calendar.getInstance();
			c.setTime(dt);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int min = c.get(Calendar.MINUTE);
			showToTime(hour, min);
			mTimePickerTo.setCurrentHour(hour);
			mTimePickerTo.setCurrentMinute(min);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * userInfo is either an object holding "HH:mm" UTC slot times or the string "false".
	 */
	private void handleGetTimeSlot(JSONObject json){
		try {
			if(!json.isNull("userInfo")){
				JSONObject user = json.optJSONObject("userInfo");
				if(user==null){
					// With "false", the from labels and fromTimeFinalDate take the current time
					// while the picker keeps its value.
					if(json.getString("userInfo").equalsIgnoreCase("false")){
						Calendar calendar = Calendar.getInstance();
						int hour = calendar.get(Calendar.HOUR_OF_DAY);
						int min = calendar.get(Calendar.MINUTE);
						showFromTime(hour, min);
					}
				}else{
					if(!user.isNull("slot_start_time")){
						String start_time = user.getString("slot_start_time");
						// Each server time is converted to a local "hh:mm a" string before it is
						// fed to the picker.
						String localFromTime = GetUTCDateToLocalTimeString(start_time);
						getFromPickerTime(localFromTime);
					}
					if(!user.isNull("slot_end_time")){
						String end_time = user.getString("slot_end_time");
						String localToTime = GetUTCDateToLocalTimeString(end_time);
						getToPickerTime(localToTime);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// convenience method to set the displays
	public void setFromTime(View view) {
		// Reads the current picker values, so the same path serves both the change listener and
		// init.
		int hour = mTimePickerFrom.getCurrentHour();
		int min = mTimePickerFrom.getCurrentMinute();
		showFromTime(hour, min);
	}

	// convenience method to set the displays
	public void setToTime(View view) {
		int hour = mTimePickerTo.getCurrentHour();
		int min = mTimePickerTo.getCurrentMinute();
		showToTime(hour, min);
	}

	// displays the values in the TextViews
	public  void showFromTime(int hour, int min) {
		// The 24-hour values are kept for the Date below, and only the display copy of hour is
		// rewritten. For example 0 shows "12 AM", 12 shows "12 PM", 13 shows "01 PM" and 9 shows
		// "09 AM".
		int setHour = hour;
		int setMin = min;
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
		fromHourTv.setText(String.valueOf(hour<10 ? "0"+hour : hour));
		fromMinTv.setText(String.valueOf(min<10 ? "0"+min : min));
		fromDayTv.setText(String.valueOf(format));

		//set the chosen 24hr time with zeroed seconds.
		Calendar dateCalendar = Calendar.getInstance();
		dateCalendar.set(Calendar.HOUR_OF_DAY, setHour);
		dateCalendar.set(Calendar.MINUTE, setMin);
		dateCalendar.set(Calendar.SECOND, 0);
		dateCalendar.set(Calendar.MILLISECOND, 0);
		fromTimeFinalDate = dateCalendar.getTime();
		changeLocalTimeToUTCTimeForWebService();
	}

	// displays the values in the TextViews
	public void showToTime(int hour, int min) {
		int setHour = hour;
		int setMin = min;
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
		toHourTv.setText(String.valueOf(hour<10 ? "0"+hour : hour));
		toMinTv.setText(String.valueOf(min<10 ? "0"+min : min));
		toDayTv.setText(String.valueOf(format));

		//set the chosen 24hr time with zeroed seconds.
		Calendar dateCalendar = Calendar.getInstance();
		dateCalendar.set(Calendar.HOUR_OF_DAY, setHour);
		dateCalendar.set(Calendar.MINUTE, setMin);
		dateCalendar.set(Calendar.SECOND, 0);
		dateCalendar.set(Calendar.MILLISECOND, 0);
		toTimeFinalDate = dateCalendar.getTime();
		changeLocalTimeToUTCTimeForWebService();
	}

	/**
	 * Keeps the two Dates a consistent pair before converting them. If both fall on the same
	 * calendar day and Utils reports a negative hour difference, the end moves one day later. If
	 * they fall on different days a day or more apart, the end moves one day back.
	 * showFromTime and showToTime both rebuild their Date on today, so this runs after every
	 * picker change.
	 */
	private void changeLocalTimeToUTCTimeForWebService(){
		try{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// Worked case: start 08:00 and end 00:00 on the same day. If Utils gives a negative
			// difference, the end becomes 00:00 tomorrow, which makes a 16-hour window.
			if(dateFormat.format(fromTimeFinalDate).equalsIgnoreCase(dateFormat.format(toTimeFinalDate)) &&
					Utils.getDifferenceBetweenTime(fromTimeFinalDate,toTimeFinalDate,Calendar.HOUR_OF_DAY)<0){

				Calendar calendarTo = Calendar.getInstance();
				calendarTo.setTime(toTimeFinalDate);
				calendarTo.add(Calendar.DATE, 1);
				toTimeFinalDate=calendarTo.getTime();

			}else if(!dateFormat.format(fromTimeFinalDate).equalsIgnoreCase(dateFormat.format(toTimeFinalDate)) &&
					Utils.getDifferenceBetweenTime(fromTimeFinalDate,toTimeFinalDate,Calendar.HOUR_OF_DAY)>=24){

				// Reached when Utils reports 24 or more for an end kept on a later day, for
				// example after the start is changed to 00:00 today. Moving the end back restores
				// a same-day pair.
				Calendar calendarTo = Calendar.getInstance();
				calendarTo.setTime(toTimeFinalDate);
				calendarTo.add(Calendar.DATE, -1);
				toTimeFinalDate=calendarTo.getTime();
			}

			// Refreshed on every change, so a save sends the pair from the latest change.
			mUTCFromTimeDate = GetUTCdatetimeAsString(fromTimeFinalDate);
			mUTCToTimeDate = GetUTCdatetimeAsString(toTimeFinalDate);

			Log.v("UTCFromTimeDate, UTCToTimeDate" ," " + mUTCFromTimeDate +  ", " +mUTCToTimeDate +", "+dateFormat.format(toTimeFinalDate));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Formats only hour and minute in UTC, so the date is dropped; for example, local 08:00 at
	 * UTC+05:30 gives "02:30".
	 */
	public String GetUTCdatetimeAsString(Date fromTimeDate)
	{
		final String OLD_FORMAT = "HH:mm";
		SimpleDateFormat	sdf = new SimpleDateFormat(OLD_FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String utcTime = sdf.format(fromTimeDate);
		return utcTime;
	}
	/**
	 * Converts a server "HH:mm" UTC time into a local "hh:mm a" string. For example, "02:30"
	 * becomes "08:00 AM" at UTC+05:30. The time is taken on today's date, so today's zone offset
	 * applies, as when it was sent.
	 */
	public  String GetUTCDateToLocalTimeString(String dateStr){
	    String localTime ;
		try{
			SimpleDateFormat df1 = new SimpleDateFormat("HH:mm");
			Date dt = df1.parse(dateStr);
			// Turns the 24-hour server time into 12-hour form, for example "14:05" into "02:05
			// PM".
			SimpleDateFormat df2 = new SimpleDateFormat("hh:mm a");
			String time = df2.format(dt);
			SimpleDateFormat	df = new SimpleDateFormat("yyyy-MM-dd " + DATEFORMAT);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			// substring(0, 11) keeps today's "yyyy-MM-dd " in UTC, and the server time is appended
			// and parsed as UTC. Formatting that result in the default zone and dropping the first
			// 11 characters leaves the local "hh:mm a".
			Date date = df.parse(df.format(new Date()).substring(0, 11) + time);
			df.setTimeZone(TimeZone.getDefault());
			localTime = df.format(date).substring(11);
		}catch(Exception e){
			// The fallback has no AM/PM, so the picker methods cannot parse it and leave their
			// picker unchanged.
			localTime = "12:00";
			e.printStackTrace();
		}
		return localTime;
	}
	private void handleSetTimeSlot(JSONObject json){
		try {
			// Marks that a slot exists, so the next visit fetches it in onCreate.
			SharedPreferenceWriter.getInstance(this).writeStringValue("settimeslot","1");
			// Because fromClass is never null here, this branch runs only when the screen was
			// opened with from set to "Settings", ignoring case.
			if(fromClass!=null && (fromClass==null || fromClass.equalsIgnoreCase("Settings"))){
				Toast.makeText(getApplicationContext(),json.getString("message") , Toast.LENGTH_SHORT).show();
			}else{
				// Onboarding path: opens SendInvite, finishes earlier onboarding screens still
				// held by their static getInstance, then logs an analytics event.
				Intent intent = new Intent(this, SendInvite.class);
				startActivity(intent);
				if(VerifyCodeScreen.getInstance() != null) {
					VerifyCodeScreen.getInstance().finish();
				}
				if(GetStartedScreen.getInstance() != null) {
				GetStartedScreen.getInstance().finish();
				}
				if(SendInvite.getInstance() != null) {
				SendInvite.getInstance().finish();
				}
				IUVApplication.getInstance().callGoogleAnalytics("Time slot Screen", "Time slot", "Time slot selected");

			}
			// Both paths close this screen after a successful save.
			finish();
			overridePendingTransition(R.anim.right_to_left,R.anim.left_to_right);
		} catch (Exception e) {
			e.printStackTrace();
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
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	public boolean isValidDate() {
		// Math.abs makes the order of the two Dates irrelevant. The window passes when Utils
		// reports 8 or more for the HOUR_OF_DAY field, for example 08:00 to 17:00 if it counts
		// hours.
		return (Math.abs(Utils.getDifferenceBetweenTime(fromTimeFinalDate,toTimeFinalDate,Calendar.HOUR_OF_DAY))>=8);
	}
}
