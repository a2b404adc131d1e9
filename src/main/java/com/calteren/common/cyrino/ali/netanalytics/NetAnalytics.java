/*
 * Exposes the NetWorkAnalytics network diagnostics (ping, TCP and UDP ping, HTTP, MTR and DNS) and
 * its auto reporter as a common module, with each method reading its inputs from a string-keyed
 * map. attachBaseContext reads the endpoint, project and secret key from the module's JSON config,
 * sets the login host, creates the library and installs a result callback. init then initializes
 * the library. Diagnostic results come back through that callback and go to
 * BaseModuleManager.moduleCallback under this module's SDK type, together with the library's own
 * method name, code, message and data.
 */
package com.calteren.common.cyrino.ali.netanalytics;

import android.content.Context;

import com.calteren.jm.ali.netanalytics.NetWorkAnalytics;
import com.calteren.jm.ali.netanalytics.NetWorkReporter;
import com.calteren.jm.ali.netanalytics.api.NetWorkAnalyticsApi;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.Base.BaseModuleManager;
import com.calteren.cyrino.core.Base.JMBaseConfig;
import com.calteren.cyrino.core.Base.ServerConfig;
import com.calteren.cyrino.module.common.CommonTemplate;

import java.util.Map;

import org.json.JSONObject;

public class NetAnalytics extends CommonTemplate
{
    private static final String TAG = "CommonSDK";

    private static final String EXTR_ENDPOINT = "endpoint";
    private static final String EXTR_PROJECT = "project";
    private static final String EXTR_SECRET_KEY = "secretKey";

    private static final String PARAM_URL = "url";
    private static final String PARAM_PORT = "port";
    private static final String PARAM_PAYLOAD = "payload";
    private static final String PARAM_CONFIG = "config";

    /**
     * Filled lazily by netWorkAnalytics(). It is volatile so the double-checked lock publishes the
     * reference safely to other threads.
     */
    private volatile NetWorkAnalytics mNetWorkAnalytics;

    /**
     * The outer check avoids locking once the field is set, and the inner check inside the lock
     * prevents a second assignment.
     */
    private NetWorkAnalytics netWorkAnalytics() {
        if (mNetWorkAnalytics == null) {
            synchronized (this) {
                if (mNetWorkAnalytics == null) {
                    mNetWorkAnalytics = NetWorkAnalytics.getInstance();
                }
            }
        }
        return mNetWorkAnalytics;
    }

    @Override
    public void attachBaseContext(Context base, String config) {
        JMLog.i(TAG, "[attachBaseContext]");
        String endpoint = "";
        String project = "";
        String secretKey = "";
        // A null, empty or unparseable config leaves endpoint, project and secret key empty.
        // onCreate still runs with those empty strings.
        if (config != null && !config.isEmpty()) {
            try {
                JSONObject json = new JSONObject(config);
                endpoint = json.optString(EXTR_ENDPOINT, "");
                project = json.optString(EXTR_PROJECT, "");
                secretKey = json.optString(EXTR_SECRET_KEY, "");
            } catch (Exception e) {
                JMLog.e(TAG, "[attachBaseContext] parse config failed: " + e.getMessage());
            }
        }
        ServerConfig commonConfig = JMBaseConfig.getInstance().getServerConfig("common");
        // Falls back to an empty host when JMBaseConfig has no "common" server entry.
        NetWorkAnalyticsApi.setLoginHost(commonConfig != null ? commonConfig.domain : "");
        netWorkAnalytics().onCreate(endpoint, project, secretKey);
        // Registered through a static setter on NetWorkAnalytics instead of on the instance from
        // netWorkAnalytics(). Each result is forwarded unchanged, tagged with this module's SDK
        // type.
        NetWorkAnalytics.setResultCallback((method, code, message, data) ->
                BaseModuleManager.getInstance().moduleCallback(
                        getSdkType(),
                        method,
                        code,
                        message,
                        data
                )
        );
    }

    @Override
    public void init() {
        super.init();
        netWorkAnalytics().init();
    }

    public void ping(Map<String, Object> arguments) {
        netWorkAnalytics().ping(getString(arguments, PARAM_URL));
    }

    public void tcpPing(Map<String, Object> arguments) {
        String url = getString(arguments, PARAM_URL);
        // A port that is missing or cannot be parsed becomes 0.
        int port = getInt(arguments, PARAM_PORT, 0);
        netWorkAnalytics().tcpPing(url, port);
    }

    public void udpPing(Map<String, Object> arguments) {
        String url = getString(arguments, PARAM_URL);
        int port = getInt(arguments, PARAM_PORT, 0);
        // The payload is "" when the key is absent, and the same fallback applies to the URL.
        String payload = getString(arguments, PARAM_PAYLOAD);
        netWorkAnalytics().udpPing(url, port, payload);
    }

    public void http(Map<String, Object> arguments) {
        netWorkAnalytics().http(getString(arguments, PARAM_URL));
    }

    public void mtr(Map<String, Object> arguments) {
        netWorkAnalytics().mtr(getString(arguments, PARAM_URL));
    }

    public void dns(Map<String, Object> arguments) {
        netWorkAnalytics().dns(getString(arguments, PARAM_URL));
    }

    public void startAutoReporter(Map<String, Object> arguments) {
        // The reporter calls are static on NetWorkReporter and do not use the lazily fetched
        // NetWorkAnalytics instance. The config string is "" when absent.
        NetWorkReporter.startAutoReporter(getString(arguments, PARAM_CONFIG));
    }

    public void stopAutoReporter(Map<String, Object> arguments) {
        NetWorkReporter.stopAutoReporter();
    }

    public void updateAutoReporter(Map<String, Object> arguments) {
        NetWorkReporter.updateAutoReporter(getString(arguments, PARAM_CONFIG));
    }

    /**
     * Never returns null. A null map or a missing key gives "", a String is returned as it is, and
     * other values go through String.valueOf.
     */
    private static String getString(Map<String, Object> arguments, String key) {
        if (arguments == null) {
            return "";
        }
        Object value = arguments.get(key);
        if (value instanceof String) {
            return (String) value;
        }
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Numbers are truncated by intValue, so 443.9 becomes 443. Strings are parsed, so "8080" gives
     * 8080, while "80a" or " 80" fall back to defaultValue. Any other type or a null map also
     * returns defaultValue.
     */
    private static int getInt(Map<String, Object> arguments, String key, int defaultValue) {
        if (arguments == null) {
            return defaultValue;
        }
        Object value = arguments.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException ignored) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    @Override
    public String getChannelName() {
        return "alinetworkanalytics";
    }

    @Override
    public String getChannelVersion() {
        return "1.0.1";
    }
}
