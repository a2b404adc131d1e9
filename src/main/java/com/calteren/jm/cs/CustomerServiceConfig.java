package com.calteren.jm.cs;

/**
 * 客服配置类
 *
 * 包含构建客服URL所需的所有参数
 */
public class CustomerServiceConfig {
    /**
     * 游戏代码
     */
    public String gameCode = "";

    /**
     * 开放ID（openId）
     * 每次打开客服/注销页时设置。
     */
    public String openId = "";

    /**
     * 令牌（token）
     * 每次打开客服/注销页时设置。
     */
    public String token = "";

    /**
     * 环境标识，region 为 null 时取第一个 "-" 之前的部分作为地区
     * 示例："thad-dev", "thad-dev-sado", "thad-dev-dq", "thad-pro", "thad-pro-off"
     */
    public String env = "";

    /**
     * 地区标识，非 null 时直接作为 region 参数，否则由 env 推导
     */
    public String region = null;

    /**
     * 应用名称
     */
    public String appName = "";

    /**
     * 应用版本号
     * 一般是 BuildConfig.VERSION_NAME
     */
    public String appVersion = "";

    /**
     * 包名
     * 一般是 BuildConfig.APPLICATION_ID
     */
    public String packageName = "";

    /**
     * SDK版本号
     */
    public String sdkVersion = "";

    /**
     * AES加密密钥(固定的)
     */
    public String aesKey = "AES_KEY_PLACEHOLDER";

    /**
     * 自定义UA
     */
    public String userAgent = "";
}
