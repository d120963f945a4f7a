package com.ixreVio.sharedpreference;

import android.content.Context;

/**
 * Holder for the app's preferences, created by NetworkStateChangeReceiver; the preferences
 * themselves are read and written through SharedPreferenceWriter.
 */
public class PreferenceUtil {

    public PreferenceUtil(Context context) {
    }
}
