/*
 * Function name strings for calls into the analytics module. REPORT_EVENT and every GET_* value
 * match, letter for letter, the name of an AnalyticsTemplate method; for example GET_ID_INFO is
 * "getIdInfoJson" and REPORT_EVENT is "trackEvent".
 */
package com.calteren.cyrino.module.analytics;

/*----------------------统计模块-------------------*/
//AnalyticsFunc-start
public final class JMAnalyticsFunc {
    /**
     * 设置用户信息
     */
    public static final String SET_USER_INFO = "setUserProperty";
    /**
     * 设置用户UCID.
     */
    public static final String SET_USER_ACCOUNT = "setUserAccount";
    /**
     * 上报广告信息
     */
    public static final String REPORT_EVENT = "trackEvent";
    /**
     * 从广告方平台获取UserInfo.IDInfo
     */
    public static final String GET_ID_INFO = "getIdInfoJson";
    /**
     * 从广告方平台中获取AdInfo
     */
    public static final String GET_AD_INFO = "getAdInfoJson";
    /**
     * 获取参数要求的运行环境
     */
    public static final String GET_ENV = "getEnvJson";

    /**
     * 获取AnalyticEntity对象
     */
    public static final String GET_ANALYTIC_ENTITY = "getAnalyticEntityJson";

    /**
     * Private, so the class only serves as a holder of constants.
     */
    private JMAnalyticsFunc() {
    }

}
//AnalyticsFunc-end
/*----------------------统计模块-------------------*/
