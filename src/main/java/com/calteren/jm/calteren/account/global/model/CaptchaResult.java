/*
 * Gson model of a captcha-send reply; the fields keep 30 and false when their keys are missing.
 */
package com.calteren.jm.calteren.account.global.model;

import com.google.gson.annotations.SerializedName;

/**
 * 发送验证码响应。
 */
public class CaptchaResult {
    @SerializedName("valid_after")
    public int validAfter = 30;
    @SerializedName("sent")
    public boolean sent = false;
}
