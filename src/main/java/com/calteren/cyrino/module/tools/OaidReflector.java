/*
 * Reads an OAID from an optional manager class that is reached only through reflection, so this
 * module runs whether or not that class is present. isAvailable probes for the class once and
 * caches the answer. getOAID checks that answer, gets the singleton through its static
 * getInstance, calls getOAID(Context) on it, and turns every failure into an empty string.
 */
package com.calteren.cyrino.module.tools;

import android.content.Context;

import com.calteren.jm.base.utils.JMLog;

import java.lang.reflect.Method;

final class OaidReflector {

    private static final String TAG = "OaidReflector";
    private static final String CLASS_OAID_MANAGER = "com.calteren.jm.oaid.OAIDManager";

    /**
     * Null means the class has not been probed yet; after the first isAvailable call it holds the
     * result for the rest of the process.
     */
    private static volatile Boolean available;

    private OaidReflector() {}

    static boolean isAvailable() {
        if (available != null) {
            return available;
        }
        try {
            Class.forName(CLASS_OAID_MANAGER);
            available = true;
        } catch (ClassNotFoundException | LinkageError e) {
            JMLog.w(TAG, "OAIDManager not available, oaid disabled: " + e.getMessage());
            available = false;
        }
        return available;
    }

    static String getOAID(Context context) {
        if (context == null || !isAvailable()) {
            return "";
        }
        try {
            Object mgr = getInstance();
            Object result = mgr.getClass().getMethod("getOAID", Context.class).invoke(mgr, context);
            return result != null ? String.valueOf(result) : "";
        } catch (Exception e) {
            JMLog.e(TAG, "getOAID failed: " + e.getMessage());
            return "";
        }
    }

    private static Object getInstance() throws Exception {
        Class<?> cls = Class.forName(CLASS_OAID_MANAGER);
        Method getInstance = cls.getMethod("getInstance");
        return getInstance.invoke(null);
    }
}
