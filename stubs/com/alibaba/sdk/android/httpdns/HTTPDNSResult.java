// Stand-in for the Alibaba Cloud HTTPDNS Android SDK: the addresses found for one host.
package com.alibaba.sdk.android.httpdns;

import java.util.Arrays;

public class HTTPDNSResult {
    private final String host;
    private final String[] ips;
    private final String[] ipv6s;
    final long expiresAt;

    HTTPDNSResult(String host, String[] ips, String[] ipv6s, long expiresAt) {
        this.host = host;
        this.ips = ips;
        this.ipv6s = ipv6s;
        this.expiresAt = expiresAt;
    }

    public String[] getIps() {
        return ips;
    }

    public String[] getIpv6s() {
        return ipv6s;
    }

    boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }

    @Override
    public String toString() {
        return "HTTPDNSResult{host=" + host + ", ips=" + Arrays.toString(ips) + ", ipv6s=" + Arrays.toString(ipv6s)
                + ", expired=" + isExpired() + "}";
    }
}
