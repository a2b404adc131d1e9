/*
 * Holder of ouData and token, built once and passed unchanged to every step a LoginFlow runs.
 */
package com.calteren.jm.calteren.account.global.flow;

/**
 * 登录流程上下文
 *
 * <p>在流程初始化时传入，贯穿整个步骤链路。</p>
 *
 */
public class LoginFlowContext {

    public final String ouData;

    /**
     * 账户认证 Token
     */
    public final String token;

    public LoginFlowContext(String ouData, String token) {
        this.ouData = ouData;
        this.token = token;
    }
}
