/*
 * Gson model of the login configuration reply: a list of per-game Config entries plus a default
 * one. fromJson never returns null; on null, empty, malformed or null-valued JSON it yields a
 * blank response whose list and default are null, so callers must check what the getters return.
 * Each Config carries login method name lists, guest and QR flags, and policy and agreement names
 * and links; its booleans read false when their keys are missing.
 */
package com.calteren.jm.calteren.account.global.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 登录配置响应结构。
 */
public class ConfigResponse {

    /** 所有可用登录配置列表 */
    @SerializedName("configs")
    private List<Config> configs;

    /** 默认配置 */
    @SerializedName("default_config")
    private Config defaultConfig;

    /**
     * Null when the reply had no configs key or when fromJson fell back to a blank response.
     */
    public List<Config> getConfigs() {
        return configs;
    }

    /**
     * Null under the same conditions as getConfigs.
     */
    public Config getDefaultConfig() {
        return defaultConfig;
    }

    /**
     * 单个游戏的登录配置。
     */
    public static class Config {

        /** 游戏代码 */
        @SerializedName("game_code")
        private String gameCode;

        /** 外部游戏代码 */
        @SerializedName("outer_game_code")
        private String outerGameCode;

        /** 游戏名称 */
        @SerializedName("app_name")
        private String appName;

        /** 游戏图标 */
        @SerializedName("app_icon")
        private String appIcon;

        /** 应用代码 */
        @SerializedName("app_code")
        private String appCode;

        /** 登录方式配置 */
        @SerializedName("head_methods")
        private java.util.List<String> headMethods;

        /** 社交登录方式列表 */
        @SerializedName("social_methods")
        private java.util.List<String> socialMethods;

        /** 是否启用游客登录 */
        @SerializedName("enabled_guest_login")
        private boolean enabledGuestLogin;

        /**
         * Set from enabled_qrcode_login; stays false when that key is absent.
         */
        @SerializedName("enabled_qrcode_login")
        private boolean enabledQrcodeLogin;

        /** 用户隐私政策名称 */
        @SerializedName("privacy_policy_name")
        private String privacyPolicyName;

        /** 用户隐私政策链接 */
        @SerializedName("privacy_policy_url")
        private String privacyPolicyUrl;

        /** 用户服务协议名称 */
        @SerializedName("service_protocol_name")
        private String serviceProtocolName;

        /** 用户服务协议文本 */
        @SerializedName("service_protocol_text")
        private String serviceProtocolText;

        /** 用户服务协议链接 */
        @SerializedName("service_protocol_url")
        private String serviceProtocolUrl;

        /** 游戏服务协议链接 */
        @SerializedName("app_service_protocol_url")
        private String appServiceProtocolUrl;

        /** 游戏服务协议名称 */
        @SerializedName("app_service_protocol_name")
        private String appServiceProtocolName;

        /** 游戏隐私政策链接 */
        @SerializedName("app_privacy_policy_url")
        private String appPrivacyPolicyUrl;

        /** 游戏隐私政策名称 */
        @SerializedName("app_privacy_policy_name")
        private String appPrivacyPolicyName;

        /** 配置状态 */
        @SerializedName("status")
        private String status;

        /** 远程地址 */
        @SerializedName("remote_addr")
        private String remoteAddr;

        /** 是否满 18 岁（over18） */
        @SerializedName("over18")
        private boolean over18;

        public String getAppCode() {
            return appCode;
        }

        public String getAppName() {
            return appName;
        }

        /**
         * Method names as the reply sent them; null if head_methods is absent.
         */
        public java.util.List<String> getHeadMethods() {
            return headMethods;
        }

        /**
         * Stores the given list reference as is; later changes to that list show through this
         * getter.
         */
        public void setHeadMethods(java.util.List<String> headMethods) {
            this.headMethods = headMethods;
        }

        /**
         * Null if social_methods is absent.
         */
        public java.util.List<String> getSocialMethods() {
            return socialMethods;
        }

        /**
         * A primitive field, so a missing key reads as false, never null.
         */
        public boolean isEnabledGuestLogin() {
            return enabledGuestLogin;
        }

        public boolean isEnabledQrcodeLogin() {
            return enabledQrcodeLogin;
        }

        public String getStatus() {
            return status;
        }

        public String getAppPrivacyPolicyName() {
            return appPrivacyPolicyName;
        }

        public String getAppServiceProtocolName() {
            return appServiceProtocolName;
        }

        public String getAppPrivacyPolicyUrl() {
            return appPrivacyPolicyUrl;
        }

        public String getAppServiceProtocolUrl() {
            return appServiceProtocolUrl;
        }

        public String getPrivacyPolicyName() {
            return privacyPolicyName;
        }

        public String getPrivacyPolicyUrl() {
            return privacyPolicyUrl;
        }

        public String getServiceProtocolName() {
            return serviceProtocolName;
        }

        public String getServiceProtocolUrl() {
            return serviceProtocolUrl;
        }

    }

    /**
     * Builds a response from raw JSON text and returns a new empty ConfigResponse instead of null
     * whenever the input is unusable.
     */
    public static ConfigResponse fromJson(String json) {
        // Null or empty input skips Gson entirely.
        if (json == null || json.isEmpty()) {
            return new ConfigResponse();
        }
        try {
            ConfigResponse resp = new Gson().fromJson(json, ConfigResponse.class);
            // Gson can return null, for example for the JSON literal null, so that case also
            // becomes a blank response.
            return resp != null ? resp : new ConfigResponse();
        } catch (Exception e) {
            return new ConfigResponse();
        }
    }

    /**
     * Setters let callers fill or replace parts of a response, such as a blank one returned by
     * fromJson.
     */
    public void setConfigs(List<Config> configs) {
        this.configs = configs;
    }

    public void setDefaultConfig(Config defaultConfig) {
        this.defaultConfig = defaultConfig;
    }
}
