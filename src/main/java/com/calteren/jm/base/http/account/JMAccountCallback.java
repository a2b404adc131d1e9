package com.calteren.jm.base.http.account;

/**
 * 账号平台请求回调接口
 *
 * @param <T> 业务响应体类型
 */
public interface JMAccountCallback<T> {

    /**
     * 请求成功时触发。
     *
     * @param response 包含 data 业务数据和 now 时间戳
     */
    void onSuccess(JMAccountResponse<T> response);

    /**
     * 请求失败时触发。
     *
     * @param code  错误码
     * @param error 错误描述信息
     */
    void onFailure(int code, String error);
}
