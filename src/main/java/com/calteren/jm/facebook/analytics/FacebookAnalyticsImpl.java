/*
 * Wraps a single AppEventsLogger and turns game events into Facebook app events. init() must run
 * before any event method: each one checks mLogger and only logs an error if it is still null.
 * Login goes through the generic logEvent path. Purchase maps amount and currency onto logPurchase
 * or falls back to a plain fb_purchase event. Enter-games sets the SDK's static user ID from
 * role_id. Parameter maps reach the logger as Bundles built by toBundle.
 */
package com.calteren.jm.facebook.analytics;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

/**
 * Facebook 统计接入实现类
 *
 * 职责：
 * 1. 创建 Facebook AppEventsLogger
 * 2. 登录 / 充值 / 进游戏事件走标准 Facebook 事件
 */
public class FacebookAnalyticsImpl {

    private static final String TAG = "FacebookAnalytics";
    public static final String CHANNEL_NAME = "jm-facebook-analytics";
    public static final String CHANNEL_VERSION = "1.0.0";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile FacebookAnalyticsImpl mInstance;

    /**
     * Null until init succeeds; created at most once per instance.
     */
    private AppEventsLogger mLogger;

    /**
     * Facebook App ID
     */
    private String appId;

    /**
     * Facebook Client Token
     */
    private String clientToken;

    private FacebookAnalyticsImpl() {
    }

    public static FacebookAnalyticsImpl getInstance() {
        if (mInstance == null) {
            synchronized (FacebookAnalyticsImpl.class) {
                if (mInstance == null) {
                    mInstance = new FacebookAnalyticsImpl();
                }
            }
        }
        return mInstance;
    }

    /**
     * 从游戏入口传入 Facebook 凭证
     *
     * 使用方式：
     * <pre>
     * FacebookAnalyticsImpl.getInstance().attachBaseContext(
     *     this, "你的FacebookAppId", "你的ClientToken");
     * </pre>
     *
     * @param context 上下文
     * @param appId   Facebook App ID
     * @param clientToken Facebook Client Token
     */
    public void attachBaseContext(Context context, String appId, String clientToken) {
        // Only stores the values; nothing here creates the logger or touches the SDK.
        this.appId = appId;
        this.clientToken = clientToken;
        JMLog.i(TAG, "attachBaseContext: appId=" + appId);
    }

    /**
     * 使用应用上下文创建 AppEventsLogger
     *
     * 使用方式：
     * <pre>
     * FacebookAnalyticsImpl.getInstance().init();
     * </pre>
     */
    public void init() {
        init(JMBase.getAppContext());
    }

    public void init(Context context) {
        // A second call keeps the existing logger. A null context leaves mLogger null, so later
        // events are dropped with an error log.
        if (mLogger == null && context != null) {
            try {
                mLogger = AppEventsLogger.newLogger(context.getApplicationContext());
            } catch (Exception e) {
                JMLog.e(TAG, "Failed to init AppEventsLogger", e);
                // Returning here skips the success log below.
                return;
            }
        }
        JMLog.i(TAG, "init OK, auto collection enabled");
    }

    /**
     * 登录事件
     */
    public void onEventLogin(Map<String, Object> params) {
        JMLog.i(TAG, "onEventLogin()");
        // Null params are fine here, because toBundle returns an empty Bundle for them.
        logEvent("login", params);
    }

    /**
     * 充值事件
     */
    public void onEventPurchase(Map<String, Object> params) {
        // Checked before params, so an uninitialized logger is reported even when params is null.
        if (mLogger == null) {
            JMLog.e(TAG, "onEventPurchase: not initialized");
            return;
        }
        if (params == null) {
            return;
        }

        try {
            // The Bundle carries every parameter, including client_amount and client_currency
            // themselves.
            Bundle bundle = toBundle(params);
            Object amountObj = params.get("client_amount");
            Object currencyObj = params.get("client_currency");

            JMLog.d(TAG, "onEventPurchase: client_amount=" + amountObj
                    + ", client_currency=" + currencyObj);

            BigDecimal price = null;

            // Numbers go through doubleValue. Integer 6 becomes 6.0, but Float 0.99f becomes
            // 0.9900000095367432, because the float is widened before conversion.
            if (amountObj instanceof Number) {
                price = BigDecimal.valueOf(((Number) amountObj).doubleValue());
            } else if (amountObj instanceof String && !((String) amountObj).isEmpty()) {
                try {
                    // Strings keep their exact decimal, e.g. "4.99" stays 4.99. Unparsable text
                    // leaves price null.
                    price = new BigDecimal((String) amountObj);
                } catch (NumberFormatException e) {
                    JMLog.w(TAG, "onEventPurchase: parse amount failed: " + amountObj, e);
                }
            }

            Currency currency = null;
            if (currencyObj instanceof String && !((String) currencyObj).isEmpty()) {
                try {
                    // Expects an ISO 4217 code such as "USD"; unknown codes throw and leave
                    // currency null.
                    currency = Currency.getInstance((String) currencyObj);
                } catch (IllegalArgumentException e) {
                    JMLog.w(TAG, "onEventPurchase: parse currency failed: " + currencyObj, e);
                }
            }

            // Both price and currency must be valid. Otherwise the same bundle is logged without
            // the typed purchase value.
            if (price != null && currency != null) {
                JMLog.d(TAG, "onEventPurchase: logPurchase price=" + price
                        + ", currency=" + currency);
                mLogger.logPurchase(price, currency, bundle);
            } else {
                // fallback：记录为标准 fb_purchase 事件
                JMLog.w(TAG, "onEventPurchase: fallback to fb_purchase, price="
                        + price + ", currency=" + currency);
                mLogger.logEvent("fb_purchase", bundle);
            }
        } catch (Exception e) {
            JMLog.e(TAG, "onEventPurchase error", e);
        }
    }

    /**
     * 进游戏事件：从参数中读取 role_id 并设置为 Facebook 用户 ID
     */
    public void onEventEnterGames(Map<String, Object> params) {
        // Params and role_id are checked before the logger, so missing data returns silently
        // without an error log.
        if (params == null) {
            return;
        }

        Object roleIdObj = params.get("role_id");
        if (roleIdObj == null) {
            return;
        }

        // toString lets numeric IDs work, e.g. Long 10086 gives "10086". A blank value like "  "
        // trims to empty and is ignored.
        String roleId = roleIdObj.toString().trim();
        if (roleId.isEmpty()) {
            return;
        }

        if (mLogger == null) {
            JMLog.e(TAG, "onEventEnterGames: not initialized");
            return;
        }

        try {
            // setUserID is static on AppEventsLogger, so it applies process-wide to later events,
            // not just to mLogger.
            AppEventsLogger.setUserID(roleId);
        } catch (Exception e) {
            JMLog.e(TAG, "onEventEnterGames setUserID error", e);
            return;
        }
        JMLog.i(TAG, "onEventEnterGames: setUserID role_id=" + roleId);
    }

    private void logEvent(String eventName, Map<String, Object> params) {
        if (mLogger == null) {
            JMLog.e(TAG, "logEvent not initialized: " + eventName);
            return;
        }
        try {
            mLogger.logEvent(eventName, toBundle(params));
        } catch (Exception e) {
            JMLog.e(TAG, "logEvent error: " + eventName, e);
        }
    }

    private static Bundle toBundle(Map<String, Object> params) {
        Bundle bundle = new Bundle();
        if (params == null) {
            return bundle;
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Null keys and null values are skipped. Types without a matching put method, e.g. a
            // Short 3, are stored as the string "3".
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
