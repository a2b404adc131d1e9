/*
 * Wraps Firebase Analytics in a lazily created singleton. init obtains FirebaseAnalytics once from
 * the application context, then requests the app instance ID asynchronously and passes it to
 * whichever listener is set when the request completes. onEventLogin and onEventPurchase send
 * "login" and "purchase" events, converting their parameter maps to Bundles through toBundle.
 * Events sent before a successful init are logged as errors and dropped.
 */
package com.calteren.jm.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;

import java.util.Map;

public class FirebaseAnalyticsImpl {
    private static final String TAG = "FirebaseAnalytics";

    public static final String CHANNEL_NAME = "jm-firebase-analytics";
    public static final String CHANNEL_VERSION = "1.5.0";

    // Firebase Analytics 应用实例 ID（用于唯一识别设备/应用实例）
    public interface OnFirebaseIdListener {
        void onFirebaseIdReady(String firebaseId);
    }
    /**
     * Read only inside the completion of the ID request, so a listener set after that request
     * finishes does not receive the ID.
     */
    private OnFirebaseIdListener mIdListener;

    private FirebaseAnalytics mAnalytics;
    private static volatile FirebaseAnalyticsImpl mInstance;

    public static FirebaseAnalyticsImpl getInstance() {
        if (mInstance == null) {
            synchronized (FirebaseAnalyticsImpl.class) {
                if (mInstance == null) {
                    mInstance = new FirebaseAnalyticsImpl();
                }
            }
        }
        return mInstance;
    }

    /** 注册 Firebase ID 获取回调；须在 {@link #init()} 之前调用 */
    public void setOnFirebaseIdListener(OnFirebaseIdListener listener) {
        mIdListener = listener;
    }

    /** 使用 {@link JMBase#getAppContext()} 初始化，无参便利方法 */
    public void init() {
        init(JMBase.getAppContext());
    }

    public void init(Context context) {
        // A repeat init skips creation but still fetches the ID again. A null context leaves
        // mAnalytics null, so the fetch returns early.
        if (mAnalytics == null && context != null) {
            try {
                // The application context is used so that the analytics instance is not tied to a
                // short-lived activity.
                mAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
            } catch (Exception e) {
                JMLog.e(TAG, "Failed to init FirebaseAnalytics", e);
                // Returning here skips the ID fetch, which could not work without an instance.
                return;
            }
        }
        JMLog.i(TAG, "init OK, auto collection enabled (first_open/session_start auto reported)");
        fetchAppInstanceId();
    }

    private void fetchAppInstanceId() {
        if (mAnalytics == null) {
            return;
        }
        try {
            mAnalytics.getAppInstanceId().addOnCompleteListener(task -> {
                // A failed task and a successful task with a null result are both treated as
                // failure.
                String id = task.isSuccessful() ? task.getResult() : null;
                if (id != null) {
                    JMLog.i(TAG, "[fetchAppInstanceId] success: " + id);
                    // The listener is copied to a local so that the null check and the call use
                    // the same value.
                    OnFirebaseIdListener listener = mIdListener;
                    if (listener != null) {
                        listener.onFirebaseIdReady(id);
                    }
                } else {
                    JMLog.e(TAG, "[fetchAppInstanceId] failed");
                }
            });
        } catch (Exception e) {
            JMLog.e(TAG, "[fetchAppInstanceId] exception: " + e.getMessage());
        }
    }

    /** 登录事件："login" */
    public void onEventLogin(Map<String, Object> map) {
        JMLog.i(TAG, "onEventLogin()");
        logEvent("login", map);
    }

    /** 充值/支付事件："purchase"，并映射交易三字段 */
    public void onEventPurchase(Map<String, Object> map) {
        JMLog.i(TAG, "onEventPurchase()");
        // A null map sends no purchase event at all. A null login map still sends "login" with an
        // empty Bundle.
        if (map == null) {
            return;
        }
        // 映射为 Firebase 标准交易参数
        if (map.containsKey("client_currency")) {
            map.put("currency", map.get("client_currency"));
        }
        if (map.containsKey("client_amount")) {
            map.put("value", map.get("client_amount"));
        }
        if (map.containsKey("order_id")) {
            map.put("transaction_id", map.get("order_id"));
        }
        logEvent("purchase", map);
    }

    private void logEvent(String eventType, Map<String, Object> params) {
        if (mAnalytics == null) {
            JMLog.e(TAG, "logEvent: not initialized, call init first, event=" + eventType);
            return;
        }
        mAnalytics.logEvent(eventType, toBundle(params));
    }

    /**
     * 将 Map 转 Firebase Bundle，支持 String / 数值 / Boolean，未识别类型转 String
     */
    private static Bundle toBundle(Map<String, Object> params) {
        Bundle bundle = new Bundle();
        if (params == null) {
            return bundle;
        }
        // Entries with a null key or null value are skipped. Types other than those listed fall
        // through to String.valueOf, so a Short 3 is sent as the string "3".
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key == null) {
                continue;
            }
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value != null) {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
