package com.calteren.jm.ali.netanalytics.model;

import com.google.gson.annotations.SerializedName;

/**
 * STS token from GET /sdk/sts/token, the credentials the log service sends with.
 */
public class AnalyticAccessData {

    @SerializedName("access_key_id")
    public String accessKeyId = "";
    @SerializedName("access_key_secret")
    public String accessKeySecret = "";
    @SerializedName("security_token")
    public String securityToken = "";
}
