package com.calteren.jm.ali.netanalytics.api;

/**
 * 网络分析api
 */
public final class NetWorkAnalyticsApi {
    private NetWorkAnalyticsApi() {
    }

    /**
     * 请求sts地址
     */
    private static final String STS_TOKEN = "/sdk/sts/token";
    public volatile static String LOGIN_HOST = "";

    /**
     * 设置域名
     */
    public static void setLoginHost(String host) {
        LOGIN_HOST = host == null ? "" : host;
    }

    private static String domain(){
        return "https://" + LOGIN_HOST;
    }
    /**
     * sts token 的完整地址
     */
    public static String stsToken() {
        return domain() + STS_TOKEN;
    }
}
