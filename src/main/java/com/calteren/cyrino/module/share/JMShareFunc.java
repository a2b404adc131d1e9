/*
 * Holds the share module's string constants: the sdk_type value that selects the share slot, and
 * the four function names that callers pass in.
 */
package com.calteren.cyrino.module.share;

/**
 * share 模块的业务常量定义
 *
 */
public final class JMShareFunc {


    private JMShareFunc() {
    }


    public static final String MODEL_SHARE = "Share";

    /**
     * 支持的share方法
     */
    public static final String SHARE_TEXT = "shareText";
    public static final String SHARE_IMAGE = "shareImage";
    public static final String SHARE_TEXT_TO_CHANNEL = "shareTextToChannel";
    public static final String SHARE_IMAGE_TO_CHANNEL = "shareImageToChannel";


}
