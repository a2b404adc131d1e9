package com.calteren.jm.base.http;

/**
 * 原始响应回调：不解析响应体，在主线程回调。
 */
public interface JMRawCallback {

    /** 收到 HTTP 响应（任何状态码）。 */
    void onResponse(JMRawResponse response);

    /** 请求未得到响应：-1 异常、-2 网络、-3 超时、-6 取消。 */
    void onFailure(int code, String message);
}
