// Stand-in for the device's media store, not app code: one SQLite table of audio rows behind the
// authority "media", with what setRingtone and RingtoneManager call (insert, delete, getType) and
// a query to read the rows back. A delete that matches no row returns 0, as on a device.
package com.bravolin.retroclassicringtones.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaStoreProvider extends ContentProvider {
    /** The table of the newest store: each one set up closes the one before, so none is left open. */
    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        if (db != null) {
            db.close();
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
                + " _size INTEGER, artist TEXT, is_ringtone INTEGER, is_notification INTEGER,"
                + " is_alarm INTEGER, is_music INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("audio", selection, selectionArgs);
    }

    /** The mime_type of the row that a row's uri (ending in its _id) names; null for no row. */
    @Override
    public String getType(Uri uri) {
        try (Cursor row = db.query("audio", new String[] {"mime_type"}, "_id = ?",
                new String[] {uri.getLastPathSegment()}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app updates no media row");
    }
}
