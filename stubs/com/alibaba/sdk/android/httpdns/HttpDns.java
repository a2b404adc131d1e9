// Stand-in for the Alibaba Cloud HTTPDNS Android SDK: one lookup service per account id.
package com.alibaba.sdk.android.httpdns;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDns {
    private static final Map<String, InitConfig> CONFIGS = new ConcurrentHashMap<>();
    private static final Map<String, HttpDnsService> SERVICES = new ConcurrentHashMap<>();

    public static void init(String accountId, InitConfig config) {
        CONFIGS.put(accountId, config);
    }

    /** A service asked for before init gets the default settings. */
    public static HttpDnsService getService(String accountId) {
        return SERVICES.computeIfAbsent(accountId, id -> new HttpDnsService(CONFIGS.containsKey(id)
                ? CONFIGS.get(id) : new InitConfig.Builder().build()));
    }
}
