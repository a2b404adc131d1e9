/*
 * Builds HTTPS endpoint URLs by prefixing the scheme to OuAccount.LOGIN_HOST, read at each call so
 * a later setLoginHost still takes effect.
 */
package com.calteren.jm.accountou.api;

import com.calteren.jm.accountou.OuAccount;

public final class OuApi {

    private static final String PATH_PHONE_CAPTCHA = "/sdk/sms-code";

    private OuApi() {
    }

    private static String domain() {
        return "https://" + OuAccount.LOGIN_HOST;
    }

    /**
     * 获取手机验证码接口地址
     */
    public static String phoneCaptcha() {
        return domain() + PATH_PHONE_CAPTCHA;
    }
}
