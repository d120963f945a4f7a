/*
 * Holds only compile-time string constants, which Java inlines into each caller; the values are
 * lowercase hyphenated segments, so GET_FAQ, for example, yields a path ending in
 * ".../iuv/index.php/get-faq".
 */
package com.ixreVio.network;

/**
 * Web service method names. Each is appended to ".../iuv/index.php/" and is also the methodName
 * that replies are routed by.
 */
public class ApiUrls {

    /**
     * Because replies are matched on these values as well, no two constants may share a value, or
     * a reply to one call would be routed as the other.
     */
    public static final String GET_USER_DETAILS_FOR_CALL = "get-user-details-for-call";
    public static final String SAVE_USER_DETAILS_FOR_CALL = "save-user-details-for-call";
    public static final String VERIFY_USER = "verify-user";
    public static final String RESEND_CODE = "resend-code";
    public static final String VERIFY_CODE_ON_CALL = "verify-code-on-call";
    public static final String SET_LANGUAGE = "set-language";
    public static final String GET_SENTIMENT = "get-sentiment";
    public static final String SET_SENTIMENT = "set-sentiment";
    public static final String GET_CURRENT_VERSION = "get-current-version";
    public static final String DEACTIVATE_ACCOUNT = "deactivate-account";
    public static final String AVAILABILTY = "availabilty";
    public static final String SET_USER_STATUS = "set-user-status";
    public static final String GET_RANDOM_NO = "get-random-no";
    public static final String UPDATE_USER_STATUS = "update-user-status";
    public static final String CALL_STATUS = "call-status";
    public static final String REPORT_SPAM = "report-spam";
    public static final String MARK_FAVORITE_API = "mark-favorite-api";
    public static final String UPDATE_CRTEDITS = "update-crtedits";
    public static final String GET_CREDITS = "get-credits";
    public static final String GET_FAVORITES_API = "get-favorites-api";
    public static final String DELETE_USER = "delete-user";
    public static final String BLOCK_USER = "block-user";
    public static final String ACCEPT_FRIEND = "accept-friend";
    public static final String SYNC_CONTACTS = "sync-contacts";
    public static final String INVITE_FRIEND = "invite-friend";
    public static final String SIGN_UP = "sign-up";
    /**
     * A new endpoint needs only a constant here; the value is used verbatim after "index.php/", so
     * it must not begin with "/", or the URL would contain a double slash.
     */
    public static final String GET_FAQ = "get-faq";
}
