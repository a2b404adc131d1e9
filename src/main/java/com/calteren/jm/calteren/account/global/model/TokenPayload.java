package com.calteren.jm.calteren.account.global.model;

import com.google.gson.annotations.SerializedName;

/**
 * JWT Token Payload，用于读取用户身份信息。
 */
public class TokenPayload {

    /** 发行者（issuer） */
    @SerializedName("iss")
    public String iss;

    /** 签发时间（Unix 秒） */
    @SerializedName("iat")
    public long iat;

    /** 过期时间（Unix 秒） */
    @SerializedName("exp")
    public long exp;

    /** 用户 ID / UserId */
    @SerializedName("UserId")
    public long userId;

    /** 用户名 / Name */
    @SerializedName("Name")
    public String name;

    /** Client ID */
    @SerializedName("ClientId")
    public String clientId;

    /** AppCode */
    @SerializedName("AppCode")
    public String appCode;

    /** 第三方登录提供商的 Openid */
    @SerializedName("Openid")
    public String openid;

    /** 第三方登录 Driver */
    @SerializedName("Driver")
    public String driver;

    /** 关联邮箱 / Email */
    @SerializedName("Email")
    public String email;
}
