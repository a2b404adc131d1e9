/*
 * Runs a login-flow step that either passes straight through or hands the session token to
 * JMGlobalRealName.start and relays that flow's result to the step callback. The compliance mode
 * and the skip flag are fixed at construction. On each execute the flag is checked first, and only
 * when it is false is the external flow started, with its four outcomes mapped onto onPass, onFail
 * or onCancel.
 */
package com.calteren.platform.cyrino.joymakerglobal;

import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.globalrealname.GlobalRealNameCallback;
import com.calteren.jm.globalrealname.JMGlobalRealName;
import com.calteren.jm.calteren.account.global.flow.LoginFlowContext;
import com.calteren.jm.calteren.account.global.flow.LoginStep;

/**
 * 全球实名合规登录流程步骤。
 *
 * <p>合规结果通过 {@link LoginStep.Callback} 以 onPass / onFail / onCancel 回传。
 *
 * <p>若 {@code idCardCheck=true}，直接透传不弹窗。
 */
public final class GlobalRealNameStep implements LoginStep {

    private static final String TAG = "GlobalRealNameStep";

    private final String mComplianceMode;
    private final boolean mIdCardCheck;

    /**
     * Defaults idCardCheck to false, so steps built this way always start the compliance flow.
     */
    public GlobalRealNameStep(String complianceMode) {
        this(complianceMode, false);
    }

    public GlobalRealNameStep(String complianceMode, boolean idCardCheck) {
        mComplianceMode = complianceMode;
        mIdCardCheck = idCardCheck;
    }

    @Override
    public void execute(LoginFlowContext context, Callback callback) {
        JMLog.i(TAG, "[execute] complianceMode=" + mComplianceMode + ", idCardCheck=" + mIdCardCheck);
        // idCardCheck 为 true 时直接透传
        if (mIdCardCheck) {
            JMLog.i(TAG, "[execute] idCardCheck is true, pass directly");
            callback.onPass();
            return;
        }
        JMGlobalRealName.start(mComplianceMode, context.token, new GlobalRealNameCallback() {
            @Override
            public void onPass() {
                JMLog.i(TAG, "[onPass] compliance passed");
                callback.onPass();
            }

            @Override
            public void onBlocked(String userMessage) {
                JMLog.e(TAG, "[onBlocked] compliance blocked, msg=" + userMessage);
                // Blocked and failed both report code 1, so the caller can tell them apart only by
                // the message.
                callback.onFail(1, userMessage);
            }

            @Override
            public void onCancel() {
                JMLog.i(TAG, "[onCancel] user cancelled compliance");
                callback.onCancel();
            }

            @Override
            public void onFailed(String userMessage) {
                JMLog.e(TAG, "[onFailed] compliance failed, msg=" + userMessage);
                callback.onFail(1, userMessage);
            }
        });
    }
}
