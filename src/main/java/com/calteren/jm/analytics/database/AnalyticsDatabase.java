/*
 * Stores pending analytics events in one SQLite table behind a lazily created singleton. save
 * inserts a row stamped with the value from ServerTimeUtil.currentTimeMillis(), and query reads
 * rows back oldest first as PendingEvent objects. The ids those objects carry are what deleteById
 * and deleteByIds take to remove rows. trimIfExceeded counts the rows and wipes the whole table
 * once the count passes MAX_COUNT.
 */
package com.calteren.jm.analytics.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calteren.jm.base.database.BaseModuleDatabase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ServerTimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Analytics 事件持久化。
 * <p>
 * 每条 PendingEvent 持有 entity 文本、事件名与记录时间；
 * 总条数超过 MAX_COUNT 时整表清空。
 */
public class AnalyticsDatabase extends BaseModuleDatabase {

    private static final String DB_NAME = "jm_analytics.db";
    private static final int DB_VERSION = 1;
    /**
     * Row ceiling checked by trimIfExceeded with a strict greater-than, so 50000 rows are kept and
     * 50001 clear the table.
     */
    private static final int MAX_COUNT = 50000;

    private static final String TABLE = "t_track_event";
    private static final String COL_ID = "id";
    private static final String COL_ENTITY = "entity";
    private static final String COL_EVENT_NAME = "event_name";
    private static final String COL_RECORD_TIME = "record_time";

    /**
     * volatile is needed by the double-checked locking in getInstance, so other threads never see
     * a half-built instance.
     */
    private static volatile AnalyticsDatabase sInstance;

    private AnalyticsDatabase(Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    public static AnalyticsDatabase getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AnalyticsDatabase.class) {
                if (sInstance == null) {
                    // The application context is kept rather than the caller's, so a singleton
                    // living for the whole process does not hold on to a short-lived context.
                    sInstance = new AnalyticsDatabase(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is AUTOINCREMENT, so SQLite does not hand out the id of a deleted row again.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_ENTITY + " TEXT, "
                + COL_EVENT_NAME + " TEXT, "
                + COL_RECORD_TIME + " INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long save(String entity, String eventName) {
        ContentValues values = new ContentValues();
        values.put(COL_ENTITY, entity);
        values.put(COL_EVENT_NAME, eventName);
        values.put(COL_RECORD_TIME, ServerTimeUtil.currentTimeMillis());
        return insert(TABLE, values);
    }

    /**
     * A limit of zero or less passes null instead of a row count. Rows are sorted by record_time
     * ascending, and rows with equal times have no fixed order among them.
     */
    public List<PendingEvent> query(int limit) {
        List<PendingEvent> list = new ArrayList<>();
        Cursor cursor = query(TABLE, null, null, null,
                COL_RECORD_TIME + " ASC", limit > 0 ? String.valueOf(limit) : null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    PendingEvent pe = new PendingEvent();
                    // Columns are looked up by name, so a missing column throws
                    // IllegalArgumentException. The cursor is closed in finally in either case.
                    pe.id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID));
                    pe.entity = cursor.getString(cursor.getColumnIndexOrThrow(COL_ENTITY));
                    pe.eventName = cursor.getString(cursor.getColumnIndexOrThrow(COL_EVENT_NAME));
                    pe.recordTime = cursor.getLong(cursor.getColumnIndexOrThrow(COL_RECORD_TIME));
                    list.add(pe);
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    public int deleteById(long id) {
        return delete(TABLE, COL_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Builds one placeholder per id, so values are bound rather than pasted into the SQL. For
     * example, ids [3,7,9] give "id IN (?,?,?)" with args {"3","7","9"}. A null or empty list
     * returns 0 without touching the database.
     */
    public int deleteByIds(List<Long> ids) {
        if (ids == null || ids.isEmpty()) return 0;
        StringBuilder where = new StringBuilder();
        String[] args = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) where.append(",");
            where.append("?");
            args[i] = String.valueOf(ids.get(i));
        }
        return delete(TABLE, COL_ID + " IN (" + where + ")", args);
    }

    public int totalCount() {
        Cursor cursor = rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        int count = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    public void deleteAll() {
        delete(TABLE, null, null);
    }

    /**
     * Returns true only when it cleared the table, and then every row is removed, not just the
     * excess over the ceiling.
     */
    public boolean trimIfExceeded() {
        int count = totalCount();
        if (count > MAX_COUNT) {
            deleteAll();
            JMLog.i("AnalyticsDatabase", "trimIfExceeded: cleared " + count + " events (limit=" + MAX_COUNT + ")");
            return true;
        }
        return false;
    }

    /**
     * Row holder filled by query. id is the primary key to pass to the delete methods.
     */
    public static class PendingEvent {
        public long id;
        public String entity;
        public String eventName;
        public long recordTime;
    }
}
