/*
 * Holds server and role data for a user. fromJson fills it using org.json defaults, while the
 * @SerializedName keys let Gson read and write the same JSON keys.
 */
package com.calteren.jm.analytics.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * 用户属性
 * <p>
 * 包含游戏内区服与角色信息。
 */
public class UserProperty {

    @SerializedName("server_id")
    public String serverId;

    @SerializedName("server_name")
    public String serverName;

    @SerializedName("role_id")
    public String roleId;

    @SerializedName("role_name")
    public String roleName;

    @SerializedName("role_level")
    public int roleLevel;

    public UserProperty() { }

    /**
     * 从 JSON 字符串解析
     *
     * @param json JSON字符串
     * @return UserProperty对象，解析失败或为空返回null
     */
    public static UserProperty fromJson(String json) {
        // Empty or null input and unparsable JSON both return null. For example, {"role_id":"r1"}
        // gives roleId "r1", every other string "" and roleLevel 0.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject jo = new JSONObject(json);
            UserProperty property = new UserProperty();
            property.serverId = jo.optString("server_id", "");
            property.serverName = jo.optString("server_name", "");
            property.roleId = jo.optString("role_id", "");
            property.roleName = jo.optString("role_name", "");
            // optInt also converts numeric strings, so "12" gives 12, while a non-numeric value
            // falls back to 0.
            property.roleLevel = jo.optInt("role_level", 0);
            return property;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "UserProperty{" +
                "serverId='" + serverId + '\'' +
                ", serverName='" + serverName + '\'' +
                ", roleId='" + roleId + '\'' +
                ", roleName='" + roleName + '\'' +
                ", roleLevel=" + roleLevel +
                '}';
    }
}
