/*
 * Runs post-login steps one after another, in the order they were added, and passes the same
 * LoginFlowContext to each. Every step reports back through a fresh LoginStep.Callback: onPass
 * moves on to the next index, onFail or onCancel stops the flow through onInterrupt, and running
 * past the last step reports onComplete. A step that never calls back leaves the flow waiting with
 * no result.
 */
package com.calteren.jm.calteren.account.global.flow;

import com.calteren.jm.base.utils.JMLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 后置登录流程协调器
 *
 * <p>按添加顺序依次执行各个 {@link LoginStep}。<br>
 * 每个步骤通过 {@link LoginStep.Callback} 回调结果，
 * LoginFlow 据此继续执行下一步或中断流程。</p>
 *
 * <p>最终结果通过 {@link Callback} 回调给调用方。</p>
 *
 */
public class LoginFlow {

    private static final String TAG = "LoginFlow";

    /**
     * The list is read by index at each step, so steps added while a flow is running are still
     * reached.
     */
    private final List<LoginStep> mSteps = new ArrayList<>();

    /**
     * 添加流程步骤
     */
    public LoginFlow addStep(LoginStep step) {
        // Null steps are dropped; returning this lets addStep calls be chained.
        if (step != null) {
            mSteps.add(step);
        }
        return this;
    }

    /**
     * 启动流程
     *
     * @param ctx     登录上下文（ouData + token）
     * @param callback 结果回调（onComplete / onInterrupt）
     */
    public void start(LoginFlowContext ctx, Callback callback) {
        // With no steps added, onComplete fires at once from this call.
        runStep(0, ctx, callback);
    }

    private void runStep(int index, LoginFlowContext ctx, Callback callback) {
        if (index >= mSteps.size()) {
            JMLog.i(TAG, "[runStep] all steps passed.");
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }

        final LoginStep step = mSteps.get(index);
        JMLog.i(TAG, "[runStep] execute step " + index + ": " + step.getClass().getSimpleName());

        step.execute(ctx, new LoginStep.Callback() {
            @Override
            public void onPass() {
                // This is recursion: a step that passes synchronously runs the next step on the
                // same stack.
                runStep(index + 1, ctx, callback);
            }

            @Override
            public void onFail(int failCode, String failMsg) {
                JMLog.e(TAG, "[runStep] step " + index + " failed, code=" + failCode + ", msg=" + failMsg);
                if (callback != null) {
                    callback.onInterrupt(failCode, failMsg, false);
                }
            }

            @Override
            public void onCancel() {
                JMLog.i(TAG, "[runStep] step " + index + " cancelled.");
                if (callback != null) {
                    // A cancel always reports code 0, message "cancelled" and isCancel true, so
                    // callers can tell it apart from onFail results.
                    callback.onInterrupt(0, "cancelled", true);
                }
            }
        });
    }

    /**
     * 流程结果回调
     */
    public interface Callback {

        /**
         * 所有后置步骤均通过，登录流程完整完成。
         */
        void onComplete();

        /**
         * 某个后置步骤失败或用户取消，流程被中断。
         *
         * @param failCode  失败码
         * @param failMsg   失败描述
         * @param isCancel  是否为用户主动取消
         */
        void onInterrupt(int failCode, String failMsg, boolean isCancel);
    }
}
