package com.calteren.jm.agreement;

/**
 * Result of the agreement dialog; onCompleted is called only after the save succeeded.
 */
public interface AgreementCallback {

    void onCompleted(boolean isSuccess);

    void onFailed(String msg);
}
