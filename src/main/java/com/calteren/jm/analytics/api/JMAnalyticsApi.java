/*
 * Builds the analytics report URL from a host kept in a static volatile field. setHost replaces
 * the host only with a non-empty value, and reportUrl joins the https scheme, that host and the
 * fixed report path on each call.
 */
package com.calteren.jm.analytics.api;

import com.calteren.jm.base.utils.JMLog;

/**
 * Analytics 数据上报 API
 * <p>
 * 仅负责拼接数据上报地址，host 通过 {@link #setHost(String)} 设置。
 */
public final class JMAnalyticsApi {
    private static final String TAG = "JMAnalyticsApi";
    private static final String URL_REPORT = "/v3/report";

    /**
     * volatile so a host set on one thread is seen by later reportUrl calls on other threads.
     */
    private static volatile String host = "";

    private JMAnalyticsApi() {}

    /**
     * 设置数据上报 host，为空时保留当前值
     */
    public static void setHost(String newHost) {
        if (newHost != null && !newHost.isEmpty()) {
            host = newHost;
            JMLog.i(TAG, "[setHost] host updated: " + host);
        } else {
            JMLog.e(TAG, "[setHost] host is empty, keep current value: " + host);
        }
    }

    private static String domain() {
        return "https://" + host;
    }

    /**
     * 上报接口
     */
    public static String reportUrl() {
        // Computed fresh on every call, so a URL string built before setHost still holds the old
        // host.
        return domain() + URL_REPORT;
    }
}
