package com.calteren.jm.calteren.account.global.flow;

/**
 * 登录流程步骤接口
 *
 * <p>每个后置步骤实现此接口，完成后通过 {@link Callback} 回传结果。</p>
 *
 */
public interface LoginStep {

    /**
     * 执行步骤
     *
     * @param ctx      登录上下文（含 ouData / token）
     * @param callback 完成后回调
     */
    void execute(LoginFlowContext ctx, Callback callback);

    /**
     * 步骤完成回调
     */
    interface Callback {

        /**
         * 步骤通过，继续下一步
         */
        void onPass();

        /**
         * 步骤失败，流程中断
         *
         * @param failCode  失败码
         * @param failMsg   失败描述
         */
        void onFail(int failCode, String failMsg);

        /**
         * 步骤被取消（用户主动退出），流程中断
         */
        void onCancel();
    }
}
