/*
 * Gson-mapped list of an account's login channels; resultCode stays 0 unless set.
 */
package com.calteren.jm.accountou.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccountLoginChannels {
    @SerializedName("account_id")
    public String accountId;
    public List<String> channels;
    public int resultCode = 0;
    public String errorMessage;
}
