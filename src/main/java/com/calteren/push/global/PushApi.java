package com.calteren.push.global;

import com.calteren.jm.base.utils.JMLog;

/**
 * 全球推送 token 注册接口。
 * host 由 {@link PushGlobal#init()} 设置。
 */
public final class PushApi {

    private static final String TAG = "PushApi";

    private static final String PATH_REGISTER   = "/sdk/push/token/register";
    private static final String PATH_UNREGISTER = "/sdk/push/token/unregister";

    /**
     * Volatile so a host set on one thread is seen by requests built on another; it stays empty
     * until setHost gets a non-empty value.
     */
    private static volatile String host = "";

    private PushApi() {}

    /**
     * 注入 host（不含 https:// 前缀）。
     * 必须在业务发起任何注册/反注册请求之前调用。
     */
    public static void setHost(String h) {
        // Null or empty input is ignored, so an earlier host stays in place.
        if (h == null || h.isEmpty()) {
            JMLog.e(TAG, "[setHost] host is empty, keep current: " + host);
            return;
        }
        host = h;
        JMLog.i(TAG, "[setHost] push host: " + host);
    }

    public static boolean hasHost() {
        return host != null && !host.isEmpty();
    }

    /** POST {host}/sdk/push/token/register */
    public static String registerUrl() {
        return "https://" + host + PATH_REGISTER;
    }

    /** POST {host}/sdk/push/token/unregister */
    public static String unregisterUrl() {
        return "https://" + host + PATH_UNREGISTER;
    }
}
