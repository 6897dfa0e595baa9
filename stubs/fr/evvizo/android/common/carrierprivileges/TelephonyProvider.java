/*
 * Not part of the app: a stand-in for Android's telephony provider (the APN table), which
 * Robolectric lacks. Registered with Robolectric.setupContentProvider(TelephonyProvider.class,
 * "telephony"), it keeps content://telephony/carriers in Robolectric's real SQLite, with the
 * columns of APNData.APN_PROJECTION, and the preferred APN of content://telephony/carriers/preferapn.
 */
package fr.evvizo.android.common.carrierprivileges;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class TelephonyProvider extends ContentProvider {

    private SQLiteDatabase db;
    private Long preferredApn;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder columns = new StringBuilder("_id INTEGER PRIMARY KEY");
        for (String column : new LinkedHashSet<>(Arrays.asList(APNData.APN_PROJECTION))) {
            if (!column.equals("_id")) {
                columns.append(", ").append(column);
            }
        }
        db.execSQL("CREATE TABLE carriers (" + columns + ")");
        return true;
    }

    private static boolean isPreferApn(Uri uri) {
        return "preferapn".equals(uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isPreferApn(uri)) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            if (preferredApn != null) {
                cursor.addRow(new Object[] {preferredApn});
            }
            return cursor;
        }
        return db.query("carriers", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("carriers", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("carriers", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates to any URI other than preferapn change nothing and return 0 here, whereas
        // Android's telephony provider updates the matching carriers rows.
        if (!isPreferApn(uri)) {
            return 0;
        }
        preferredApn = values.getAsLong("apn_id");
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI; Android's provider returns a MIME type for the
        // carriers URIs.
        return null;
    }
}
