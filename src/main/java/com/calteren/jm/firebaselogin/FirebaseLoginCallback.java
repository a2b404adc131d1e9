package com.calteren.jm.firebaselogin;

/**
 * 登录结果回调，所有方法均在主线程触发。
 */
public interface FirebaseLoginCallback {

    /**
     * 登录成功回调。
     *
     * @param result 包含 idToken（Firebase 登录令牌）、identity（sub）、email 的结果对象
     */
    void onSuccess(AppleLoginResult result);

    /**
     * 登录失败回调。
     *
     * @param errorCode 错误码（统一为 -1）
     * @param errorMsg  错误信息
     */
    void onFailed(int errorCode, String errorMsg);

    /**
     * 用户取消登录。
     */
    void onCancel();
}
