/*
 * A LoginStep that only logs and then passes, so a LoginFlow goes straight on to its next step.
 */
package com.calteren.jm.calteren.account.global.realname;

import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.calteren.account.global.flow.LoginFlowContext;
import com.calteren.jm.calteren.account.global.flow.LoginStep;

/**
 * 实名校验占位实现：直接放行。
 */
public final class CalterenRealNameStep implements LoginStep {

    private static final String TAG = "CalterenRealNameStep";

    @Override
    public void execute(LoginFlowContext ctx, Callback callback) {
        JMLog.i(TAG, "[execute] placeholder, pass directly.");
        // Called synchronously, so LoginFlow starts the next step before execute returns.
        callback.onPass();
    }
}
