package com.calteren.jm.base.http.internal;

import android.text.TextUtils;

import com.calteren.jm.base.http.JMHttpDns;
import com.calteren.jm.base.http.JMInterceptor;
import com.calteren.jm.base.http.JMRawResponse;
import com.calteren.jm.base.http.JMRequest;
import com.calteren.jm.base.utils.JMLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HTTPDNS 拦截器：请求失败时自动解析 host 为 IP 后重试一次。
 * <p>
 * 触发条件：
 * 1. HTTPDNS 已启用（{@link JMHttpDns#isEnabled()} 返回 true）
 * 2. 请求未携带 {@code dnsOriginalHost}（避免重复重试）
 * 3. 上游抛出 {@link IOException}
 * <p>
 * 重试流程：解析域名 → 替换 URL host 为 IP → 设置 Host 头为原域名 → 标记 dnsOriginalHost 防循环。
 */
public final class HttpDnsInterceptor implements JMInterceptor {

    private static final String TAG = "JMHttp";

    @Override
    public JMRawResponse intercept(Chain chain) throws IOException {
        // The retry is built from this original request, not from anything rewritten further down
        // the chain.
        JMRequest request = chain.request();
        try {
            return chain.proceed(request);
        } catch (IOException e) {
            // HTTPDNS 未启用 / 已经替换过 host → 透传异常
            if (!JMHttpDns.isEnabled() || request.dnsOriginalHost != null) {
                // A non-null dnsOriginalHost marks a request that was already retried. Rethrowing
                // here allows at most one HTTPDNS retry.
                throw e;
            }
            String host;
            try {
                // If the URL cannot be parsed, the original IOException is rethrown, not the parse
                // error.
                host = new URL(request.url).getHost();
            } catch (MalformedURLException ignored) {
                throw e;
            }
            if (TextUtils.isEmpty(host)) {
                throw e;
            }
            // 解析 IP，失败则放弃重试
            String ip = JMHttpDns.resolve(host);
            if (TextUtils.isEmpty(ip)) {
                JMLog.w(TAG, "httpdns resolve empty for host=" + host + ", give up retry");
                throw e;
            }
            // 重构 URL：将 host 部分替换为 IP
            String newUrl = replaceHostWithIp(request.url, host, ip);
            if (newUrl == null) {
                throw e;
            }
            JMLog.i(TAG, "httpdns retry: host=" + host + " ip=" + ip);
            // newBuilder() keeps every other field, including retryCount and tag. addHeader
            // replaces an existing "Host" value only when the key case is identical.
            JMRequest retryReq = request.newBuilder()
                    .url(newUrl)
                    .addHeader("Host", host)       // 服务端用 Host 头识别虚拟主机
                    .dnsOriginalHost(host)         // 标记已替换，避免二次重试
                    .build();
            // This call sits inside the catch block, so an IOException from the retry goes
            // straight to the caller.
            return chain.proceed(retryReq);
        }
    }

    /**
     * 将 URL 中的 host 替换为 IP。示例：
     * {@code https://content.example/x} + ip=203.0.113.10
     * → {@code https://203.0.113.10/x}
     * <p>
     * 显式端口保留；path 与 query 透传；解析失败返回 null。
     *
     * @param url 原始 URL
     * @param host 原始 host（未使用，URL 中的 host 整体被替换）
     * @param ip 替换目标 IP
     * @return 替换后的 URL，解析失败返回 null
     */
    private static String replaceHostWithIp(String url, String host, String ip) {
        try {
            URL u = new URL(url);
            String protocol = u.getProtocol();
            // getPort() returns -1 when the URL has no explicit port, so the default port stays
            // implicit.
            int port = u.getPort();
            // The fragment and any user-info part of the URL are dropped.
            String pathAndQuery = u.getFile(); // 包含 path?query，未含 fragment
            StringBuilder sb = new StringBuilder();
            sb.append(protocol).append("://").append(ip);
            if (port > 0) {
                sb.append(':').append(port);
            }
            sb.append(pathAndQuery);
            return sb.toString();
        } catch (MalformedURLException e) {
            JMLog.e(TAG, "replaceHostWithIp failed: " + e.getMessage());
            return null;
        }
    }
}
