package com.calteren.jm.calteren.account.global.api;

import com.calteren.jm.calteren.account.global.CalteRen;

/**
 * 账号登录闭环端点常量。
 *
 * <p>路径与 {@link CalteRen#LOGIN_HOST} 拼接为完整 https 地址。
 */
public final class CalterenApi {

    /**
     * The private constructor means the class is only used through its static methods.
     */
    private CalterenApi() {}

    /**
     * Both captcha paths end in send-by-guest, unlike the login and bind paths of the same
     * channel.
     */
    private static final String PATH_EMAIL_CAPTCHA = "/api/sdk/email/v1/send-by-guest";
    private static final String PATH_PHONE_CAPTCHA = "/api/sdk/phone/v1/send-by-guest";
    private static final String PATH_EMAIL_LOGIN = "/api/sdk/email/v1/login";
    private static final String PATH_PHONE_LOGIN = "/api/sdk/phone/v1/login";
    private static final String PATH_SUPPORTED_REGIONS = "/api/sdk/phone/v1/supported-regions";
    private static final String PATH_CONFIG_TERMS = "/api/sdk/config/v1/terms";
    private static final String PATH_SOCIAL_LOGIN = "/api/sdk/social/v1/login";
    private static final String PATH_GUEST_LOGIN = "/api/sdk/guest/v1/login";
    private static final String PATH_EMAIL_BIND = "/api/sdk/email/v1/bind";
    private static final String PATH_PHONE_BIND = "/api/sdk/phone/v1/bind";
    private static final String PATH_SOCIAL_BIND = "/api/sdk/social/v1/bind";

    /**
     * The result has no trailing slash and every path starts with "/", so each joined URL has
     * exactly one slash between host and path.
     */
    private static String domain() {
        return "https://" + CalteRen.LOGIN_HOST;
    }

    public static String emailCaptcha() {
        return domain() + PATH_EMAIL_CAPTCHA;
    }

    public static String phoneCaptcha() {
        return domain() + PATH_PHONE_CAPTCHA;
    }

    public static String emailLogin() {
        return domain() + PATH_EMAIL_LOGIN;
    }

    public static String phoneLogin() {
        return domain() + PATH_PHONE_LOGIN;
    }

    public static String supportedRegions() {
        return domain() + PATH_SUPPORTED_REGIONS;
    }

    public static String configTerms() {
        return domain() + PATH_CONFIG_TERMS;
    }

    /**
     * The method name differs from its path: thirdLogin() returns the social login endpoint, and
     * socialBind() below returns the matching bind endpoint.
     */
    public static String thirdLogin() {
        return domain() + PATH_SOCIAL_LOGIN;
    }

    public static String guestLogin() {
        return domain() + PATH_GUEST_LOGIN;
    }

    public static String emailBind() {
        return domain() + PATH_EMAIL_BIND;
    }

    public static String phoneBind() {
        return domain() + PATH_PHONE_BIND;
    }

    public static String socialBind() {
        return domain() + PATH_SOCIAL_BIND;
    }
}
