/*
 * Integer login channel codes stored where an int channel is needed, such as Account.channel and
 * the bind buttons; SOURCE retention drops the annotation after compilation.
 */
package com.calteren.jm.calteren.account.global.enu;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 登录渠道常量
 */
@Retention(RetentionPolicy.SOURCE)
public @interface LoginChannel {
    /**
     * 未知 / 无效渠道
     */
    int UNKNOWN = -1;

    /**
     * Google 登录
     */
    int GOOGLE = 2;

    /**
     * 游客登录
     */
    int GUEST = 3;

    int EMAIL = 5;

    /**
     * Firebase Auth + Sign In with Apple
     */
    int FIREBASE_APPLE = 6;

    int LINE = 9;

    /**
     * 手机号登录
     */
    int PHONE_NUMBER = 11;

    /**
     * 微信登录
     */
    int WECHAT = 13;

    /**
     * QQ 登录
     */
    int QQ = 14;
}
