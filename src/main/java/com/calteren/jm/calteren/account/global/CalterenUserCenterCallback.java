package com.calteren.jm.calteren.account.global;

/**
 * 个人中心弹窗事件回调。
 */
public interface CalterenUserCenterCallback {
    /**
     * 用户注销完成。
     */
    void onLogoff();

    /**
     * 关闭事件（用户点击关闭按钮或以其他方式关闭弹窗）。
     */
    void onClose();
}
