package com.calteren.jm.base.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Logging:
 * - Controlled by the debug switch: When false, do not print logs
 * - Controlled by external flag file: If the jm_log file exists in external storage, enable more verbose logs (d/i are printed)
 * - w/e level: Printed without the verbose flag, but controlled by the debug switch
 * - Tag auto-deduced when not given: Tag is simple class name, truncated to android limit (23 chars)
 */
public class JMLog {
    private static final String DEFAULT_TAG = "JMLog";
    private static final int MAX_TAG_LENGTH = 23;

    /**
     * External enhanced log flag file, under the external storage directory
     * It is a file without extension
     */
    private static final String VERBOSE_FLAG_FILE = "jm_log";

    /**
     * Main switch: logs will be printed only when true
     */
    private static volatile boolean sDebugMode = true;

    /**
     * Extra verbose logs (d/i)
     */
    private static volatile boolean sVerboseMode = false;

    static {
        // Read once when the class loads. Creating or deleting the flag file later has no effect
        // until setVerboseMode is called or the process restarts.
        sVerboseMode = checkVerboseFlagFile();
    }

    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }

    public static boolean isDebugMode() {
        return sDebugMode;
    }

    /**
     * To enable verbose mode logs, place a
     * `jm_log` file (no extension) in external storage. Verbose mode can also be controlled via this method
     */
    public static void setVerboseMode(boolean verbose) {
        sVerboseMode = verbose;
    }

    /**
     * Whether enhanced logging is enabled for debugging (empty file jm_log in external storage determines this)
     * You can avoid some performance penalties by checking this flag in calling code when generating complex log strings
     */
    public static boolean isVerboseMode() {
        return sVerboseMode;
    }


    /**
     * d/i
     */
    public static void d(String msg) {
        // d and i print only when both switches are on. w and e need only sDebugMode.
        if (sDebugMode && sVerboseMode) { // Verbose logs
            Log.d(checkTag(callerTag()), buildLogMessage(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (sDebugMode && sVerboseMode) { // Verbose logs
            Log.d(checkTag(tag), buildLogMessage(msg));
        }
    }

    public static void d(Class<?> tagKlass, String msg) {
        if (sDebugMode && sVerboseMode) { // Verbose logs
            Log.d(checkTag(tagOf(tagKlass)), buildLogMessage(msg));
        }
    }

    public static void i(String msg) {
        if (sDebugMode && sVerboseMode) { // Verbose logs
            Log.i(checkTag(callerTag()), buildLogMessage(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (sDebugMode && sVerboseMode) { // Verbose logs
            Log.i(checkTag(tag), buildLogMessage(msg));
        }
    }

    public static void i(Class<?> tagKlass, String msg) {
        if (sDebugMode && sVerboseMode) { // Verbose logs
            Log.i(checkTag(tagOf(tagKlass)), buildLogMessage(msg));
        }
    }

    /**
     * w/e
     */
    public static void w(String msg) {
        if (!sDebugMode) {
            return;
        }

        Log.w(checkTag(callerTag()), buildLogMessage(msg));
    }

    public static void w(String tag, String msg) {
        if (!sDebugMode) {
            return;
        }

        Log.w(checkTag(tag), buildLogMessage(msg));
    }

    public static void w(Class<?> tagKlass, String msg) {
        if (!sDebugMode) {
            return;
        }

        Log.w(checkTag(tagOf(tagKlass)), buildLogMessage(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (!sDebugMode) {
            return;
        }

        Log.w(checkTag(tag), buildLogMessage(msg), tr);
    }

    public static void w(Class<?> tagKlass, String msg, Throwable tr) {
        if (!sDebugMode) {
            return;
        }

        Log.w(checkTag(tagOf(tagKlass)), buildLogMessage(msg), tr);
    }

    public static void e(String msg) {
        if (!sDebugMode) {
            return;
        }

        Log.e(checkTag(callerTag()), buildLogMessage(msg));
    }

    public static void e(String tag, String msg) {
        if (!sDebugMode) {
            return;
        }

        Log.e(checkTag(tag), buildLogMessage(msg));
    }

    public static void e(Class<?> tagKlass, String msg) {
        if (!sDebugMode) {
            return;
        }

        Log.e(checkTag(tagOf(tagKlass)), buildLogMessage(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (!sDebugMode) {
            return;
        }

        Log.e(checkTag(tag), buildLogMessage(msg), tr);
    }

    public static void e(Class<?> tagKlass, String msg, Throwable tr) {
        if (!sDebugMode) {
            return;
        }

        Log.e(checkTag(tagOf(tagKlass)), buildLogMessage(msg), tr);
    }

    private static String tagOf(Class<?> tagKlass) {
        return tagKlass == null ? DEFAULT_TAG : tagKlass.getSimpleName();
    }

    private static String checkTag(String tag) {
        // A null or blank tag becomes DEFAULT_TAG. A longer tag keeps only its first 23
        // characters, so a 30-character class name loses its last 7.
        if (tag == null || tag.trim().isEmpty()) {
            return DEFAULT_TAG;
        }
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    /**
     * Try to obtain current method call tag
     */
    private static String callerTag() {
        try {
            // Keeps the simple name of the caller's outermost class: "a.b.Foo$Bar" gives "Foo". A
            // '$' at index 0 is kept, because only index > 0 cuts. An empty result or any
            // exception falls back to DEFAULT_TAG.
            StackTraceElement stack = findCaller();
            if (stack != null) {
                String callerClz = stack.getClassName();
                int dotIndex = callerClz.lastIndexOf('.');
                if (dotIndex >= 0) {
                    callerClz = callerClz.substring(dotIndex + 1);
                }
                int dollarIndex = callerClz.indexOf('$');
                if (dollarIndex > 0) {
                    callerClz = callerClz.substring(0, dollarIndex);
                }
                if (!callerClz.isEmpty()) {
                    return callerClz;
                }
            }
        } catch (Exception ignored) { }
        return DEFAULT_TAG;
    }

    private static StackTraceElement findCaller() {
        // Returns the first frame that comes after a JMLog frame. Frames above JMLog (the
        // stack-trace call itself) are skipped. Nested JMLog helpers are passed over, so the
        // result is the code that called into JMLog.
        StackTraceElement stacks[] = Thread.currentThread().getStackTrace();
        if (stacks == null) {
            return null;
        }

        boolean meEncountered = false;
        for (StackTraceElement trace : stacks) {
            if (trace.getClassName().equals(JMLog.class.getName())) {
                meEncountered = true;
                continue;
            }
            if (!meEncountered) {
                continue;
            }
            return trace;
        }

        return null;
    }

    /**
     * Attempt to add caller method and log line numbers
     */
    private static String buildLogMessage(String content) {
        // A null message is printed as the text "null", never dropped.
        if (content == null) {
            content = "null";
        }
        try {
            StackTraceElement stack = findCaller();
            if (stack != null) {
                String fileName = stack.getFileName();
                int line = stack.getLineNumber();
                // e.g. "[onCreate(MainActivity.java:42)]: msg". A frame without file info prints
                // "null" in place of the file name.
                return String.format("[%s(%s:%d)]: %s", stack.getMethodName(), fileName, line, content);
            }
        } catch (Exception ignored) { }
        return content;
    }

    private static boolean checkVerboseFlagFile() {
        // Any exception while resolving external storage counts as "no flag file".
        try {
            File flagFile = new File(Environment.getExternalStorageDirectory(), VERBOSE_FLAG_FILE);
            return flagFile.exists();
        } catch (Exception ignored) { }

        return false;
    }
}
