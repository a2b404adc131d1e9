package com.calteren.jm.ou.enu;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Plain int constants retained only in source. The values are sent as channel_id, so existing
 * numbers must not change. Numbers 7, 16, 18 and 23–31 are unassigned.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface LoginChannel {
    int DEFAULT = 0;
    int UNKNOWN = -1;
    /** GameCenter */
    int GAME_CENTER = 1;
    /** google */
    int GOOGLE = 2;
    /**游客登录*/
    int GUEST = 3;
    /** 脸书登入 */
    int FACEBOOK = 4;
    /**邮箱登入*/
    int EMAIL = 5;
    //Firebase Apple 登入
    int FIREBASE_APPLE = 6;
    /**推特登入*/
    int TWITTER = 8;
   /**Line 登入*/
    int LINE = 9;
    /*4399 账号*/
    int ACCOUNT_4399 = 10;
    /** 手机登入 */
    int PHONE_NUMBER = 11;
    /** Apple */
    int APPLE = 12;
    /**微信登陆*/
    int WECHAT = 13;
    /**QQ登陆*/
    int QQ = 14;
    /**Account username password Login*/
    int ACCOUNT = 15;

    int DOUYIN_ANDROID = 17;

    int DOUYIN_IOS = 19;

    int DISCORD = 20;

    int HUAWEI = 21;

    int KUAISHOU = 22;

    int JOY_MAKER = 32;
}
