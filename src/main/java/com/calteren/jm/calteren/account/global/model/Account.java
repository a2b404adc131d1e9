/*
 * Mutable account record with public fields; channel holds a LoginChannel code.
 */
package com.calteren.jm.calteren.account.global.model;

/**
 * 登录账号信息
 *
 */
public class Account {

    public String accountId;
    public String name;

    /** 登录渠道，使用 {@link com.calteren.jm.calteren.account.global.enu.LoginChannel} 中定义的常量 */
    public int channel;

    /**
     * 账号 token
     */
    public String token;

    public String lastLoginTime;

    @Override
    public String toString() {
        // Lists every field except token, and wraps the int channel in quotes like the string
        // fields.
        return "Account{" +
                "accountId='" + accountId + '\'' +
                ", name='" + name + '\'' +
                ", channel='" + channel + '\'' +
                ", lastLoginTime='" + lastLoginTime + '\'' +
                '}';
    }
}
