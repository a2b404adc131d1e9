package com.calteren.jm.globalrealname.api;

import com.calteren.jm.base.utils.JMLog;

/**
 * GlobalRealName / 全球实名认证平台接口管理器
 *
 * <p>集中管理 SDK 内部调用的平台服务端接口
 * （实名状态查询、实名提交、VN SMS OTP）。</p>
 */
public final class GlobalRealNameApi {

    private static final String TAG = "GlobalRealNameApi";

    private static final String PATH_STATUS = "/sdk/compliance/status";
    private static final String PATH_SUBMIT = "/sdk/compliance/submit";
    private static final String PATH_VN_SMS_OTP = "/sdk/vn-sms-otp";

    /**
     * Empty until setHost runs. It is volatile, so a host set on one thread is seen by the threads
     * that build URLs, without locking.
     */
    private static volatile String host = "";

    private GlobalRealNameApi() {}

    /**
     * 设置平台 API host；为空时保留当前值。
     */
    public static void setHost(String host) {
        if (host == null || host.isEmpty()) {
            JMLog.e(TAG, "[setHost] host is empty, keep current value: " + GlobalRealNameApi.host);
            return;
        }
        GlobalRealNameApi.host = host;
        JMLog.i(TAG, "[setHost] global realname host updated: " + GlobalRealNameApi.host);
    }

    /**
     * host 是否已配置，供业务层在发起请求前判断。
     */
    public static boolean hasHost() {
        return host != null && !host.isEmpty();
    }

    /**
     * 获取实名状态查询接口 URL
     *
     * @return 实名状态查询接口完整 URL
     */
    public static String statusUrl() {
        return "https://" + host + PATH_STATUS;
    }

    /**
     * 获取实名提交接口 URL
     *
     * @return 实名提交接口完整 URL
     */
    public static String submitUrl() {
        return "https://" + host + PATH_SUBMIT;
    }

    /**
     * 获取 VN 通道 SMS OTP 接口 URL
     *
     * @return VN OTP 接口完整 URL
     */
    public static String vnSmsOtpUrl() {
        return "https://" + host + PATH_VN_SMS_OTP;
    }
}
