/*
 * Keeps the call log in the app's private SQLite database, so it outlives the process. Row ids are
 * the entries' ids, and every value goes into SQL as a bound parameter.
 */
package com.lorlania.calls.call;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Call-log persistence: insert on call end, newest-first reads, clear. */
public final class CallLogStore {
    private static final String DB = "call_log.db";
    private static final String TABLE = "calls";

    private final SQLiteOpenHelper helper;

    public CallLogStore(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DB, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " number TEXT NOT NULL, label TEXT NOT NULL, direction INTEGER NOT NULL,"
                        + " start_time INTEGER NOT NULL, duration INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };
    }

    public void insert(String number, String label, int direction, long startTime, int durationSeconds) {
        ContentValues values = new ContentValues();
        values.put("number", number == null ? "" : number);
        values.put("label", label == null ? "" : label);
        values.put("direction", direction);
        values.put("start_time", startTime);
        values.put("duration", durationSeconds);
        helper.getWritableDatabase().insert(TABLE, null, values);
    }

    /** Up to limit entries, newest first; the row id breaks ties between equal start times. */
    public List<CallLogEntry> recent(int limit) {
        List<CallLogEntry> out = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().query(TABLE,
                new String[]{"_id", "number", "label", "direction", "start_time", "duration"},
                null, null, null, null, "start_time DESC, _id DESC", String.valueOf(limit))) {
            while (c.moveToNext()) {
                out.add(new CallLogEntry(c.getLong(0), c.getString(1), c.getString(2),
                        c.getInt(3), c.getLong(4), c.getInt(5)));
            }
        }
        return out;
    }

    public void clear() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }
}
