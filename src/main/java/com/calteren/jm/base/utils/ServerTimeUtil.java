package com.calteren.jm.base.utils;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Server time calibration helper
 * <p>
 * - Provides unified time access for SDK and game scenarios
 * - Avoids direct dependency on System.currentTimeMillis in SOME situations
 * - Adjusts display/calculation time using server time deltas (based on elapsedRealtime)
 */
public final class ServerTimeUtil {
    private static final String TAG = "ServerTimeUtil";

    /**
     * Time sync status
     */
    private static volatile boolean sSynced = false;

    /**
     * Server timestamp from the last sync, in milliseconds
     */
    private static volatile long sServerTimeAtSyncMs = 0L;

    /**
     * SystemClock.elapsedRealtime value recorded at the last sync
     */
    private static volatile long sElapsedAtSyncMs = 0L;

    private ServerTimeUtil() { }

    /**
     * Sync using a millisecond timestamp
     */
    public static void syncMillis(long serverTimeMs) {
        // Zero and negative values are ignored and leave any earlier sync in place.
        if (serverTimeMs <= 0) {
            return;
        }
        sServerTimeAtSyncMs = serverTimeMs;
        // elapsedRealtime is unaffected by the user changing the wall clock and keeps counting in
        // deep sleep, so the derived time does not jump with local clock edits.
        sElapsedAtSyncMs = SystemClock.elapsedRealtime();
        // Set last, so a reader that sees true also sees the two timestamps written before it.
        sSynced = true;
        JMLog.i(TAG, "[syncMillis] server time synced: " + serverTimeMs);
    }

    /**
     * Sync using a second-level timestamp
     */
    public static void syncSeconds(long serverTimeSeconds) {
        syncMillis(serverTimeSeconds * 1000L);
    }

    /**
     * Unified entry: infer units based on timestamp range
     * - < 100,000,000,000 treated as seconds
     * - >= 100,000,000,000 treated as milliseconds
     */
    public static void syncAuto(long serverTime) {
        if (serverTime <= 0) {
            return;
        }
        // e.g. 1,700,000,000 is taken as seconds and stored as 1,700,000,000,000 ms. A value of
        // 100,000,000,000 or more is used as milliseconds unchanged.
        if (serverTime < 100_000_000_000L) {
            syncSeconds(serverTime);
        } else {
            syncMillis(serverTime);
        }
    }

    /**
     * Whether time has been synced
     */
    public static boolean isSynced() {
        return sSynced;
    }

    /**
     * Time calculated based on server ms delta
     * If not synced, falls back to local time
     */
    public static long currentTimeMillis() {
        if (!sSynced) {
            return System.currentTimeMillis();
        }
        // e.g. synced to 1,000,000 ms at elapsed 5,000; at elapsed 8,000 this returns 1,003,000.
        long offset = SystemClock.elapsedRealtime() - sElapsedAtSyncMs;
        return sServerTimeAtSyncMs + offset;
    }

    /**
     * Time calculated based on server second delta
     * If not synced, falls back to local time
     */
    public static long currentTimeSeconds() {
        // Integer division truncates, so 1,999 ms gives 1 s.
        return currentTimeMillis() / 1000L;
    }

    /**
     * Time zone
     */
    public static String timeZoneName() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Offset from UTC, in seconds
     */
    public static String timeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        // getOffset returns ms
        int offsetMs = tz.getOffset(currentTimeMillis());
        return String.valueOf(offsetMs / 1000);
    }

    /**
     * Get offset from UTC as a formatted string, e.g., `+08:00`
     */
    public static String timeZoneOffsetString() {
        TimeZone tz = TimeZone.getDefault();
        int offsetMs = tz.getOffset(currentTimeMillis());
        // The sign comes from whole minutes, so e.g. -19,800,000 ms gives -330 minutes and then
        // "-05:30". Locale.US keeps ASCII digits.
        int minutes = offsetMs / (60 * 1000);
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        int hours = minutes / 60;
        minutes = minutes % 60;
        return String.format(Locale.US, "%c%02d:%02d", sign, hours, minutes);
    }

    /**
     * Get human-readable time string based on server time
     *
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String currentTimeString() {
        // A new formatter on each call, because SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date(currentTimeMillis()));
    }

    /**
     * Get human-readable time string based on server time **with a specific time zone**
     *
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String currentTimeString(TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(timeZone);
        return format.format(new Date(currentTimeMillis()));
    }

    /**
     * Get time zone name, such as Asia/Shanghai, America/New_York
     */
    public static String timeZoneName(TimeZone timeZone) {
        return timeZone.getID();
    }

    /**
     * Get offset from UTC at the current (server) time, in seconds
     */
    public static String timeZoneOffset(TimeZone timeZone) {
        int offsetMs = timeZone.getOffset(currentTimeMillis());
        return String.valueOf(offsetMs / 1000);
    }

    /**
     * Get offset from UTC at the current (server) time, as a formatted string, e.g., `+08:00`
     */
    public static String timeZoneOffsetString(TimeZone timeZone) {
        int offsetMs = timeZone.getOffset(currentTimeMillis());
        int minutes = offsetMs / (60 * 1000);
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        int hours = minutes / 60;
        minutes = minutes % 60;
        return String.format(Locale.US, "%c%02d:%02d", sign, hours, minutes);
    }

    /**
     * Get human-readable local time string
     *
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String localCurrentTimeString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Get local time offset from UTC as a formatted string, e.g., `+08:00`
     */
    public static String localTimeZoneOffsetString() {
        TimeZone tz = TimeZone.getDefault();
        int offsetMs = tz.getOffset(System.currentTimeMillis());
        int minutes = offsetMs / (60 * 1000);
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        int hours = minutes / 60;
        minutes = minutes % 60;
        return String.format(Locale.US, "%c%02d:%02d", sign, hours, minutes);
    }


    /**
     * Parse string to time zone
     * Recommend String like "Asia/Shanghai", "America/New_York"
     *
     * @return null if input is null or empty
     */
    public static TimeZone parseTimeZone(String timeZoneId) {
        if (timeZoneId == null) {
            return null;
        }
        String id = timeZoneId.trim();
        if (id.isEmpty()) {
            return null;
        }
        // The id is lower-cased so the "utc"/"gmt" prefix test ignores case. e.g.
        // "UTC+8" leaves "+8" and is looked up as "GMT+8".
        String lower = id.toLowerCase();
        String offsetStr = id;
        if (lower.startsWith("utc") || lower.startsWith("gmt")) {
            offsetStr = id.substring(3).trim();
        }

        if (offsetStr.startsWith("+") || offsetStr.startsWith("-")) {
            return TimeZone.getTimeZone("GMT" + offsetStr);
        } else {
            // Non-offset ids go to TimeZone.getTimeZone unchanged, which returns GMT for ids it
            // does not recognise, so non-empty input never yields null.
            return TimeZone.getTimeZone(id);
        }
    }
}
