/*
 * Holds the Push module name and the two function names that PushImpl.callFunction accepts; the
 * private constructor blocks instantiation.
 */
package com.calteren.cyrino.module.push;

public final class JMPushFunc {

    public static final String MODEL_PUSH = "Push";

    /**
     * 登陆成功时调用
     */
    public static final String ON_LOGIN_SUCCESS = "onLoginSuccess";

    public static final String ON_LOGOUT = "onLogout";

    private JMPushFunc() {
    }
}
