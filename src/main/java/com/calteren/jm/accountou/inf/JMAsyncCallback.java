package com.calteren.jm.accountou.inf;

/**
 * 异步请求结果回调接口
 */
public interface JMAsyncCallback {
    /**
     * @param resultCode 结果码
     * @param resultMsg  附加信息
     * @param errorMsg   错误信息（失败时）
     */
    void onResult(int resultCode, String resultMsg, String errorMsg);
}
