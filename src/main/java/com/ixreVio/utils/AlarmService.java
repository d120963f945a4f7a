/*
 * Posts a notification with a daily quote, but only while the IS_AWAKE preference is true. As an
 * IntentService it handles each start intent on a worker thread. The quote is picked by day of
 * week, tapping the notification opens SplashScreen, and sound or vibration follows the device's
 * current ringer mode.
 */
package com.ixreVio.utils;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.talbeVel.R;
import com.talbeVel.SplashScreen;
import com.ixreVio.sharedpreference.SPreferenceKey;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;

import java.util.Calendar;

/**
 * Background worker that posts the daily-quote notification when the reminder (isAwake) is on.
 */
public class AlarmService extends IntentService {
    /**
     * The ID is fixed, so each new notification replaces the one already shown instead of adding
     * another.
     */
    private static int NOTIFICATION_ID = 1;
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    Notification notification;
    public AlarmService() {
        super(AlarmService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {

        if (SharedPreferenceWriter.getInstance(getApplicationContext()).getBoolean(SPreferenceKey.IS_AWAKE)) sendNotification();
    }

     private void sendNotification() {
        Context context = getApplicationContext();
        String title = context.getResources().getString(R.string.app_name);
        Calendar calendar = Calendar.getInstance();
        String[] qoutesArray = context.getResources().getStringArray(R.array.quotes_array);
        // Fallback text, kept if the day-based lookup below throws, for example when the array is
        // shorter than the day index.
        String msg = qoutesArray[1];
        try {
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 1 gives indexes 0
            // to 6; on a Wednesday (4) the quote at index 3 is used.
            msg = qoutesArray[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        }catch (Exception e)
        {

        }
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent mIntent = new Intent(this, SplashScreen.class);
        // Starts SplashScreen in a fresh task and clears any existing one, since the intent is
        // launched from outside an activity.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused on every
        // run, with its intent updated.
        pendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.app_icon)
                .setTicker("ticker value")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(title)
                .setContentText(msg)
                .build();
         notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
         AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
         // Vibrate mode sets vibration only, silent mode adds nothing, and normal mode adds both
         // vibration and sound to whatever defaults the builder set.
         switch (audioManager.getRingerMode()) {
             case AudioManager.RINGER_MODE_VIBRATE:
                 notification.defaults=Notification.DEFAULT_VIBRATE;
                 break;
             case AudioManager.RINGER_MODE_SILENT:
                 break;
             case AudioManager.RINGER_MODE_NORMAL:
                 notification.defaults|=Notification.DEFAULT_VIBRATE;
                 notification.defaults|=Notification.DEFAULT_SOUND;
                 break;
         }
         notification.ledARGB = 0xFFffA500;
         notification.ledOnMS = 800;
         // The LED blinks in the given ARGB colour, 800 ms on and 1000 ms off, which takes effect
         // together with FLAG_SHOW_LIGHTS set above.
         notification.ledOffMS = 1000;

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
        Log.i("notif","Notifications sent.");
    }
}
