package com.calteren.jm.share;

/**
 * 分享结果回调。
 * <p>
 * onResult(true, "") 表示已发起分享；onResult(false, msg) 表示失败或取消，msg 为原因。
 */
public interface ShareCallback {

    /**
     * When success is true, msg is "" and the share was only launched, not completed.
     */
    void onResult(boolean success, String msg);
}
