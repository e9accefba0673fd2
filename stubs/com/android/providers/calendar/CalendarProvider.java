/*
 * Serves four calendar tables from one SQLite database. Each table matches code i and its row-id
 * URI matches i plus four, so every method takes the code modulo four for the table name. For row
 * URIs, where and args add the _id condition.
 */
package com.android.providers.calendar;

/*
 * Stand-in for the device's calendar provider (authority CalendarContract.AUTHORITY), which is part
 * of the host and which Robolectric lacks. A plain ContentProvider over SQLite with only the
 * calendars, events, reminders and extended-properties columns that the export code reads and
 * writes. Calendars and extended properties are written by sync adapters only (the
 * caller_is_syncadapter query parameter); an event written by anyone else is marked dirty. The
 * start command and the tests register it.
 */

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarProvider extends ContentProvider {

    private static final String[] TABLES = {"calendars", "events", "reminders", "extendedproperties"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(CalendarContract.AUTHORITY, TABLES[i], i);
            MATCHER.addURI(CalendarContract.AUTHORITY, TABLES[i] + "/#", i + TABLES.length);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " calendar_displayName TEXT, account_name TEXT, account_type TEXT, ownerAccount TEXT,"
                        + " calendar_timezone TEXT, calendar_access_level INTEGER, calendar_color INTEGER,"
                        + " visible INTEGER, sync_events INTEGER)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                        + " title TEXT, description TEXT, eventLocation TEXT, eventTimezone TEXT, dtstart INTEGER,"
                        + " dtend INTEGER, allDay INTEGER, availability INTEGER, eventColor INTEGER,"
                        + " isOrganizer INTEGER, hasExtendedProperties INTEGER, guestsCanInviteOthers INTEGER,"
                        + " guestsCanModify INTEGER, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " minutes INTEGER, method INTEGER)");
                db.execSQL("CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " event_id INTEGER, name TEXT, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
    }

    // The selection, narrowed to the row id when the URI ends in one; the id goes last in args().
    private static String where(Uri uri, String selection) {
        if (match(uri) < TABLES.length) return selection;
        return selection == null ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (match(uri) < TABLES.length) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        if (n > 0) System.arraycopy(selectionArgs, 0, args, 0, n);
        args[n] = String.valueOf(ContentUris.parseId(uri));
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection != null && projection.length == 1 && "_count".equals(projection[0])) {
            projection = new String[]{"COUNT(*) AS _count"};
        }
        return helper.getReadableDatabase().query(TABLES[match(uri) % TABLES.length], projection,
                where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = TABLES[match(uri) % TABLES.length];
        if (!isSyncAdapter(uri) && (table.equals("calendars") || table.equals("extendedproperties"))) {
            throw new IllegalArgumentException("Only sync adapters may insert into " + table);
        }
        values = new ContentValues(values);
        if (table.equals("events") && !isSyncAdapter(uri)) values.put("dirty", 1);
        // Accepts any columns as given with no required fields, whereas the Android calendar
        // provider rejects an event that lacks dtstart or eventTimezone.
        long id = helper.getWritableDatabase().insertOrThrow(table, null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = TABLES[match(uri) % TABLES.length];
        values = new ContentValues(values);
        if (table.equals("events") && !isSyncAdapter(uri)) values.put("dirty", 1);
        return helper.getWritableDatabase().update(table, values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = TABLES[match(uri) % TABLES.length];
        SQLiteDatabase db = helper.getWritableDatabase();
        // Rows are always removed here, whereas the Android provider only marks an event deleted
        // and dirty when the caller is not a sync adapter.
        int count = db.delete(table, where(uri, selection), args(uri, selectionArgs));
        if (table.equals("events")) {
            // The rows of a deleted event go with it.
            db.delete("reminders", "event_id NOT IN (SELECT _id FROM events)", null);
            db.delete("extendedproperties", "event_id NOT IN (SELECT _id FROM events)", null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the Android provider returns a cursor MIME type for each
        // calendar URI.
        return null;
    }
}
