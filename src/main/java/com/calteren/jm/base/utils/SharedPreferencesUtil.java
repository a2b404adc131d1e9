/*
 * Static wrappers around Context.getSharedPreferences in private mode. Each call looks up the
 * named table again, then either reads one key with a fixed fallback or writes one key through an
 * Editor. Writes use apply, so they update the in-memory table at once, persist to disk
 * asynchronously and report no success or failure.
 */
package com.calteren.jm.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class SharedPreferencesUtil {
    /**
     * Throwing here blocks instantiation, even through reflection.
     */
    private SharedPreferencesUtil() { throw new IllegalStateException("Utility class"); }

    public static String readString(Context ctx, String tableName, String key) {
        SharedPreferences preferences = ctx.getSharedPreferences(tableName, Context.MODE_PRIVATE);
        // A missing key yields "" rather than null, so callers cannot tell it apart from a stored
        // empty string.
        return preferences.getString(key, "");
    }

    public static void writeString(Context ctx, String tableName, String key, String value) {
        SharedPreferences preferences = ctx.getSharedPreferences(tableName, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, value);
        // apply returns before the disk write finishes, but a read right after it already sees the
        // new value.
        edit.apply();
    }

    public static boolean readBool(Context ctx, String tableName, String key) {
        SharedPreferences preferences = ctx.getSharedPreferences(tableName, Context.MODE_PRIVATE);
        // A missing key reads as false.
        return preferences.getBoolean(key, false);
    }

    public static void writeBool(Context ctx, String tableName, String key, boolean value) {
        SharedPreferences preferences = ctx.getSharedPreferences(tableName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public static int readInt(Context ctx, String tableName, String key) {
        SharedPreferences preferences = ctx.getSharedPreferences(tableName, Context.MODE_PRIVATE);
        // A missing key reads as 0.
        return preferences.getInt(key, 0);
    }

    public static void writeInt(Context ctx, String tableName, String key,  int value) {
        SharedPreferences preferences = ctx.getSharedPreferences(tableName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public static void remove(Context ctx, String tableName, String key) {
        SharedPreferences preferences = ctx.getSharedPreferences(tableName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(key);
        // Removing a key that is absent is a no-op.
        edit.apply();
    }

    public static Map<String, ?> getAll(Context ctx, String tableName) {
        SharedPreferences preferences = ctx.getSharedPreferences(tableName, Context.MODE_PRIVATE);
        // Returns every entry in the table with mixed value types; the Android API says callers
        // must not modify this map.
        return preferences.getAll();
    }
}
