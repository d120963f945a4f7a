package com.ixreVio.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens and services.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * True when the active network is connected. Safe to call from any thread.
     */
    public static boolean isConnectingToInternet(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The same check as isConnectingToInternet, under the name the receivers and the application
     * use.
     */
    public static boolean isNetworkAvailable(Context context) {
        return isConnectingToInternet(context);
    }

    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            if (services != null) {
                for (ActivityManager.RunningServiceInfo service : services) {
                    if (service.service != null && serviceClass.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows the message in an alert when given a running Activity; from anything else (a service,
     * the application context, a worker thread) the message is logged and shown as a toast on the
     * main thread instead.
     */
    public static void showAlertDialog(final Context context, final String title, final String message, final boolean status) {
        Log.w(TAG, title + ": " + message + " (" + status + ")");
        if (context instanceof Activity && Looper.myLooper() == Looper.getMainLooper()) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows a failure message (usually the server's "message") in an alert with an OK button.
     */
    public static void showFailureDialog(Context context, String message) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        try {
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Screen size in pixels: [0] width, [1] height.
     */
    @SuppressWarnings("deprecation")
    public static int[] getScreenDimen(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[] { metrics.widthPixels, metrics.heightPixels };
    }

    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View focus = activity.getCurrentFocus();
            if (imm != null && focus != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the hash of the app's signing key (the form social-login consoles ask for).
     */
    @SuppressWarnings("deprecation")
    public static void generateFBKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return;
            }
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    /**
     * Display text for a credit's date: "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") becomes "dd MMM";
     * text already in another form is returned unchanged, and a missing date ("null") as "".
     */
    public static String getDateInFormat(String date) {
        if (date == null || date.equals("null")) {
            return "";
        }
        String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
                parser.setLenient(false);
                Date parsed = parser.parse(date.trim());
                return new SimpleDateFormat("dd MMM", Locale.getDefault()).format(parsed);
            } catch (Exception e) {
                // not in this form
            }
        }
        return date;
    }

    /**
     * Signed difference (to - from) in whole units of the given Calendar field, truncated toward
     * zero. HOUR_OF_DAY/HOUR give hours, MINUTE minutes, SECOND seconds, the day fields days.
     */
    public static long getDifferenceBetweenTime(Date from, Date to, int calendarField) {
        long diff = to.getTime() - from.getTime();
        switch (calendarField) {
            case Calendar.MILLISECOND:
                return diff;
            case Calendar.SECOND:
                return diff / 1000L;
            case Calendar.MINUTE:
                return diff / (60L * 1000L);
            case Calendar.DATE:
            case Calendar.DAY_OF_WEEK:
            case Calendar.DAY_OF_YEAR:
                return diff / (24L * 60L * 60L * 1000L);
            case Calendar.HOUR:
            case Calendar.HOUR_OF_DAY:
            default:
                return diff / (60L * 60L * 1000L);
        }
    }

    /**
     * Four ringtones to choose from: the device's first ringtones, filled up with the default
     * ringtone, notification and alarm sounds when the device lists fewer than four.
     */
    public static Uri[] pickRingtones(Context context) {
        List<Uri> uris = new ArrayList<Uri>();
        Cursor cursor = null;
        try {
            RingtoneManager manager = new RingtoneManager(context);
            manager.setType(RingtoneManager.TYPE_RINGTONE);
            cursor = manager.getCursor();
            if (cursor != null) {
                while (uris.size() < 4 && cursor.moveToNext()) {
                    Uri uri = manager.getRingtoneUri(cursor.getPosition());
                    if (uri != null) {
                        uris.add(uri);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        int[] defaults = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int type : defaults) {
            Uri uri = RingtoneManager.getDefaultUri(type);
            if (uris.size() < 4 && uri != null && !uris.contains(uri)) {
                uris.add(uri);
            }
        }
        // Repeat the available sounds so every one of the four choices plays something.
        int available = uris.size();
        for (int i = 0; available > 0 && uris.size() < 4; i++) {
            uris.add(uris.get(i % available));
        }
        Uri[] result = new Uri[4];
        for (int i = 0; i < uris.size() && i < 4; i++) {
            result[i] = uris.get(i);
        }
        return result;
    }
}
