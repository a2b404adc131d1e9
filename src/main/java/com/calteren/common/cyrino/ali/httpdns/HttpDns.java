/*
 * Wraps the AliHttpDnsImpl singleton as a common module that resolves hosts, returns cached IPs,
 * pre-resolves hosts and clears the cache, reading every argument from a string-keyed map.
 * attachBaseContext passes account and key strings from the module's JSON config to the library,
 * and init then initializes it. The two URL lookups are asynchronous. Their callbacks package each
 * result as JSON and report it through BaseModuleManager.moduleCallback under this module's SDK
 * type and the method's name.
 */
package com.calteren.common.cyrino.ali.httpdns;

import android.content.Context;

import com.calteren.jm.alihttpdns.AliHttpDnsImpl;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.Base.BaseModuleManager;
import com.calteren.cyrino.module.common.CommonTemplate;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpDns extends CommonTemplate {
    private static final String TAG = "HttpDns";

    private static final String EXTR_ACCOUNT_ID = "accountId";
    private static final String EXTR_SECRET_KEY = "secretKey";
    private static final String EXTR_AES_SECRET_KEY = "AesSecretKey";

    private static final String PARAM_HOST = "host";
    private static final String PARAM_SESSION_ID = "session_id";

    /**
     * Filled lazily by aliHttpDns(). It is volatile so the double-checked lock publishes the
     * reference to other threads.
     */
    private volatile AliHttpDnsImpl mAliHttpDns;

    /**
     * Uses double-checked locking. The outer check skips the lock once the field is set, and the
     * inner check stops two threads from both assigning it.
     */
    private AliHttpDnsImpl aliHttpDns() {
        if (mAliHttpDns == null) {
            synchronized (this) {
                if (mAliHttpDns == null) {
                    mAliHttpDns = AliHttpDnsImpl.getInstance();
                }
            }
        }
        return mAliHttpDns;
    }

    @Override
    public void attachBaseContext(Context base, String config) {
        JMLog.i(TAG, "[attachBaseContext]");
        String accountId = "";
        String secretKey = "";
        String aesSecretKey = "";
        // With a null, empty or unparseable config, all three values stay empty. The library is
        // still attached with those empty strings, and a parse failure is only logged.
        if (config != null && !config.isEmpty()) {
            try {
                JSONObject json = new JSONObject(config);
                accountId = json.optString(EXTR_ACCOUNT_ID, "");
                secretKey = json.optString(EXTR_SECRET_KEY, "");
                aesSecretKey = json.optString(EXTR_AES_SECRET_KEY, "");
            } catch (Exception e) {
                JMLog.e(TAG, "[attachBaseContext] parse config failed: " + e.getMessage());
            }
        }
        aliHttpDns().attachBaseContext(base, accountId, secretKey, aesSecretKey);
    }

    @Override
    public void init() {
        super.init();
        aliHttpDns().init();
    }

    public void resolve(Map<String, Object> arguments) {
        aliHttpDns().resolve(getString(arguments, PARAM_HOST));
    }

    public String getIp(Map<String, Object> arguments) {
        return aliHttpDns().getIp(getString(arguments, PARAM_HOST));
    }

    public void preResolve(Map<String, Object> arguments) {
        aliHttpDns().preResolve(getString(arguments, PARAM_HOST));
    }

    public void clearCache(Map<String, Object> arguments) {
        aliHttpDns().clearCache(getString(arguments, PARAM_HOST));
    }

    public void getIpFromUrl(Map<String, Object> arguments) {
        String url = getString(arguments, "url");
        String sessionId = getString(arguments, PARAM_SESSION_ID);
        aliHttpDns().getIpFromUrl(url, sessionId, (code, ip, resultSessionId) -> {
            JSONObject data = new JSONObject();
            try {
                // A null session id or IP becomes an empty string, so the JSON always carries both
                // keys.
                data.put(PARAM_SESSION_ID, resultSessionId == null ? "" : resultSessionId);
                data.put("ip", ip == null ? "" : ip);
            } catch (Exception e) {
                JMLog.e(TAG, "[getIpFromUrl] build data failed: " + e.getMessage());
            }
            // The result is reported even when building the data failed. Code 0 maps to "success",
            // and any other code maps to "fail".
            BaseModuleManager.getInstance().moduleCallback(
                    getSdkType(),
                    "getIpFromUrl",
                    code,
                    code == 0 ? "success" : "fail",
                    data.toString()
            );
        });
    }

    public void getIpListFromUrl(Map<String, Object> arguments) {
        String url = getString(arguments, "url");
        String sessionId = getString(arguments, PARAM_SESSION_ID);
        aliHttpDns().getIpListFromUrl(url, sessionId, (code, ipv4, ipv6, resultSessionId) -> {
            JSONObject data = new JSONObject();
            try {
                data.put(PARAM_SESSION_ID, resultSessionId == null ? "" : resultSessionId);
                data.put("ipv4", new JSONArray(Arrays.asList(ipv4)));
                data.put("ipv6", new JSONArray(Arrays.asList(ipv6)));
            } catch (Exception e) {
                JMLog.e(TAG, "[getIpListFromUrl] build data failed: " + e.getMessage());
            }
            BaseModuleManager.getInstance().moduleCallback(
                    getSdkType(),
                    "getIpListFromUrl",
                    code,
                    code == 0 ? "success" : "fail",
                    data.toString()
            );
        });
    }

    /**
     * Never returns null. A null map or a missing key gives "", a String is returned as it is, and
     * any other value goes through String.valueOf, so an Integer 8080 becomes "8080".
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

    @Override
    public String getChannelName() {
        return "alihttpdns";
    }

    @Override
    public String getChannelVersion() {
        return "1.0.1";
    }
}
