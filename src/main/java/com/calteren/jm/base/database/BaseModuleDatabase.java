/*
 * Base SQLite helper for module databases. Subclasses provide the schema callbacks that
 * SQLiteOpenHelper requires. Inserts and deletes go through runWrite, which holds a lock on this
 * helper and turns exceptions into log lines. Reads open the readable database directly, with no
 * lock.
 */
package com.calteren.jm.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.calteren.jm.base.utils.JMLog;

/**
 * 模块数据库基类：写操作在调用线程同步执行并串行化，读写出错时记录日志并返回空结果。
 */
public abstract class BaseModuleDatabase extends SQLiteOpenHelper {

    private static final String TAG = "BaseModuleDatabase";

    /**
     * One lock per helper instance, so writes are kept apart only among callers that share this
     * helper object.
     */
    private final Object writeLock = new Object();

    protected BaseModuleDatabase(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /** 插入一行，返回行 ID，失败返回 -1。 */
    public long insert(String table, ContentValues values) {
        // A one-element array lets the lambda hand back its result; it stays -1 when runWrite
        // catches an exception, and SQLiteDatabase.insert itself also returns -1 when the row
        // cannot be inserted.
        final long[] rowId = {-1};
        runWrite(() -> rowId[0] = getWritableDatabase().insert(table, null, values));
        return rowId[0];
    }

    /** 查询，出错返回 null。limit 为 null 时不限条数。 */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String orderBy, String limit) {
        try {
            // The caller owns the returned cursor and has to close it; a null return means the
            // query failed and was logged.
            return getReadableDatabase().query(table, columns, selection, selectionArgs,
                    null, null, orderBy, limit);
        } catch (Exception e) {
            JMLog.e(TAG, "[query] " + table + " error: " + e.getMessage());
            return null;
        }
    }

    /** 删除，返回删除的行数，出错返回 0。 */
    public int delete(String table, String whereClause, String[] whereArgs) {
        // Stays 0 when runWrite catches an exception, so the caller cannot tell a failed delete
        // from one that matched no rows.
        final int[] count = {0};
        runWrite(() -> count[0] = getWritableDatabase().delete(table, whereClause, whereArgs));
        return count[0];
    }

    /** 原始查询，出错返回 null。 */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return getReadableDatabase().rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            JMLog.e(TAG, "[rawQuery] error: " + e.getMessage());
            return null;
        }
    }

    /** 在调用线程同步执行写操作；同一数据库的写操作互斥，异常被记录而不抛出。 */
    public void runWrite(Runnable write) {
        // Only writes take this lock; query and rawQuery can run at the same time as a write.
        synchronized (writeLock) {
            try {
                write.run();
            } catch (Exception e) {
                JMLog.e(TAG, "[runWrite] error: " + e.getMessage());
            }
        }
    }
}
