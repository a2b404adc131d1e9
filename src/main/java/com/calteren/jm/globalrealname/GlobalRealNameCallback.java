package com.calteren.jm.globalrealname;

/**
 * Callback with four outcomes: pass, blocked, cancel and failure.
 */
public interface GlobalRealNameCallback {

    void onPass();

    void onBlocked(String msg);

    void onCancel();

    void onFailed(String msg);
}
