/*
 * String constants that serve as keys (and one separator value) for the app's stored preferences,
 * so every reader and writer uses the same spelling. For example, AlarmService passes IS_AWAKE to
 * SharedPreferenceWriter.getBoolean to decide whether to post its notification.
 */
package com.ixreVio.sharedpreference;

public class SPreferenceKey {
    public static final String PREFS_CALL_DETAILS = "prefs_call_details";
    public static final String TOKEN = "token";
    /**
     * Entries are saved and looked up by these exact strings, so changing any value, including
     * this one's spelling, would stop earlier saved values from being found.
     */
    public static final String REGISTRATION_KEY = "registeration_key";
    public static final String ACC_ACTIVATE = "activate_acc";
    public static final String Ring1 = "ring1";
    public static final String Ring2 = "ring2";
    public static final String Ring3 = "ring3";
    public static final String Ring4 = "ring4";
    public static final String Ringtone = "ringtone";
    public static final String VOLUME = "volume_no";
    public static final String LAST_TIME = "update_app_time";
    public static final String RingtoneName = "ringtone_name";
    /**
     * Unlike the other constants this is not a key name; it is a multi-character string value kept
     * here with the keys.
     */
    public static final String SEPARATOR = "_##@@_";
    public static final String PhoneNo = "phoneNo";
    public static final String I_AM_AVAILABLE = "i_am_available";
    public static final String SETTIMESLOT = "settimeslot";
    public static final String IS_AWAKE = "isAwake";
    public static final String UPDATE_CHECK_LAST_TIME = "updateCheckTime";
    public static final String CLIENT_NAME = "client_name";
    public static final String CREDITS = "credits";
    public static final String userId = "userId";
    public static final String LANGUAGE = "lang";
    public static final String SENTIMENTS = "sentimen";
    public static final String TO_NUMBER = "to_no";
    public static final String ISALLOW = "is_allow";
    public static final String REPORT_USERID = "to_userId";
    public static final String TAKEATOUR = "tour";
    public static final String FREECALLALLOWEDNUMBER = "free_call_allowed_number";
    public static final String pushnotification = "pushnotification";
    public static final String messagenotification = "messagenotification";
    public static final String TOTALFREECALLS = "totalFreeCalls";
    public static final String DATEFORFREECALL = "date_for_free_call";

}
