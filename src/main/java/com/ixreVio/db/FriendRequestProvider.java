/*
 * Serves one SQLite table through a ContentProvider. Each query, insert and delete first checks
 * that the Uri is exactly the table Uri, then runs directly on that table. Inserts and deletes
 * notify that Uri and query cursors watch it, so an open CursorLoader reloads after every change.
 */
package com.ixreVio.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the friend requests that arrive by push (GCMIntentService inserts them) for
 * FriendRequestScreen, whose CursorLoader reloads when a row is added or removed.
 */
public class FriendRequestProvider extends ContentProvider {

    private static final String DATABASE_NAME = "friend_requests.db";
    /**
     * Raising this number runs onUpgrade, which drops the table and every stored request.
     */
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened on the first getReadableDatabase or
        // getWritableDatabase call.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        // Selection, arguments and sort order pass straight to SQLite; no grouping or having
        // clause is applied.
        Cursor cursor = mHelper.getReadableDatabase().query(FriendRequestContract.TABLE_FRIEND_REQUESTS, projection,
                selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor for the notifications that notifyChange sends on the table Uri.
        cursor.setNotificationUri(getContext().getContentResolver(), FriendRequestContract.FRND_REQ_CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always the directory type, since no single-row Uri is accepted.
        return "vnd.android.cursor.dir/vnd." + FriendRequestContract.AUTHORITY + "."
                + FriendRequestContract.TABLE_FRIEND_REQUESTS;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        long id = mHelper.getWritableDatabase().insert(FriendRequestContract.TABLE_FRIEND_REQUESTS, null, values);
        // SQLiteDatabase.insert returns -1 on failure; returning null tells the caller nothing was
        // stored and skips the notification.
        if (id < 0) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(FriendRequestContract.FRND_REQ_CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        int count = mHelper.getWritableDatabase().delete(FriendRequestContract.TABLE_FRIEND_REQUESTS, selection,
                selectionArgs);
        // Notify even when nothing matched, so a waiting screen reloads and hides its spinner.
        notifyChange();
        return count;
    }

    /** Rows are only added and removed; nothing updates them. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not supported: " + uri);
    }

    private static void checkUri(Uri uri) {
        // Uri.equals compares the whole Uri, so a row Uri such as .../friend_requests/7 is
        // rejected too.
        if (!FriendRequestContract.FRND_REQ_CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown Uri " + uri);
        }
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(FriendRequestContract.FRND_REQ_CONTENT_URI, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only _ID is typed and autoincremented; the other columns are plain TEXT with no
            // constraints, so duplicate requests can be stored.
            db.execSQL("CREATE TABLE " + FriendRequestContract.TABLE_FRIEND_REQUESTS + " ("
                    + FriendRequestContract.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + FriendRequestContract.COLUMN_SENDER_ID + " TEXT, "
                    + FriendRequestContract.COLUMN_RECEIVER_ID + " TEXT, "
                    + FriendRequestContract.COLUMN_STATUS + " TEXT, "
                    + FriendRequestContract.COLUMN_NUMBER + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + FriendRequestContract.TABLE_FRIEND_REQUESTS);
            onCreate(db);
        }
    }
}
