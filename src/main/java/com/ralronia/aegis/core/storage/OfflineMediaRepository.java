/*
 * Keeps one SQLiteOpenHelper per process, created on first use from an application context. All
 * reads and writes are synchronized on that instance, so callers on different threads take turns.
 * Rows for a media live in downloads or cached_media, and they are replaced whole, while its
 * deleted mark and last-played time live apart in media_state. Usage counts and crash logs are
 * appended and read back until the clear methods empty their tables.
 */
package com.ralronia.aegis.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralronia.aegis.core.telemetry.ApiUsage;
import com.ralronia.aegis.core.telemetry.CrashLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's SQLite store: downloads, pre-cached media, deleted marks and last-played times, API
 * usage counts and crash logs. One per process.
 */
public class OfflineMediaRepository extends SQLiteOpenHelper {
    /**
     * These table names are the only valid values for the table argument of save, getAll and
     * delete.
     */
    public static final String DOWNLOADS = "downloads";
    public static final String CACHED_MEDIA = "cached_media";

    /**
     * This is guarded by the class lock that both static getInstance methods hold.
     */
    private static OfflineMediaRepository instance;

    private OfflineMediaRepository(Context context) {
        super(context, "vdo_offline_media.db", null, 1);
    }

    /**
     * The first caller creates the store. Taking the application context keeps the singleton from
     * holding on to an activity, and later calls ignore their context.
     */
    public static synchronized OfflineMediaRepository getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineMediaRepository(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The store if any SDK call has opened it yet, else null.
     */
    public static synchronized OfflineMediaRepository getInstance() {
        // Logger relies on this to avoid creating the database.
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tracks is a single TEXT column, so a download's track list has to be serialised by the
        // caller.
        db.execSQL("CREATE TABLE " + DOWNLOADS + " (media_id TEXT PRIMARY KEY, title TEXT, description TEXT,"
                + " duration INTEGER, poster TEXT, status INTEGER, reason INTEGER, reason_description TEXT,"
                + " percent INTEGER, bytes INTEGER, total_bytes INTEGER, expiry INTEGER, grant_key TEXT, tracks TEXT)");
        db.execSQL("CREATE TABLE " + CACHED_MEDIA + " (media_id TEXT PRIMARY KEY, title TEXT, description TEXT,"
                + " duration INTEGER, poster TEXT, bytes INTEGER, cached_at INTEGER)");
        // Marks and play times are kept apart from the downloads and cache rows, so replacing or
        // deleting those rows leaves them alone. A new row starts with deleted 0 and last_played
        // NULL.
        db.execSQL("CREATE TABLE media_state (media_id TEXT PRIMARY KEY, deleted INTEGER NOT NULL DEFAULT 0,"
                + " last_played INTEGER)");
        // The composite key allows one count per class and method pair.
        db.execSQL("CREATE TABLE api_usage (class_name TEXT NOT NULL, method_name TEXT NOT NULL,"
                + " count INTEGER NOT NULL, PRIMARY KEY (class_name, method_name))");
        db.execSQL("CREATE TABLE crash_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, sdk_version TEXT,"
                + " stack_trace TEXT, crash_time TEXT, crash_data TEXT, handled INTEGER)");
    }

    /**
     * There is nothing to migrate at version 1. Raising the version without code here would keep
     * the old tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // DOWNLOADS AND CACHED MEDIA: one row a media, replaced whole on save

    public synchronized void save(String table, ContentValues row) {
        // REPLACE deletes any row with the same media_id before inserting, so any column missing
        // from row becomes NULL rather than keeping its old value.
        getWritableDatabase().insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * With a null orderBy, SQLite gives no guaranteed order. Each row is copied out before the
     * cursor closes.
     */
    public synchronized List<ContentValues> getAll(String table, String orderBy) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(table, null, null, null, null, null, orderBy)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    public synchronized void delete(String table, String mediaId) {
        // Deleting an id that has no row is not an error.
        getWritableDatabase().delete(table, "media_id = ?", new String[]{mediaId});
    }

    // DELETED MARKS AND LAST-PLAYED TIMES

    public synchronized List<String> getDeletedMediaIds() {
        List<String> ids = new ArrayList<>();
        // Only media explicitly marked with deleted = 1 are returned.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT media_id FROM media_state WHERE deleted = 1", null)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        return ids;
    }

    public synchronized void setMediaDeleted(String mediaId, boolean deleted) {
        // INSERT OR IGNORE creates the row only if it is absent, and the UPDATE then touches one
        // column. For example, setting the deleted mark keeps an existing last_played.
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO media_state (media_id) VALUES (?)", new Object[]{mediaId});
        getWritableDatabase().execSQL("UPDATE media_state SET deleted = ? WHERE media_id = ?", new Object[]{deleted ? 1 : 0, mediaId});
    }

    public synchronized void setLastPlayedTime(String mediaId, long timeMs) {
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO media_state (media_id) VALUES (?)", new Object[]{mediaId});
        getWritableDatabase().execSQL("UPDATE media_state SET last_played = ? WHERE media_id = ?", new Object[]{timeMs, mediaId});
    }

    /**
     * This runs one query per id. Ids with no row or a NULL last_played are left out of the map,
     * and duplicate ids collapse into one entry.
     */
    public synchronized Map<String, Date> getLastPlayedTimes(String[] mediaIds) {
        Map<String, Date> times = new HashMap<>();
        for (String mediaId : mediaIds) {
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT last_played FROM media_state WHERE media_id = ? AND last_played IS NOT NULL", new String[]{mediaId})) {
                if (c.moveToFirst()) {
                    times.put(mediaId, new Date(c.getLong(0)));
                }
            }
        }
        return times;
    }

    // API USAGE COUNTS

    public synchronized void incrementApiUsage(String className, String methodName) {
        // The first call inserts 0 and the update makes it 1; each later call adds 1.
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO api_usage VALUES (?, ?, 0)", new Object[]{className, methodName});
        getWritableDatabase().execSQL("UPDATE api_usage SET count = count + 1 WHERE class_name = ? AND method_name = ?",
                new Object[]{className, methodName});
    }

    public synchronized List<ApiUsage> getApiUsageData() {
        List<ApiUsage> list = new ArrayList<>();
        // No ORDER BY is given, so the rows come back in an unspecified order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT class_name, method_name, count FROM api_usage", null)) {
            while (c.moveToNext()) {
                list.add(new ApiUsage(c.getString(0), c.getString(1), c.getInt(2)));
            }
        }
        return list;
    }

    public synchronized void clearApiUsageData() {
        getWritableDatabase().delete("api_usage", null, null);
    }

    // CRASH LOGS

    public synchronized void addCrashLog(CrashLog crashLog) {
        // handled is stored as 1 or 0, and getCrashLogs turns it back with == 1.
        getWritableDatabase().execSQL("INSERT INTO crash_logs (sdk_version, stack_trace, crash_time, crash_data, handled)"
                        + " VALUES (?, ?, ?, ?, ?)", new Object[]{crashLog.getSdkVersion(), crashLog.getStackTrace(),
                crashLog.getCrashTime(), crashLog.getCrashData(), crashLog.isHandled() ? 1 : 0});
    }

    public synchronized List<CrashLog> getCrashLogs() {
        List<CrashLog> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT sdk_version, stack_trace, crash_time, crash_data, handled FROM crash_logs ORDER BY id", null)) {
            while (c.moveToNext()) {
                list.add(new CrashLog(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4) == 1));
            }
        }
        return list;
    }

    public synchronized void clearCrashLogs() {
        getWritableDatabase().delete("crash_logs", null, null);
    }
}
