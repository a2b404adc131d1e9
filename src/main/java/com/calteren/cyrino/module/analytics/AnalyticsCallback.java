package com.calteren.cyrino.module.analytics;

import org.json.JSONObject;

/**
 * 统计模块动态回调点
 */
public class AnalyticsCallback {
    private AnalyticsCallback() {
    }

    /**
     * The holder class is initialised on the first getInstance call, creating exactly one
     * instance.
     */
    private static class InstanceImpl {
        private static final AnalyticsCallback mInstance = new AnalyticsCallback();
    }

    /**
     * Returns the same shared instance on every call.
     */
    public static AnalyticsCallback getInstance() {
        return InstanceImpl.mInstance;
    }

    /**
     * 实体初始化回调
     *
     * @param code    错误码,CODE_SUCCESS=成功
     * @param message 结果回调信息
     */
    public void initCallback(int code, String message) {

    }

    /**
     * 跟踪事件回调点
     *
     * @param result    事件结果
     * @param errorCode 错误码, CODE_SUCCESS = 成功
     * @param jsonEvent 事件
     */
    public void trackCallback(int result, String errorCode, JSONObject jsonEvent) {

    }

}
