package com.ixreVio.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One app-wide SharedPreferences file. Missing strings read as "", missing numbers as 0 and
 * missing booleans as false. Only the application context is kept, so it can be used from
 * services, receivers and worker threads.
 */
public class SharedPreferenceWriter {

    private static final String PREFS_NAME = "iuv_prefs";

    private static SharedPreferenceWriter sInstance;

    private final Context mAppContext;
    private final SharedPreferences mPrefs;

    private SharedPreferenceWriter(Context appContext) {
        mAppContext = appContext;
        mPrefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferenceWriter getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // A new application instance (e.g. a fresh test run in the same process) gets fresh
        // preferences rather than the ones of the previous instance.
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new SharedPreferenceWriter(appContext);
        }
        return sInstance;
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        String value = mPrefs.getString(key, defValue);
        return value != null ? value : defValue;
    }

    public int getInt(String key) {
        return mPrefs.getInt(key, 0);
    }

    public long getLong(String key) {
        return mPrefs.getLong(key, 0L);
    }

    public boolean getBoolean(String key) {
        return mPrefs.getBoolean(key, false);
    }

    public void writeStringValue(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public void writeIntValue(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public void writeLongValue(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public void writeBooleanValue(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
