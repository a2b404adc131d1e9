package com.calteren.jm.ou.inf;

import com.calteren.jm.ou.model.LoginResponseData;

/**
 * 授权回调接口
 */
public interface OuAuthCallback {

    /**
     * 授权成功时的回调
     *
     * @param loginResponseData token数据
     * @param additionalData    附加数据
     */
    void onAuthSuccess(LoginResponseData loginResponseData, String additionalData);

    /**
     * 授权失败时的回调
     *
     * @param code    错误码
     * @param message 可读错误信息
     */
    void onAuthFailed(int code, String message);
}
