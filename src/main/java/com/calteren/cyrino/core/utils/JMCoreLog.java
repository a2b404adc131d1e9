/*
 * Wraps android.util.Log and drops every message while debug mode is off; debug mode starts on.
 * Each level has overloads that take no tag, a String tag or a class. The form without a tag
 * derives the tag from the calling class on the stack, and the class form uses the class's simple
 * name. Each emitted message is prefixed with the calling method, file and line, found by walking
 * the stack to the first frame after this class's own frames.
 */
package com.calteren.cyrino.core.utils;

import android.util.Log;

/**
 * Tag-aware logging utility.
 *
 * <p>Log levels: DEBUG, INFO, WARN, ERROR.
 * <p>Notice: all log only print in debug mode!
 */
public class JMCoreLog {

    private static final String DEFAULT_TAG = "JMCoreLog";
    /**
     * checkTag cuts longer tags to this length.
     */
    private static final int MAX_TAG_LENGTH = 23;
    /**
     * volatile, so a change made through setDebugMode is seen by logging calls on other threads.
     */
    private static volatile boolean sDebugMode = true;

    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }

    public static boolean isDebugMode() {
        return sDebugMode;
    }

    // ---- Debug ----

    public static void d(String message) {
        // The early return skips the stack walk in callerTag when logging is off.
        if (!sDebugMode) return;
        d(callerTag(), message);
    }

    public static void d(String tag, String message) {
        if (!sDebugMode) return;
        Log.d(checkTag(tag), buildLogMessage(message));
    }

    public static void d(Class<?> cls, String message) {
        // Class overloads skip the debug check themselves; the String-tag overload they delegate
        // to performs it.
        d(tagOf(cls), message);
    }

    // ---- Info ----

    public static void i(String message) {
        if (!sDebugMode) return;
        i(callerTag(), message);
    }

    public static void i(String tag, String message) {
        if (!sDebugMode) return;
        Log.i(checkTag(tag), buildLogMessage(message));
    }

    public static void i(Class<?> cls, String message) {
        i(tagOf(cls), message);
    }

    // ---- Warn ----

    public static void w(String message) {
        if (!sDebugMode) return;
        w(callerTag(), message);
    }

    public static void w(String tag, String message) {
        if (!sDebugMode) return;
        Log.w(checkTag(tag), buildLogMessage(message));
    }

    public static void w(Class<?> cls, String message) {
        w(tagOf(cls), message);
    }

    public static void w(String tag, String message, Throwable tr) {
        if (!sDebugMode) return;
        Log.w(checkTag(tag), buildLogMessage(message), tr);
    }

    public static void w(Class<?> cls, String message, Throwable tr) {
        w(tagOf(cls), message, tr);
    }

    // ---- Error ----

    public static void e(String message) {
        if (!sDebugMode) return;
        e(callerTag(), message);
    }

    public static void e(String tag, String message) {
        if (!sDebugMode) return;
        Log.e(checkTag(tag), buildLogMessage(message));
    }

    public static void e(Class<?> cls, String message) {
        e(tagOf(cls), message);
    }

    public static void e(String tag, String message, Throwable tr) {
        if (!sDebugMode) return;
        Log.e(checkTag(tag), buildLogMessage(message), tr);
    }

    public static void e(Class<?> cls, String message, Throwable tr) {
        e(tagOf(cls), message, tr);
    }

    // ---- Helpers ----

    private static String tagOf(Class<?> cls) {
        // getSimpleName of an anonymous class is empty, and checkTag maps that empty tag to the
        // default as well.
        if (cls == null) return DEFAULT_TAG;
        return cls.getSimpleName();
    }

    private static String checkTag(String tag) {
        // A 30-character tag keeps its first 23 characters, and a blank tag becomes DEFAULT_TAG.
        if (tag == null || tag.trim().isEmpty()) return DEFAULT_TAG;
        if (tag.length() > MAX_TAG_LENGTH) {
            return tag.substring(0, MAX_TAG_LENGTH);
        }
        return tag;
    }

    /**
     * Auto-detect caller class name as log tag.
     */
    private static String callerTag() {
        try {
            StackTraceElement caller = findCaller();
            if (caller != null) {
                String className = caller.getClassName();
                // Extract simple class name (strip package and inner class suffix)
                int dotIndex = className.lastIndexOf('.');
                if (dotIndex >= 0) {
                    className = className.substring(dotIndex + 1);
                }
                int dollarIndex = className.indexOf('$');
                // Uses > 0 so that a name starting with '$' stays whole, while "Outer$1" becomes
                // "Outer".
                if (dollarIndex > 0) {
                    className = className.substring(0, dollarIndex);
                }
                if (!className.isEmpty()) return className;
            }
        } catch (Exception ignored) {
        }
        return DEFAULT_TAG;
    }

    /**
     * Walk the stack to find the first frame outside of JMCoreLog.
     */
    private static StackTraceElement findCaller() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (stack == null) return null;
        boolean passedSelf = false;
        // Frames before the first JMCoreLog frame, such as getStackTrace itself, are skipped. All
        // consecutive JMCoreLog frames are then passed over, so chained overload calls still
        // resolve to the outside caller.
        for (StackTraceElement element : stack) {
            String cls = element.getClassName();
            if (cls.equals(JMCoreLog.class.getName())) {
                passedSelf = true;
                continue;
            }
            if (passedSelf) {
                return element;
            }
        }
        return null;
    }

    /**
     * Prepend caller info to the message for easy tracing.
     */
    private static String buildLogMessage(String message) {
        if (message == null) message = "null";
        try {
            StackTraceElement caller = findCaller();
            if (caller != null) {
                String fileName = caller.getFileName();
                int lineNumber = caller.getLineNumber();
                String methodName = caller.getMethodName();
                // Gives output such as "[onCreate(MainActivity.java:42)]: hello".
                return String.format("[%s(%s:%d)]: %s", methodName, fileName, lineNumber, message);
            }
        } catch (Exception ignored) {
        }
        return message;
    }
}
