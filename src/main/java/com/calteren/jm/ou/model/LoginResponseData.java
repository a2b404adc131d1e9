/*
 * Holds the token and account details returned after login. Gson field names are declared through
 * annotations, and fromJson is a separate manual parser built on org.json. fromJson never leaves a
 * field null: each missing string key becomes an empty string, a missing channel_id becomes 0 and
 * each missing flag becomes false, while unparsable input returns null.
 */
package com.calteren.jm.ou.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * token 数据模型
 */
public class LoginResponseData {

    /* 用户token */
    @SerializedName("token")
    public String token;

    /* 渠道ID */
    @SerializedName("channel_id")
    public int channelId;

    /* 账号ID */
    @SerializedName("account_id")
    public String accountId;

    /* 账号名称 */
    @SerializedName("account_name")
    public String accountName;

    /* 用户注销时间 */
    @SerializedName("logoff_at")
    public String logoffAt;

    /* 登录数据 */
    @SerializedName("login_data")
    public String loginData;

    /* 是否首次注册 */
    @SerializedName("is_register")
    public boolean isRegister;

    /* 请求授权服务器区域 */
    @SerializedName("region_server")
    public String regionServer;

    @SerializedName("openid")
    public String openid;

    @SerializedName("session_key")
    public String sessionKey;

    @SerializedName("identity")
    public String identity;

    @SerializedName("id_card_check")
    public boolean idCardCheck;

    @SerializedName("is_adult")
    public boolean isAdult;

    @SerializedName("need_activate")
    public boolean needActivate;

    @SerializedName("area_code")
    public String areaCode;

    @SerializedName("compliance_mode")
    public String complianceMode;

    /**
     * 生成token数据对象
     *
     * @param json token数据json字符串
     * @return LoginResponseData 对象，解析失败时为 null
     */
    public static LoginResponseData fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            JSONObject root = new JSONObject(json);

            // These defaults differ from LoginRequestData.fromJson, which keeps missing strings as
            // null; callers here can compare against an empty string instead of null.
            LoginResponseData data = new LoginResponseData();
            data.token = root.optString("token", "");
            // A missing or non-numeric channel_id gives 0, so a real 0 cannot be told apart from
            // an absent value.
            data.channelId = root.optInt("channel_id", 0);
            data.accountId = root.optString("account_id", "");
            data.accountName = root.optString("account_name", "");
            data.logoffAt = root.optString("logoff_at", "");
            data.loginData = root.optString("login_data", "");
            data.isRegister = root.optBoolean("is_register", false);
            data.regionServer = root.optString("region_server", "");
            data.openid = root.optString("openid", "");
            data.sessionKey = root.optString("session_key", "");
            data.identity = root.optString("identity", "");
            data.idCardCheck = root.optBoolean("id_card_check", false);
            data.isAdult = root.optBoolean("is_adult", false);
            data.needActivate = root.optBoolean("need_activate", false);
            data.areaCode = root.optString("area_code", "");
            data.complianceMode = root.optString("compliance_mode", "");
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
