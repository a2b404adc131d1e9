/*
 * Holds a compliance status record whose fields Gson fills from the snake_case JSON keys given in
 * @SerializedName; a key absent from the JSON leaves its field at the Java default (false, 0 or
 * null).
 */
package com.calteren.jm.globalrealname.model;

import com.google.gson.annotations.SerializedName;

public class ComplianceData {

    @SerializedName("region")
    public String region;

    @SerializedName("is_adult")
    public boolean isAdult;

    @SerializedName("need_check")
    public boolean needCheck;

    @SerializedName("mode")
    public String mode;

    @SerializedName("action")
    public String action;

    @SerializedName("msg")
    public String msg;

    @SerializedName("parent_consent_status")
    public String parentConsentStatus;

    @SerializedName("parent_email")
    public String parentEmail;

    @SerializedName("id_card_check")
    public boolean idCardCheck;

    @SerializedName("force_logout")
    public boolean forceLogout;

    /**
     * Reads 0 both when the server sends 0 and when the key is missing, so the two cases look the
     * same here.
     */
    @SerializedName("left_minutes")
    public int leftMinutes;

    @SerializedName("jump_url")
    public String jumpUrl;
}
