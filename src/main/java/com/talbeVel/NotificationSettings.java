/*
 * Lets the user set the ring volume, pick one of four ringtones, toggle a reminder flag and switch
 * their availability on the server. Volume and ringtone changes act on AudioManager and
 * MediaPlayer directly and are saved to shared preferences. The reminder flag is only stored on
 * the device. The availability switch sends the opposite of the stored flag through
 * NetworkHandlerService and keeps the sent value in mAvailabilityStatus. That value reaches the
 * icon and preferences only when onSuccessReceived gets a SUCCESS reply for the AVAILABILTY
 * method. The result receiver and the preview player are released in onDestroy.
 */
package com.talbeVel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixreVio.network.ApiUrls;
import com.ixreVio.network.NetworkHandlerService;
import com.ixreVio.network.WebServiceBroadcast;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class NotificationSettings extends Activity implements View.OnClickListener, WebServiceBroadcast.ResultListener {

	private AudioManager audioManager;
	private ImageView mAvaulableImage;
	private RelativeLayout ring1, ring2, ring3, ring4;
	private ImageView back, increment, decrement;
	private TextView volumeText;
	/**
	 * Preview player for the last tapped ringtone. It is null until a ringtone is chosen and again
	 * after release.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Status last sent by updateAvaibilityStatus, read back when the reply arrives. It holds only
	 * one value, so a second tap before a reply overwrites it.
	 */
	private int mAvailabilityStatus;
	
	private WebServiceBroadcast receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_settings);
		
		receiver = new WebServiceBroadcast();
		receiver.setListeners(this);
		// Registered in onCreate, before any availability request can be sent from a tap.
		registerResultReceiver();

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		back = (ImageView) findViewById(R.id.back_btn);

		back.setOnClickListener(this);
		findViewById(R.id.switch_iv).setOnClickListener(this);
		findViewById(R.id.reminder_notiimage).setOnClickListener(this);
		
		mAvaulableImage = (ImageView) findViewById(R.id.notiimage);
		
		ring1 = (RelativeLayout) findViewById(R.id.tick);
		ring2 = (RelativeLayout) findViewById(R.id.tick2);
		ring3 = (RelativeLayout) findViewById(R.id.tick3);
		ring4 = (RelativeLayout) findViewById(R.id.tick4);

		increment = (ImageView) findViewById(R.id.maximum);
		decrement = (ImageView) findViewById(R.id.minimum);

		increment.setOnClickListener(this);
		decrement.setOnClickListener(this);

		findViewById(R.id.ring1_tick).setOnClickListener(this);
		findViewById(R.id.ring2_tick).setOnClickListener(this);
		findViewById(R.id.ring3_tick).setOnClickListener(this);
		findViewById(R.id.ring4_tick).setOnClickListener(this);

		// Defaults to "ring1" when nothing is saved, so the first tick shows on first use.
		String ringToneSlected = SharedPreferenceWriter.getInstance(this)
				.getString("ringtone", "ring1");

		// Matched with contains in this order, so the first slot name found in the stored text
		// decides which tick is shown.
		if (ringToneSlected.contains("ring1")) {
			ring1.setVisibility(View.VISIBLE);
		} else if (ringToneSlected.contains("ring2")) {
			ring2.setVisibility(View.VISIBLE);
		} else if (ringToneSlected.contains("ring3")) {
			ring3.setVisibility(View.VISIBLE);
		} else if (ringToneSlected.contains("ring4")) {
			ring4.setVisibility(View.VISIBLE);
		}

		// The icon shows the stored flag, which changes only after the server confirms a toggle.
		boolean inAmAvailableOn = SharedPreferenceWriter
				.getInstance(getApplicationContext()).getBoolean(
						"i_am_available");
		mAvaulableImage.setSelected(inAmAvailableOn);
		
      boolean isAwake = SharedPreferenceWriter
                .getInstance(getApplicationContext()).getBoolean(
                        "isAwake");
      
      findViewById(R.id.reminder_notiimage).setSelected(isAwake);

		volumeText = (TextView) findViewById(R.id.num_text);
		// The current ring volume is saved and shown each time the screen opens. setVolume
		// re-applies the same level with FLAG_PLAY_SOUND, so a feedback sound may play on open.
		int vol = audioManager.getStreamVolume(AudioManager.STREAM_RING);

		SharedPreferenceWriter.getInstance(this).writeIntValue("volume_no",
				vol);

		SharedPreferenceWriter.getInstance(this).getInt(
				"volume_no");
		setVolume(vol);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			overridePendingTransition(R.anim.back_right_to_left,
					R.anim.back_left_to_right);
			break;
		
		case R.id.switch_iv:
			IUVApplication.getInstance().callGoogleAnalytics("Notification settings Screen", "I am Available", "I am Available button pressed");
			// Sends the opposite of the stored flag: stored true sends 0, stored false sends 1.
			// The icon and flag stay as they are until the reply.
			boolean inAmAvailableOn = SharedPreferenceWriter.getInstance(getApplicationContext()).getBoolean("i_am_available");
			if (inAmAvailableOn) {
				updateAvaibilityStatus(0);
			}
			else{
				updateAvaibilityStatus(1);
			}
			break;
			
		case R.id.maximum:
			// Steps the ring volume by one step without the system sound or vibration. The new
			// level is read back rather than computed, so at the top of the range it stays the
			// same.
			audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			int vol = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			SharedPreferenceWriter.getInstance(this).writeIntValue("volume_no",
					vol);
			// setVolume writes the level back with FLAG_PLAY_SOUND, which gives audible feedback
			// and updates the number shown.
			setVolume(vol);
			break;
			
		case R.id.minimum:
			// Same as raising, one step down; at the bottom of the range the level stays the same.
			audioManager.adjustStreamVolume(AudioManager.STREAM_RING,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			int vol1 = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			SharedPreferenceWriter.getInstance(this).writeIntValue("volume_no",
					vol1);
			setVolume(vol1);
			break;
			
		case R.id.reminder_notiimage:
			// Flips the view state and the isAwake preference together, keeping them equal; no
			// server call is made.
			if(findViewById(R.id.reminder_notiimage).isSelected()){
				findViewById(R.id.reminder_notiimage).setSelected(false);
				SharedPreferenceWriter.getInstance(getApplicationContext()).writeBooleanValue("isAwake", false);
			}
			else
			{
				findViewById(R.id.reminder_notiimage).setSelected(true);
				SharedPreferenceWriter.getInstance(getApplicationContext()).writeBooleanValue("isAwake", true);
			}
         break;
		
		case R.id.ring1_tick:
			setRingtone(1);
			break;
			
		case R.id.ring2_tick:
			setRingtone(2);
			break;
			
		case R.id.ring3_tick:
			setRingtone(3);
			break;
			
		case R.id.ring4_tick:
			setRingtone(4);
			break;
		}
	}

	private void registerResultReceiver() {
		IntentFilter filter = new IntentFilter("com.ram.CUSTOM_BROADCAST");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Sets the ring stream to vol and shows it as plain digits; for example, 5 shows as "5".
	 */
	private void setVolume(int vol) {
		audioManager
				.setStreamVolume(
						AudioManager.STREAM_RING,
						vol,
						AudioManager.FLAG_PLAY_SOUND);

		volumeText.setText("" + vol);
	}

	private void updateAvaibilityStatus(int status) 
	{
		if (!Utils.isConnectingToInternet(this))
		{
			Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
		} 
		else 
		{
			try {
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				// Stored before the request is sent, so onSuccessReceived knows which state was
				// asked for.
				mAvailabilityStatus = status;
				HashMap<String, String> map = new HashMap<String, String>();
				String userId = SharedPreferenceWriter.getInstance(getApplicationContext()).getString("userId");
				map.put("userId", userId);
				// The status goes as text, "0" or "1".
				map.put("status", ""+status);
				NetworkHandlerService androidObject = new NetworkHandlerService();
				Intent intentService = new Intent(getApplicationContext(), androidObject.getClass());
				Bundle bundle = new Bundle();
				bundle.putString("methodName", ApiUrls.AVAILABILTY);
				bundle.putSerializable("map", map);
				intentService.putExtras(bundle);
				startService(intentService);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	private void playRingtone(Uri uri) 
	{
		// A new player is made for every preview. setRingtone and onDestroy release the previous
		// one.
		mMediaPlayer = new MediaPlayer();
		try 
		{
			mMediaPlayer.setDataSource(this, uri);

			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// With the ring volume at 0 the source is set but nothing is prepared or played, so no
			// preview is heard.
			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mMediaPlayer.setLooping(false);
				// prepare is synchronous, so start can follow at once.
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void setRingtone(int number) {
		try 
		{
		// Stops a preview that is still playing so two previews do not overlap, and releases the
		// previous player, finished or not.
		if(mMediaPlayer != null)
		{
			if(mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;
		}
		// Slots 1 to 4 map to array indexes 0 to 3. If the array is shorter than the chosen slot,
		// the index throws before anything is saved, and the outer catch leaves the ticks and
		// saved choice unchanged.
		Uri[] mRingtoneList =Utils.pickRingtones(this);
		if(mRingtoneList != null && mRingtoneList.length>0)
		{
			switch (number) 
			{
			case 1:
				if(mRingtoneList[0]!=null)
				{
					// Plays the preview, then saves the URI text and the slot key that onCreate
					// matches on, then shows only this slot's tick. Slots 2 to 4 below follow the
					// same steps.
					playRingtone(mRingtoneList[0]);
					SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("ringtone_name", mRingtoneList[0].toString());
					SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("ringtone", "ring1");
					ring1.setVisibility(View.VISIBLE);
					ring2.setVisibility(View.INVISIBLE);
					ring3.setVisibility(View.INVISIBLE);
					ring4.setVisibility(View.INVISIBLE);
				}
				break;
			case 2:
				if(mRingtoneList[1]!=null)
				{
					playRingtone(mRingtoneList[1]);
					SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("ringtone_name", mRingtoneList[1].toString());
					SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("ringtone", "ring2");
					ring1.setVisibility(View.INVISIBLE);
					ring2.setVisibility(View.VISIBLE);
					ring3.setVisibility(View.INVISIBLE);
					ring4.setVisibility(View.INVISIBLE);
				}
				break;
			case 3:
				if(mRingtoneList[2]!=null)
				{
					playRingtone(mRingtoneList[2]);
					SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("ringtone_name", mRingtoneList[2].toString());
					SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("ringtone", "ring3");
					ring1.setVisibility(View.INVISIBLE);
					ring2.setVisibility(View.INVISIBLE);
					ring3.setVisibility(View.VISIBLE);
					ring4.setVisibility(View.INVISIBLE);
				}
				break;
			case 4:
				if(mRingtoneList[3]!=null)
				{
					playRingtone(mRingtoneList[3]);
					SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("ringtone_name", mRingtoneList[3].toString());
					SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("ringtone", "ring4");
					ring1.setVisibility(View.INVISIBLE);
					ring2.setVisibility(View.INVISIBLE);
					ring3.setVisibility(View.INVISIBLE);
					ring4.setVisibility(View.VISIBLE);
				}
				break;

			default:
				break;
			}
		}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onDestroy() 
	{
		try 
		{
			// A player that is still playing is stopped, and any player is released here.
			if(mMediaPlayer != null){
				if(mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		// Runs after the player release. The try around that release keeps a player error from
		// skipping this unregistration.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	
	@Override
	public void onErrorReceived(String message)
	{
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSuccessReceived(JSONObject json, String method) 
	{
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		if(json!=null)
			{
				// Replies for other methods on the same broadcast action are ignored here.
				if(method!=null && method.equalsIgnoreCase(ApiUrls.AVAILABILTY))
					{
						try 
						{
							if(json.getString("status").equalsIgnoreCase("SUCCESS"))
							{
								// Sets the icon and the stored flag together to the status last
								// sent, so they stay equal to each other and to the server.
								if(mAvailabilityStatus == 0)
							 	{
									mAvaulableImage.setSelected(false);
							 		SharedPreferenceWriter.getInstance(getApplicationContext()).writeBooleanValue("i_am_available", false);
							 	}
							 	else
							 	{
							 		mAvaulableImage.setSelected(true);
							 		SharedPreferenceWriter.getInstance(getApplicationContext()).writeBooleanValue("i_am_available", true);
							 	}
							}	
							else if(json.has("message"))
									Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show();
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
			}
	}
}
