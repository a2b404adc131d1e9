package com.calteren.jm.base.http;

/**
 * 业务请求回调（JSON 体 code/message/current_time/data），在主线程回调。
 *
 * @param <T> data 字段的类型
 */
public interface JMCallback<T> {

    /** 收到可解析的响应体；非 0 / 非 200 的业务码也走这里，由调用方判断。 */
    void onSuccess(JMResponse<T> response);

    /** 网络、超时、解析、空响应或取消：-1…-6，或空响应体时的 HTTP 状态码。 */
    void onFailure(int code, String message);
}
