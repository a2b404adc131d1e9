package com.calteren.jm.ou.api;

import androidx.annotation.NonNull;

import com.calteren.jm.base.utils.JMLog;

/**
 * OU（统一登录）接口集合 / OU (Unified Login) API collection.
 * 仅维护域名配置与接口常量。
 */
public final class OuApi {

    private static final String TAG = "OuApi";

    /** The domain is configured via setHost. */
    private static volatile String host = "";

    private static final String PATH_LOGIN = "/sdk/login";

    private OuApi() {
    }

    /**
     * 设置 OU 域名（不含协议，如 "ou.example"）/ Set OU host (without scheme).
     */
    public static void setHost(@NonNull String newHost) {
        // Null or empty input keeps the previous host instead of clearing it.
        if (newHost == null || newHost.isEmpty()) {
            JMLog.e(TAG, "[setHost] host is empty, keep current value: " + host);
            return;
        }
        host = newHost;
        JMLog.i(TAG, "[setHost] ou host updated: " + host);
    }

    private static String domain() {
        return "https://" + host;
    }

    /** 统一登录接口 / Unified login */
    public static String login() {
        return domain() + PATH_LOGIN;
    }
}
