/*
 * Holds a logged-in account and rebuilds one from JSON text with org.json. Each key missing from
 * the object falls back to an empty string, or to 0 for channel.
 */
package com.calteren.jm.analytics.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 用户账户信息
 * <p>
 * 包含用户ID、账户名、渠道类型、token 和最后登录时间。
 */
public class UserAccount {

    public String accountId;
    public String name;
    public int channel;
    public String token;
    public String lastLoginTime;

    public UserAccount() {
    }

    /**
     * 从JSON字符串解析
     *
     * @param json JSON字符串
     * @return UserAccount对象，解析失败返回null
     */
    public static UserAccount fromJson(String json) {
        // Null or empty input returns null before parsing. Malformed JSON throws inside the try
        // and also returns null, so callers cannot tell the two cases apart.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject jo = new JSONObject(json);
            UserAccount account = new UserAccount();
            account.accountId = jo.optString("account_id", "");
            // The JSON key is account_name, while the field is name.
            account.name = jo.optString("account_name", "");
            account.channel = jo.optInt("channel", 0);
            account.token = jo.optString("token", "");
            account.lastLoginTime = jo.optString("last_login_time", "");
            return account;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // token is left out of this string.
        return "UserAccount{" +
                "accountId='" + accountId + '\'' +
                ", name='" + name + '\'' +
                ", channel=" + channel +
                ", lastLoginTime='" + lastLoginTime + '\'' +
                '}';
    }
}
