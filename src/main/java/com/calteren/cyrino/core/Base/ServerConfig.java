/*
 * Wraps one service entry from the servers node of jm_config.json as a domain string and a configs
 * object, neither of which is ever null.
 */
package com.calteren.cyrino.core.Base;

import org.json.JSONObject;

/**
 * 单个服务器配置的封装
 */
public class ServerConfig {

    public final String domain;
    public final JSONObject configs;

    public ServerConfig(String domain, JSONObject configs) {
        this.domain = domain == null ? "" : domain;
        this.configs = configs == null ? new JSONObject() : configs;
    }

    /**
     * 获取config中的字段值
     *
     * @param key          字段名
     * @param defaultValue 找不到时的默认值
     * @return 字段值
     */
    public String getConfig(String key, String defaultValue) {
        // Falls back to defaultValue when the key is absent; present non-string values come back
        // in string form.
        return configs.optString(key, defaultValue);
    }

    public static ServerConfig empty() {
        return new ServerConfig("", null);
    }
}
