// Stand-in for the Alibaba Cloud HTTPDNS Android SDK: lookups through the system resolver, with a cache.
package com.alibaba.sdk.android.httpdns;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpDnsService {
    /** How long a looked-up address counts as fresh. */
    static final long TTL_MS = 60_000L;

    private final InitConfig config;
    private final Map<String, HTTPDNSResult> cache = new ConcurrentHashMap<>();
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    private final ExecutorService worker = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "httpdns");
        t.setDaemon(true);
        return t;
    });
    private final SharedPreferences store;

    HttpDnsService(InitConfig config) {
        this.config = config;
        Context context = config.context;
        // With the IP cache on, the addresses of the last run are loaded as already expired ones.
        store = config.enableCacheIp && context != null
                ? context.getSharedPreferences("httpdns_ip_cache", Context.MODE_PRIVATE) : null;
        if (store != null) {
            for (Map.Entry<String, ?> e : store.getAll().entrySet()) {
                String[] parts = String.valueOf(e.getValue()).split(";", -1);
                cache.put(e.getKey(), new HTTPDNSResult(e.getKey(), split(parts[0]), split(parts.length > 1 ? parts[1] : ""), 0));
            }
        }
        if (config.preResolveAfterNetworkChanged && context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        for (String host : cache.keySet()) {
                            refresh(host);
                        }
                    }
                });
            }
        }
    }

    /** Blocks until the system resolver answers, unless a fresh address is cached. */
    public HTTPDNSResult getHttpDnsResultForHostSync(String host, RequestIpType type) {
        HTTPDNSResult cached = cache.get(host);
        if (cached != null && !cached.isExpired()) {
            return cached;
        }
        return lookup(host);
    }

    /** Answers from the cache only; a missing or expired entry is looked up in the background. */
    public HTTPDNSResult getHttpDnsResultForHostSyncNonBlocking(String host, RequestIpType type) {
        HTTPDNSResult cached = cache.get(host);
        if (cached == null || cached.isExpired()) {
            refresh(host);
            if (cached == null || !config.enableExpiredIp) {
                return new HTTPDNSResult(host, new String[0], new String[0], 0);
            }
        }
        return cached;
    }

    public void setPreResolveHosts(ArrayList<String> hosts, RequestIpType type) {
        if (hosts == null) return;
        for (String host : hosts) {
            refresh(host);
        }
    }

    public void cleanHostCache(ArrayList<String> hosts) {
        List<String> names = hosts == null || hosts.isEmpty() ? new ArrayList<>(cache.keySet()) : hosts;
        for (String host : names) {
            cache.remove(host);
            if (store != null) store.edit().remove(host).apply();
        }
    }

    private void refresh(String host) {
        if (host == null || host.isEmpty() || !pending.add(host)) return;
        worker.execute(() -> {
            try {
                lookup(host);
            } finally {
                pending.remove(host);
            }
        });
    }

    /** A host the resolver does not know gives empty lists and is not cached. */
    private HTTPDNSResult lookup(String host) {
        List<String> v4 = new ArrayList<>();
        List<String> v6 = new ArrayList<>();
        try {
            // Addresses come from the system resolver, while the Alibaba Cloud HTTPDNS SDK asks
            // its own HTTPDNS servers over HTTP, so these results match plain DNS.
            for (InetAddress address : InetAddress.getAllByName(host)) {
                (address instanceof Inet6Address ? v6 : v4).add(address.getHostAddress());
            }
        } catch (Exception e) {
            return new HTTPDNSResult(host, new String[0], new String[0], 0);
        }
        // Every entry stays fresh for the fixed TTL_MS here, unlike the Alibaba Cloud HTTPDNS SDK,
        // which keeps an address for the TTL its server returns with it.
        HTTPDNSResult result = new HTTPDNSResult(host, v4.toArray(new String[0]), v6.toArray(new String[0]),
                System.currentTimeMillis() + TTL_MS);
        cache.put(host, result);
        if (store != null) store.edit().putString(host, String.join(",", v4) + ";" + String.join(",", v6)).apply();
        return result;
    }

    private static String[] split(String joined) {
        return joined.isEmpty() ? new String[0] : joined.split(",");
    }
}
