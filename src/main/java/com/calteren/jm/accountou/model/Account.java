/*
 * Plain data holder for a stored login account: its token, id, display name, channel number and
 * last login time.
 */
package com.calteren.jm.accountou.model;

public class Account {
    public String token;
    public String accountId;
    public String name;
    public int channel;
    public String lastLoginTime;

    @Override
    public String toString() {
        // The printed text leaves out the token.
        return "Account{" +
                "accountId='" + accountId + '\'' +
                ", name='" + name + '\'' +
                ", channel='" + channel + '\'' +
                ", lastLoginTime='" + lastLoginTime + '\'' +
                '}';
    }
}
