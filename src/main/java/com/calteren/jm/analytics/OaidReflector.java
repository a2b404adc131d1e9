/*
 * Reaches the optional OAID manager purely through reflection, so the analytics module compiles
 * and runs whether or not that class is on the classpath. Availability is probed once and cached.
 * Every call fetches the manager through its static getInstance and then invokes methods by name.
 * The manager's callback type is known only by name, so getOAIDAsync implements it with a dynamic
 * proxy that forwards the id to OaidCallback. Any reflective failure is logged. getOAIDAsync
 * answers "" when the manager is missing or the call throws.
 */
package com.calteren.jm.analytics;

import android.content.Context;

import com.calteren.jm.base.utils.JMLog;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * OaidReflector
 * <p>
 * 反射访问 com.calteren.jm.oaid.OAIDManager，避免硬依赖。
 */
final class OaidReflector {

    private static final String TAG = "OaidReflector";

    private static final String CLASS_OAID_MANAGER = "com.calteren.jm.oaid.OAIDManager";
    private static final String CLASS_GET_ID_CALLBACK = "com.calteren.jm.oaid.OAIDManager$GetIDCallBack";

    /**
     * Null means not yet probed; after the first isAvailable call it holds the cached result.
     */
    private static volatile Boolean available;

    private OaidReflector() {
    }

    interface OaidCallback {
        void onOaid(String oaid);
    }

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

    static void onCreate(String cert) {
        if (!isAvailable()) {
            return;
        }
        try {
            Object mgr = getInstance();
            Method m = mgr.getClass().getMethod("onCreate", String.class);
            m.invoke(mgr, cert);
        } catch (Exception e) {
            JMLog.e(TAG, "onCreate failed: " + e.getMessage());
        }
    }

    static void init(Context context) {
        if (!isAvailable()) {
            return;
        }
        try {
            Object mgr = getInstance();
            Method m = mgr.getClass().getMethod("init", Context.class);
            m.invoke(mgr, context);
        } catch (Exception e) {
            JMLog.e(TAG, "init failed: " + e.getMessage());
        }
    }

    static void getOAIDAsync(Context context, OaidCallback callback) {
        if (!isAvailable()) {
            if (callback != null) {
                callback.onOaid("");
            }
            return;
        }

        try {
            Object mgr = getInstance();

            Class<?> cbClz = Class.forName(CLASS_GET_ID_CALLBACK);
            Object proxy = Proxy.newProxyInstance(
                    cbClz.getClassLoader(),
                    new Class[]{cbClz},
                    (p, method, args) -> {
                        // Object methods get identity-based answers, so the manager can hash,
                        // compare or print the proxy without those calls reaching the id branch.
                        if (method.getDeclaringClass() == Object.class) {
                            String name = method.getName();
                            if ("hashCode".equals(name)) {
                                return System.identityHashCode(p);
                            }
                            if ("equals".equals(name)) {
                                return p == args[0];
                            }
                            if ("toString".equals(name)) {
                                return p.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(p));
                            }
                            return null;
                        }
                        // Only onIdCallBack with at least one argument forwards a value, and a
                        // null argument becomes "". Every other call returns null.
                        if ("onIdCallBack".equals(method.getName()) && args != null && args.length > 0) {
                            Object v = args[0];
                            String oaid = v == null ? "" : String.valueOf(v);
                            if (callback != null) {
                                callback.onOaid(oaid);
                            }
                        }
                        return null;
                    }
            );

            // getMethod matches exact parameter types, so it must use the reflected callback
            // class, not Object.
            Method m = mgr.getClass().getMethod("getOAIDAsync", Context.class, cbClz);
            m.invoke(mgr, context, proxy);
        } catch (Exception e) {
            JMLog.e(TAG, "getOAIDAsync failed: " + e.getMessage());
            // The caller is told "" on failure, so it is not left waiting for a callback that will
            // never arrive.
            if (callback != null) {
                callback.onOaid("");
            }
        }
    }

    /**
     * getInstance is invoked with a null receiver, which requires it to be a static no-argument
     * method.
     */
    private static Object getInstance() throws Exception {
        Class<?> clz = Class.forName(CLASS_OAID_MANAGER);
        Method getInstance = clz.getMethod("getInstance");
        return getInstance.invoke(null);
    }
}
