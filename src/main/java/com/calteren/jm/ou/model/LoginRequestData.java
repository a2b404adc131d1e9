/*
 * Holds the user fields for a login request, filled either through the constructors or by fromJson
 * from a JSON string, and flattens them into the string map that buildParam returns for
 * submission. Absent JSON keys stay null here. buildParam later replaces each null fixed field
 * with an empty string, so the map always carries all six fixed keys.
 */
package com.calteren.jm.ou.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户信息模型
 */
public class LoginRequestData {

    /* 用户唯一标识ID */
    public String identity;

    /* 用户token，作为 client_channel_code 提交 */
    public String token;

    /* 用户邮箱 */
    public String email;

    /* 用户名 */
    public String name;

    /* 登录凭证 */
    public String credential;

    /* 附加数据，K-V 均为 String，构建参数时原样合并 */
    public Map<String, String> additional;

    /* 渠道登录时，token数据 */
    public String channelToken;

    /**
     * 是否符合登录条件
     *
     * @return 是否符合登录要求
     */
    public boolean isAvailable() {
        // Only identity, email and name are required; token, credential, channelToken and
        // additional may be null and still pass.
        return identity != null && email != null && name != null;
    }

    /**
     * 构建输入参数
     *
     * @return 用户输入数据
     */
    public Map<String, String> buildParam() {

        Map<String, String> userData = new HashMap<>();

        userData.put("identity", identity == null ? "" : identity);
        userData.put("client_channel_code", token == null ? "" : token);
        userData.put("account_name", name == null ? "" : name);
        userData.put("email", email == null ? "" : email);

        if (credential != null) {
            userData.put("credential", credential);
        } else {
            userData.put("credential", "");
        }

        if (channelToken != null) {
            userData.put("channel_token", channelToken);
        } else {
            userData.put("channel_token", "");
        }

        // Merged last, so an additional entry whose key matches a fixed key wins: additional
        // {"email": "b"} replaces the email value put above.
        if (additional != null) {
            userData.putAll(additional);
        }

        return userData;
    }

    /**
     * 生成用户信息对象
     *
     * @param json 用户信息json字符串
     * @return LoginRequestData 对象，解析失败时为 null
     */
    public static LoginRequestData fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            JSONObject root = new JSONObject(json);
            LoginRequestData data = new LoginRequestData();
            // A missing key falls back to null rather than an empty string, which isAvailable then
            // treats as absent.
            data.identity = root.optString("identity", null);
            data.token = root.optString("token", null);
            data.email = root.optString("email", null);
            data.name = root.optString("name", null);
            data.credential = root.optString("credential", null);
            data.channelToken = root.optString("channel_token", null);
            JSONObject additionalObject = root.optJSONObject("additional");
            if (additionalObject != null) {
                Map<String, String> additional = new HashMap<>();
                Iterator<String> keys = additionalObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every additional value is stored as text, so a number such as {"level": 3}
                    // becomes the string "3".
                    additional.put(key, additionalObject.optString(key, ""));
                }
                data.additional = additional;
            }

            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public LoginRequestData() {

    }

    public LoginRequestData(String identity, String token, String email, String name, String credential, Map<String, String> additional, String channelToken) {
        this.identity = identity;
        this.token = token;
        this.email = email;
        this.name = name;
        this.credential = credential;
        this.additional = additional;
        this.channelToken = channelToken;
    }
}
