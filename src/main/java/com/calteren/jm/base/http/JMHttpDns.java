/*
 * Holds one optional host-to-IP resolver in a volatile static field. enable installs or replaces
 * it, and resolve calls it on the HTTP worker thread, turning an unset resolver or a thrown
 * exception into null.
 */
package com.calteren.jm.base.http;

import com.calteren.jm.base.utils.JMLog;

/**
 * HTTPDNS 入口：注册一个 host → IP 的阻塞解析器，HttpDnsInterceptor 在 IOException 后用它重试一次。
 */
public final class JMHttpDns {

    private static final String TAG = "JMHttp";

    /** 阻塞解析 host，失败返回 null 或空串。 */
    public interface Resolver {
        String resolve(String host);
    }

    private static volatile Resolver sResolver;

    private JMHttpDns() {
    }

    public static void enable(Resolver resolver) {
        // Passing null turns the lookup off again, because isEnabled and resolve both test for
        // null.
        sResolver = resolver;
    }

    public static boolean isEnabled() {
        return sResolver != null;
    }

    /** 在 HTTP 工作线程调用；未启用或解析异常时返回 null。 */
    public static String resolve(String host) {
        // Read once, so an enable call on another thread cannot change the resolver between the
        // null check and the call.
        Resolver resolver = sResolver;
        if (resolver == null) return null;
        try {
            return resolver.resolve(host);
        } catch (Exception e) {
            JMLog.w(TAG, "httpdns resolve failed for host=" + host + ": " + e.getMessage());
            return null;
        }
    }
}
