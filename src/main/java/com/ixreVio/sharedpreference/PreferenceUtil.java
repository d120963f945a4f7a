package com.ixreVio.sharedpreference;

import android.content.Context;

/**
 * Holder for the app's preferences, created by NetworkStateChangeReceiver. It hands everything on
 * to SharedPreferenceWriter.
 */
public class PreferenceUtil {

    private final SharedPreferenceWriter mWriter;

    public PreferenceUtil(Context context) {
        mWriter = SharedPreferenceWriter.getInstance(context);
    }
}
