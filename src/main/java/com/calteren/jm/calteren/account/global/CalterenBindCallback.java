package com.calteren.jm.calteren.account.global;

/**
 * guest 账号绑定真实账号的结果回调。
 * <p>
 * 绑定流程由 CalteRen.bindAccount(...) 驱动。
 *
 * @see CalteRen#bindAccount(CalterenBindCallback)
 */
public interface CalterenBindCallback {

    /**
     * 绑定成功。
     *
     * @param result 绑定成功登录结果
     */
    void onBindSuccess(CalterenLoginResult result);

    /**
     * 用户取消绑定。
     */
    void onBindCancel();

    /**
     * 绑定失败（非取消）。
     *
     * @param msg 失败原因
     */
    void onBindFailed(String msg);

}
