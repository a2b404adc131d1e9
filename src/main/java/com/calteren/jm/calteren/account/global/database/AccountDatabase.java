/*
 * Keeps the history of accounts on this device in one SQLite table keyed by account_id, through a
 * single process-wide instance built on BaseModuleDatabase. saveAccount writes with
 * replace-on-conflict, so saving the same id again overwrites its name, channel, token and last
 * login time. totalCount, queryWithCount and queryByAccountId read rows, map them through
 * fromCursor and close their cursor in finally. CalterenLoginCoordinator calls totalCount off the
 * UI thread to choose between the history dialog and the login dialog.
 */
package com.calteren.jm.calteren.account.global.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calteren.jm.base.database.BaseModuleDatabase;
import com.calteren.jm.calteren.account.global.model.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * 账号历史数据库。
 * <p>
 * - 数据库名：jm_calteren_account.db
 * - 表：t_account
 * - 主键：account_id
 * - 批量查询：queryWithCount()，支持 LIMIT，searchCount 不大于 0 时查全部。
 * - 删除：deleteByAccountId()。
 */
public class AccountDatabase extends BaseModuleDatabase {

    private static final String TABLE = "t_account";

    private static final String COL_ACCOUNT_ID = "account_id";
    private static final String COL_NAME = "name";
    private static final String COL_CHANNEL = "channel";
    private static final String COL_TOKEN = "token";
    private static final String COL_LAST_LOGIN_TIME = "last_login_time";

    private static final String DB_NAME = "jm_calteren_account.db";
    /**
     * Raising this value makes SQLite call onUpgrade, whose only branch handles versions below 2.
     */
    private static final int DB_VERSION = 2;

    /**
     * volatile makes the double-checked lock in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile AccountDatabase sInstance;

    private AccountDatabase(Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    /**
     * 单例入口。
     *
     * @param context 上下文
     */
    public static AccountDatabase getInstance(Context context) {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // racing threads from both building one. Only the context from the first call is used;
        // later context arguments are ignored.
        if (sInstance == null) {
            synchronized (AccountDatabase.class) {
                if (sInstance == null) {
                    sInstance = new AccountDatabase(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + COL_ACCOUNT_ID + " TEXT PRIMARY KEY, "
                + COL_NAME + " TEXT, "
                + COL_CHANNEL + " INTEGER, "
                + COL_TOKEN + " TEXT, "
                + COL_LAST_LOGIN_TIME + " TEXT"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            // Upgrading from version 1 drops every stored account instead of migrating rows. From
            // version 2 onward nothing happens.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    /**
     * 保存或更新账号记录。
     *
     * @param account 账号数据，accountId 不能为空
     * @return 插入/更新的行 ID，accountId 为空时返回 -1
     */
    public long saveAccount(Account account) {
        // A null account or missing id returns -1 without touching the database, the same value
        // insertWithOnConflict returns when an insert fails.
        if (account == null || account.accountId == null || account.accountId.isEmpty()) {
            return -1;
        }

        ContentValues cv = new ContentValues();
        cv.put(COL_ACCOUNT_ID, account.accountId);
        cv.put(COL_NAME, account.name);
        cv.put(COL_CHANNEL, account.channel);
        cv.put(COL_TOKEN, account.token);
        cv.put(COL_LAST_LOGIN_TIME, account.lastLoginTime);

        // A one-element array lets the lambda given to runWrite store its result. The result stays
        // -1 unless that write sets it.
        final long[] rowId = {-1};
        // On a duplicate account_id, REPLACE deletes the old row and inserts the new one, so the
        // returned row id can differ from the old one.
        runWrite(() -> rowId[0] = getWritableDatabase().insertWithOnConflict(
                TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE));

        return rowId[0];
    }

    /**
     * 统计所有账号总数。
     *
     * @return 总数，无结果返回 0
     */
    public int totalCount() {
        // COUNT(*) yields exactly one row, so the 0 fallback below is reached only when the cursor
        // is null or cannot move to that row.
        Cursor cursor = rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * 批量查询账号列表。
     *
     * @param searchCount 查多少条，不大于 0 时查全部
     * @return 账号列表，按最后登录时间降序
     */
    public List<Account> queryWithCount(int searchCount) {
        List<Account> result = new ArrayList<>();
        // For example, searchCount 5 becomes LIMIT "5", while 0 or -3 becomes null, which means no
        // LIMIT and every row.
        String limit = (searchCount > 0) ? String.valueOf(searchCount) : null;

        // last_login_time is a TEXT column, so newest-first order follows string comparison of the
        // stored values.
        Cursor cursor = query(TABLE, null, null, null, COL_LAST_LOGIN_TIME + " DESC", limit);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 删除账号。
     *
     * @param accountId 主键 ID
     * @return 删除的行数
     */
    public int deleteByAccountId(String accountId) {
        if (accountId == null || accountId.isEmpty()) {
            return 0;
        }
        // Returns the number of rows removed, which is 0 when no row has this id.
        return delete(TABLE, COL_ACCOUNT_ID + " = ?", new String[]{accountId});
    }

    /**
     * 根据 ID 查询单条记录。
     *
     * @param accountId 主键
     * @return 账号记录，未找到或参数非法返回 null
     */
    public Account queryByAccountId(String accountId) {
        if (accountId == null || accountId.isEmpty()) {
            return null;
        }
        // account_id is the primary key, so at most one row matches and only the first is read.
        Cursor cursor = query(TABLE, null, COL_ACCOUNT_ID + " = ?", new String[]{accountId}, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return fromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 将 Cursor 转为 Account 对象。
     */
    private Account fromCursor(Cursor cursor) {
        Account acc = new Account();
        // The query passes a null projection, so all columns are present. getColumnIndexOrThrow
        // throws IllegalArgumentException if a column is missing.
        acc.accountId = cursor.getString(cursor.getColumnIndexOrThrow(COL_ACCOUNT_ID));
        acc.name = cursor.getString(cursor.getColumnIndexOrThrow(COL_NAME));
        acc.channel = cursor.getInt(cursor.getColumnIndexOrThrow(COL_CHANNEL));
        acc.token = cursor.getString(cursor.getColumnIndexOrThrow(COL_TOKEN));
        acc.lastLoginTime = cursor.getString(cursor.getColumnIndexOrThrow(COL_LAST_LOGIN_TIME));
        return acc;
    }
}
