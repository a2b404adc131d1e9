package com.calteren.jm.linelogin;

/**
 * LINE login callback; every method is called on the main thread.
 */
public interface LineLoginCallback {

    /**
     * LINE login succeeded.
     *
     * @param result login result (LINE access token)
     */
    void onSuccess(LineLoginResult result);

    /**
     * LINE login cancelled by user.
     */
    void onCancel();

    /**
     * LINE login failed.
     *
     * @param errorCode error code
     * @param msg       reason / details
     */
    void onFailed(int errorCode, String msg);
}
