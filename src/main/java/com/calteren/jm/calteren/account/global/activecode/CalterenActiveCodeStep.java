/*
 * Login-flow step for activation codes that checks nothing: execute logs a line and calls onPass
 * at once, so the flow goes on for any context.
 */
package com.calteren.jm.calteren.account.global.activecode;

import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.calteren.account.global.flow.LoginFlowContext;
import com.calteren.jm.calteren.account.global.flow.LoginStep;

/**
 * Step - 激活码验证（占位，直接通过）。
 */
public final class CalterenActiveCodeStep implements LoginStep {

    private static final String TAG = "CalterenActiveCodeStep";

    @Override
    public void execute(LoginFlowContext context, Callback callback) {
        JMLog.i(TAG, "[execute] placeholder, pass directly.");
        // onPass is called synchronously on the caller's thread, before execute returns.
        callback.onPass();
    }
}
