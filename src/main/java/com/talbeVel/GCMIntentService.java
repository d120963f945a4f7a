/*
 * Handles GCM push messages and registration events. onMessage dispatches on the "pushType" extra.
 * Types "1" and "4" both show a general notification with the message text. Type "3" stores a
 * pending friend request through the content provider, in the columns FriendRequestScreen reads,
 * then shows a notification that opens SplashScreen with the sender and receiver ids. Registration
 * callbacks save the registration id to shared preferences, or clear it.
 */
package com.talbeVel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.ixreVio.db.FriendRequestContract;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;

import java.util.Calendar;
import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {

    public static String TAG = GCMIntentService.class.getSimpleName();
    /**
     * Overwritten with a random value by each CustomNotification call.
     */
    private static int NOTIFICATION_ID=0;
    public static boolean receive=true;
	public GCMIntentService() {
		// The no-argument constructor passes a fixed sender id string to GCMBaseIntentService.
		super("YOUR_GCM_SENDER_ID");

	}

	public GCMIntentService(String senderId) {
		super(senderId);
	}

	/**
	 * Method invoked when a gcm error happens.
	 */
	@Override
	protected void onError(Context context, String errorId) {

	}

	/**
	 * When message is received from GCM server.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		// A null intent is ignored.
		if (intent == null)
			return;

		// The null check avoids a NullPointerException on equalsIgnoreCase; any other or missing
		// pushType is silently dropped.
		if ((intent.getStringExtra("pushType") != null)
				&& intent.getStringExtra("pushType").equalsIgnoreCase("1")) {
			Bundle bundle = intent.getExtras();
			
			showNotification1(getApplicationContext(),
					intent.getStringExtra("message"), bundle);
		}
		else if ((intent.getStringExtra("pushType") != null)
				&& intent.getStringExtra("pushType").equalsIgnoreCase("3")) {
			// Missing extras come through as null and are stored as null column values.
			String senderId = intent.getStringExtra("senderId");
			String receiverId = intent.getStringExtra("receiverId");
			String number = intent.getStringExtra("number");
			// The row is inserted before the notification is shown, so it is already in the
			// provider when the user opens the app from it.
			insertFriendRequestInDB(senderId,receiverId, number);
			showFrndReqNotification(getApplicationContext(),
					intent.getStringExtra("message"),senderId,receiverId);
		}
		
		else if ((intent.getStringExtra("pushType") != null)
				&& intent.getStringExtra("pushType").equalsIgnoreCase("4")) {
			Bundle bundle = intent.getExtras();
			
			showNotification1(getApplicationContext(),
					intent.getStringExtra("message"), bundle);
		}
	}

	
	private void insertFriendRequestInDB(String senderId, String receiverId,	String phoneNumber) {
		ContentValues values = new ContentValues();
		values.put("sender_id", senderId);
		values.put("receiver_id", receiverId);
		// "pending" must match the selection used by FriendRequestScreen, or the request never
		// appears in that list.
		values.put("status", "pending");
		values.put("number", phoneNumber);
		getApplicationContext().getContentResolver().insert(FriendRequestContract.FRND_REQ_CONTENT_URI, values);
		
	}
	
	/**
	 * Method invoked when a gcm registeration done.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The key is spelled "registeration_key"; anything reading it must use the same spelling.
		SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("registeration_key", registrationId);
	}

	/**
	 * Method invoked when a gcm registeration is unregistered.
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// Unregistering stores an empty string under the key rather than removing it.
		SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("registeration_key", "");
	}

	public void CustomNotification(Context context, String title,Bundle bundle) {
	Intent intent = new Intent();
	// The intent has no component or action; request code 0 with FLAG_UPDATE_CURRENT reuses one
	// PendingIntent slot.
	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
	bigText.bigText(title);
	bigText.setBigContentTitle(getString(R.string.app_name));
	bigText.setSummaryText(getString(R.string.app_name));


	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
			this)
         .setSmallIcon(R.drawable.app_icon)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(title)
         .setDefaults(Notification.DEFAULT_ALL)
         .setStyle(new NotificationCompat.BigTextStyle().bigText(title));

	// Replaces the BigTextStyle set in the builder chain with the one that also carries a title
	// and summary.
	mBuilder.setStyle(bigText);
	mBuilder.setContentIntent(contentIntent);

	mBuilder.setPriority(Notification.PRIORITY_MAX);
	// A random id keeps each of these notifications separate instead of replacing the previous
	// one; nextInt can return any int, negative values included.
	NOTIFICATION_ID = new Random().nextInt();
	NotificationManager notificationmanager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	notificationmanager.notify(NOTIFICATION_ID, mBuilder.build());
}


	public void showNotification1(Context context,String message,Bundle bundle) {
		NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
		bigText.bigText(message);
		bigText.setBigContentTitle(getString(R.string.app_name));

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		Uri soundUri = null;
		try {
			// If the lookup fails, soundUri stays null and no explicit sound is set below.
			soundUri =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		NotificationManager notificatonManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent();
		


		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.app_icon)
				.setWhen(Calendar.getInstance().getTimeInMillis())
				.setAutoCancel(true)
				.setContentTitle(context.getString(R.string.app_name))
				.setPriority(Notification.PRIORITY_HIGH)
				.setContentText(message)
                .setStyle(bigText);
			
		
		
		if(soundUri != null)
			builder.setSound(soundUri);
		
		Notification notification = builder.build();
		// A fixed id, so each type 1 or type 4 push replaces the previous one; two messages in a
		// row leave only the second visible.
		int id = 12111;
		notificatonManager.notify(id, notification);
	
		
	}

	private void showFrndReqNotification(Context context, String message,String senderId,String receiverId){
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
		bigText.bigText(message);
		bigText.setBigContentTitle(getString(R.string.app_name));
		Uri soundUri = null;
		try {
			soundUri =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		NotificationManager notificatonManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		

		// Tapping opens SplashScreen carrying the sender and receiver ids.
		Intent notificationIntent = new Intent(context,SplashScreen.class);

		notificationIntent.putExtra("senderId",senderId);
		notificationIntent.putExtra("receiverId",receiverId);

		// With request code 0 and FLAG_UPDATE_CURRENT, a newer friend request overwrites the
		// extras of the pending intent. A tap therefore delivers the latest ids. The intent names
		// a different component from the general notification's, so the two do not share a
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.app_icon).setWhen(Calendar.getInstance().getTimeInMillis()).setAutoCancel(true)
        .setContentTitle(context.getString(R.string.app_name))
        .setPriority(Notification.PRIORITY_HIGH)
        .setContentText(message)
        .setStyle(bigText);	
		
		if(soundUri != null)
			builder.setSound(soundUri);
		Notification notification = builder.build();
		// Uses a different fixed id from 12111, so friend-request and general notifications do not
		// replace each other, but each new friend request replaces the previous one.
		int id = 12112;
		notificatonManager.notify(id, notification);
	
	}
}
