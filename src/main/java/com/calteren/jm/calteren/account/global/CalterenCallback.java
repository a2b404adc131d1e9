package com.calteren.jm.calteren.account.global;

/**
 * CalteRen 登录完成回调。
 * <p>
 * 由 CalteRen.login(...) 触发。
 *
 * @see CalteRen#login(CalterenCallback)
 */
public interface CalterenCallback {

    /**
     * 登录流程成功完成。
     *
     * @param result 登录成功结果
     */
    void onSuccess(CalterenLoginResult result);

    // 用户在登录页返回/取消，登录流程中止
    void onCancel();
}
