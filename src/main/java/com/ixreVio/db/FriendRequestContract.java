/*
 * Names that FriendRequestProvider and its callers must agree on; changing a string here changes
 * the stored table or the only Uri the provider accepts.
 */
package com.ixreVio.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The friend-request table served by FriendRequestProvider: its content Uri and column names.
 */
public final class FriendRequestContract {

    /**
     * Must match the authority the provider is registered under, or resolvers will not find it.
     */
    public static final String AUTHORITY = "com.talbeVel.friendrequest";

    public static final String TABLE_FRIEND_REQUESTS = "friend_requests";

    public static final Uri FRND_REQ_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_FRIEND_REQUESTS);

    public static final String COLUMN_ID = BaseColumns._ID;
    public static final String COLUMN_SENDER_ID = "sender_id";
    public static final String COLUMN_RECEIVER_ID = "receiver_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_NUMBER = "number";

    private FriendRequestContract() {
    }
}
