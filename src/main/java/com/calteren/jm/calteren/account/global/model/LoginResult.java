/*
 * Gson model of a login reply: numeric user_id and a token, 0 and null when absent.
 */
package com.calteren.jm.calteren.account.global.model;

import com.google.gson.annotations.SerializedName;

/**
 * 登录成功响应。
 */
public class LoginResult {
    @SerializedName("user_id")
    public long userId;
    @SerializedName("token")
    public String token;
}
