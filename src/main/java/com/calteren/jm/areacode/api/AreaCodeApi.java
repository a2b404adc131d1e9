package com.calteren.jm.areacode.api;

import com.calteren.jm.base.utils.JMLog;

/**
 * AreaCode 服务域名与接口 URL 管理。
 *
 * 设计：
 *   - host 通过 setHost 注入，业务方在初始化 SDK 时设置
 *   - 接口 URL 在调用时动态拼接（基于 host）
 */
public final class AreaCodeApi {

    private static final String TAG = "AreaCodeApi";

    private static final String PATH_INIT = "/sdk/init";

    private static volatile String host = "";

    private AreaCodeApi() {}

    /**
     * 设置 AreaCode 服务域名，例如 "sdk.example"。
     *
     * @param h 域名（不含协议），例如 "sdk.example"
     */
    public static void setHost(String h) {
        // A null or empty value is ignored, and the previous host stays.
        if (h == null || h.isEmpty()) {
            JMLog.e(TAG, "[setHost] host is empty, keep current value: " + host);
            return;
        }
        host = h;
        JMLog.i(TAG, "[setHost] area code host updated: " + host);
    }

    /** 完整 init 接口 URL（基于当前 host 动态拼接）。 */
    public static String initUrl() {
        return "https://" + host + PATH_INIT;
    }
}
