package com.calteren.jm.googlelogin;

/**
 * Google native login callback.
 */
public interface GoogleLoginCallback {

    /**
     * Google login succeeded.
     *
     * @param result login result (associated Google user info)
     */
    void onSuccess(GoogleLoginResult result);

    /**
     * Google login cancelled by user.
     */
    void onCancel();

    /**
     * Google login failed.
     *
     * @param errorCode error code
     * @param msg       reason / details
     */
    void onFailed(int errorCode, String msg);
}
