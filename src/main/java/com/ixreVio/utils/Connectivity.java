package com.ixreVio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network type of the active connection, sent with the call status report.
 */
public class Connectivity {

    /**
     * The active network's type as text: "WIFI", "MOBILE LTE" (type and subtype) and so on, or
     * "NONE" when not connected.
     */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            if (info == null || !info.isConnected()) {
                return "NONE";
            }
            String type = info.getTypeName();
            if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.getSubtypeName() != null
                    && !info.getSubtypeName().isEmpty()) {
                return type + " " + info.getSubtypeName();
            }
            return type;
        } catch (Exception e) {
            e.printStackTrace();
            return "UNKNOWN";
        }
    }
}
