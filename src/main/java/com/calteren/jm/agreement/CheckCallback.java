package com.calteren.jm.agreement;

import com.calteren.jm.agreement.model.DataBean;

/**
 * Result of the region agreement check; called on the main thread.
 */
public interface CheckCallback {

    void onNeedAgree(DataBean source);

    void onNoNeedAgree();

    void onFailed(String msg);
}
