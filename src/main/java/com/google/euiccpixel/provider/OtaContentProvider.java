/*
 * Exposes one integer, the stored OS update progress, as a one-row cursor under the ota_status
 * path. The value is read from the OTA shared preferences on every query, so the cursor shows
 * whatever was last written under the os_update_progress key. No caller check is made, and all
 * write operations throw UnsupportedOperationException.
 */
package com.google.euiccpixel.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.storage.OtaPrefs;


/**
 * Ota Content Provider showing the latest progress of the OTA update.
 *
 * Following URLs are supported:
 * content://[AUTHORITY]/ota_status - To get the latest ota status
 */
public class OtaContentProvider extends ContentProvider {

    private static final UriMatcher uriMatcher;
    /** The authority of this content provider. */
    private static final String AUTHORITY =
            "com.google.euiccpixel.provider.OtaContentProvider";
    /** Column name of the query result. */
    private static final String COLUMN_OTA_STATUS = "ota_status";
    /** Path part of the URI for OtaStatus. */
    private static final String PATH_OTA_STATUS = "ota_status";

    private static final int MESSAGE_OTA_STATUS = 1;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, PATH_OTA_STATUS, MESSAGE_OTA_STATUS);
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case MESSAGE_OTA_STATUS:
                MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN_OTA_STATUS});
                MatrixCursor.RowBuilder builder = cursor.newRow();
                // Integer.MIN_VALUE comes back when no progress has been stored, so readers can
                // tell "never written" from any status actually stored.
                int otaStatus = OtaPrefs.getOtaUpdateProgress(getContext());
                builder.add(otaStatus);
                return cursor;
            default:
                // An unmatched URI is logged and answered with null rather than an empty cursor.
                OtaLog.get().e("Invalid URI");
                return null;
        }
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Unsupported operation: insert");
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Unsupported operation: delete");
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Unsupported operation: update");
    }
}
