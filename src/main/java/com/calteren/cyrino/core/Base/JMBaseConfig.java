/*
 * Holds the parsed jm_config.json as one process-wide JSON object and exposes its fields as
 * strings, one boolean and per-service ServerConfig values. init has to run before reads return
 * file data, and BaseModuleManager.appOnCreate calls it before loading modules. Before init, or
 * after a failed load, every getter returns "" or false, because rawConfig starts as an empty
 * object.
 */
package com.calteren.cyrino.core.Base;

import android.content.Context;
import android.text.TextUtils;

import com.calteren.cyrino.core.utils.AppUtils;
import com.calteren.cyrino.core.utils.JMCoreLog;
import com.calteren.cyrino.core.utils.JsonUtils;

import org.json.JSONObject;

/**
 * jm_config.json 解析类
 * 提供各字段的便捷访问，JSON中不存在的字段返回空字符串
 */
public class JMBaseConfig {

    private static final String SERVERS_KEY = "servers";

    /**
     * Replaced only by init, so getters never read null from it.
     */
    private JSONObject rawConfig = new JSONObject();

    private JMBaseConfig() {
    }

    private static class InstanceImpl {
        private static final JMBaseConfig mInstance = new JMBaseConfig();
    }

    public static JMBaseConfig getInstance() {
        return InstanceImpl.mInstance;
    }

    public void init(Context context) {
        if (context == null) {
            JMCoreLog.e("JMBaseConfig init: context is null");
            return;
        }
        String jsonStr = AppUtils.readFileToString(context, JMConstant.JOY_CONFIG);
        if (TextUtils.isEmpty(jsonStr)) {
            JMCoreLog.e("JMBaseConfig init: " + JMConstant.JOY_CONFIG + " is empty");
            return;
        }
        // When the parse yields an empty object, that object is kept here, so getters fall back
        // exactly as they did before init.
        rawConfig = JsonUtils.parseObject(jsonStr);
        if (rawConfig.length() == 0) {
            JMCoreLog.e("JMBaseConfig init: parse failed");
            return;
        }
        JMCoreLog.i("JMBaseConfig init OK, app_id=" + getAppId() + " env=" + getEnv());
    }

    // ====== 基础字段 ======

    public String getAppId() {
        return rawConfig.optString(JMConstant.JMConfig.APP_ID, "");
    }

    public String getEnv() {
        return rawConfig.optString(JMConstant.JMConfig.ENV, "");
    }

    public String getBuildId() {
        return rawConfig.optString(JMConstant.JMConfig.BUILD_ID, "");
    }

    public String getChannelId() {
        return rawConfig.optString(JMConstant.JMConfig.CHANNEL_ID, "");
    }

    public String getBundleId() {
        return rawConfig.optString(JMConstant.JMConfig.BUNDLE_ID, "");
    }

    public String getPackageId() {
        return rawConfig.optString(JMConstant.JMConfig.PACKAGE_ID, "");
    }

    public String getAppSecret() {
        return rawConfig.optString(JMConstant.JMConfig.APP_SECRET, "");
    }

    public String getRegion() {
        return rawConfig.optString(JMConstant.JMConfig.REGION, "");
    }

    public String getGameCode() {
        return rawConfig.optString(JMConstant.JMConfig.GAME_CODE, "");
    }

    public boolean isLandscape() {
        // Only the value 1 means landscape; 0, 2 or a missing field all give false.
        return rawConfig.optInt(JMConstant.JMConfig.IS_LANDSCAPE, 0) == 1;
    }

    // ====== 扩展字段 ======

    /**
     * 获取指定服务的配置
     *
     * @param key 服务标识，参见 JMConstant.servers
     * @return ServerConfig（永远不为null，找不到时返回空配置）
     */
    public ServerConfig getServerConfig(String key) {
        // Expects {"servers":{"<key>":{"domain":"...","configs":{...}}}}. A missing servers node
        // or key gives an empty ServerConfig, and an entry without domain or configs gets "" or an
        // empty object through the constructor.
        JSONObject servers = rawConfig.optJSONObject(SERVERS_KEY);
        if (servers == null) {
            JMCoreLog.w("JMBaseConfig getServerConfig: servers node not found");
            return ServerConfig.empty();
        }
        JSONObject serverObj = servers.optJSONObject(key);
        if (serverObj == null) {
            JMCoreLog.w("JMBaseConfig getServerConfig: key not found -> " + key);
            return ServerConfig.empty();
        }
        String domain = serverObj.optString("domain", "");
        JSONObject configs = serverObj.optJSONObject("configs");
        return new ServerConfig(domain, configs);
    }
}
