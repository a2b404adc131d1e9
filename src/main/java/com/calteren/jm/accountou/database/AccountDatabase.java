/*
 * Persists previously logged-in accounts in one SQLite table keyed by account id, through a single
 * shared instance built on BaseModuleDatabase. saveAccount upserts a row, totalCount and
 * queryWithCount read the table back as a count or as newest-first Account objects built by
 * fromCursor, and deleteByAccountId removes one row.
 */
package com.calteren.jm.accountou.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calteren.jm.accountou.model.Account;
import com.calteren.jm.base.database.BaseModuleDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏账户数据库，存放历史登录过的账号信息
 */
public class AccountDatabase extends BaseModuleDatabase {

    private static final String DB_NAME = "jm_account.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE = "t_account";

    private static final String COL_ACCOUNT_ID = "account_id";
    private static final String COL_NAME = "name";
    private static final String COL_CHANNEL = "channel";
    private static final String COL_TOKEN = "token";
    private static final String COL_LAST_LOGIN_TIME = "last_login_time";

    private static volatile AccountDatabase sInstance;

    private AccountDatabase(Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    /**
     * Double-checked locking on the volatile field creates one instance; only the first call's
     * context is used, later contexts are ignored.
     */
    public static AccountDatabase getInstance(Context context) {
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
        // account_id is the primary key, so at most one row exists per account; channel is stored
        // as INTEGER and last_login_time as TEXT.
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
        // no-op
    }

    /**
     * 保存/更新一条账户记录（按 accountId 主键）。
     *
     * @return 行 id，失败返回 -1
     */
    public long saveAccount(Account a) {
        // A null account or a missing or empty id returns -1 without touching the database.
        if (a == null || a.accountId == null || a.accountId.isEmpty()) {
            return -1L;
        }
        ContentValues cv = new ContentValues();
        cv.put(COL_ACCOUNT_ID, a.accountId);
        cv.put(COL_NAME, a.name);
        cv.put(COL_CHANNEL, a.channel);
        cv.put(COL_TOKEN, a.token);
        cv.put(COL_LAST_LOGIN_TIME, a.lastLoginTime);

        // The one-element array lets the write block hand the row id out of the lambda; it stays
        // -1 unless that block assigns it.
        final long[] result = {-1L};
        runWrite(() -> {
            SQLiteDatabase db = getWritableDatabase();
            // CONFLICT_REPLACE deletes any existing row with the same account_id and inserts the
            // new one, so logging in again refreshes name, token and time instead of failing.
            result[0] = db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        });
        return result[0];
    }

    /**
     * 全表行数
     */
    public int totalCount() {
        // A null cursor or an empty result both yield 0, and the finally block closes the cursor
        // on every path, including the early return.
        Cursor c = rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        if (c == null) return 0;
        try {
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } finally {
            c.close();
        }
        return 0;
    }

    /**
     * 查询账户，按照 lastLoginTime 降序排列
     *
     * @param limit 最大返回条数，<=0 表示不限制
     * @return 结果列表（不会返回 null）
     */
    public List<Account> queryWithCount(int limit) {
        List<Account> result = new ArrayList<>();

        String orderBy = COL_LAST_LOGIN_TIME + " DESC";
        // A limit of 0 or less passes no limit string and returns every row; since last_login_time
        // is TEXT, DESC compares as text, so "20" sorts above "19" for values of equal length.
        String limitStr = limit > 0 ? String.valueOf(limit) : null;

        Cursor c = query(TABLE, null, null, null, orderBy, limitStr);
        if (c == null) {
            return result;
        }
        try {
            while (c.moveToNext()) {
                result.add(fromCursor(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * 按 accountId 删除
     *
     * @return 受影响行数
     */
    public int deleteByAccountId(String accountId) {
        // Null or empty ids return 0 without a query; the id is bound as a ? argument rather than
        // concatenated into the SQL.
        if (accountId == null || accountId.isEmpty()) return 0;
        return delete(TABLE, COL_ACCOUNT_ID + " = ?", new String[]{accountId});
    }

    private Account fromCursor(Cursor c) {
        Account a = new Account();
        a.accountId = c.getString(c.getColumnIndexOrThrow(COL_ACCOUNT_ID));
        a.name = c.getString(c.getColumnIndexOrThrow(COL_NAME));
        a.channel = c.getInt(c.getColumnIndexOrThrow(COL_CHANNEL));
        a.token = c.getString(c.getColumnIndexOrThrow(COL_TOKEN));
        a.lastLoginTime = c.getString(c.getColumnIndexOrThrow(COL_LAST_LOGIN_TIME));
        return a;
    }
}
