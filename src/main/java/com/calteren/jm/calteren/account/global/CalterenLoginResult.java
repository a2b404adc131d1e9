/*
 * Carries a login result as four public final fields, each set once in the constructor and never
 * reassigned.
 */
package com.calteren.jm.calteren.account.global;

/**
 * 登录结果（不可变）。
 * <p>
 * 仅 final 字段，构造后不可变。
 */
public class CalterenLoginResult {

    /** 用户 ID */
    public final String userId;

    /** 服务端返回的 token */
    public final String token;

    /** 账号名称 */
    public final String name;

    /** 渠道 */
    public final int channel;

    public CalterenLoginResult(String userId, String token, String name,
                               int channel) {
        this.userId = userId;
        this.token = token;
        this.name = name;
        this.channel = channel;
    }

    @Override
    public String toString() {
        // Only userId, name and channel are printed. The token is left out, so logging this object
        // does not write the token.
        return "CalterenLoginResult{userId='" + userId + "'" +
                ", name='" + name + "', channel=" + channel + "}";
    }
}
