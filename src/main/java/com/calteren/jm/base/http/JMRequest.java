/*
 * Describes one HTTP request that cannot be changed once built. A Builder collects the URL, verb,
 * headers, params, JSON body, timeouts, retry settings, tag and flags, and build() checks the URL
 * before copying every value into final fields. Header and param maps are copied and wrapped
 * read-only, so changing the Builder later does not affect a request already built. newBuilder()
 * works the other way: it seeds a Builder from an existing request so an altered copy can be built
 * while the source request stays unchanged, as HttpDnsInterceptor does when it swaps the URL and
 * Host header.
 */
package com.calteren.jm.base.http;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 统一 HTTP 请求，使用构建器模式构造，构造后不可修改。
 */
public final class JMRequest {

    /**
     * Only GET, PUT and DELETE count as idempotent in isIdempotent(); POST is the only verb that
     * returns false there.
     */
    public enum Method {
        GET, POST, PUT, DELETE
    }

    /**
     * Never null or empty in a built request, because build() rejects both.
     */
    public final String url;
    public final Method method;
    public final Map<String, String> headers;
    public final Map<String, String> params;
    /**
     * Null when no body was set; the Builder has no default.
     */
    public final String jsonBody;
    /**
     * Timeouts and retryCount are copied exactly as set, with no range check; the Builder default
     * for each is 0.
     */
    public final int connectTimeout;
    public final int readTimeout;
    public final int retryCount;
    /** 是否允许 POST 请求重试（默认 false）。 */
    public final boolean retryOnPost;
    /** 自定义标签。 */
    public final Object tag;
    /** 内部使用：HTTPDNS 把 host 替换为 IP 后保存的原始 host，非 null 表示已替换过。 */
    public final String dnsOriginalHost;
    /** 是否获取原始字节响应（用于 Protobuf 等二进制协议）。 */
    public final boolean rawBytes;

    /**
     * Reached only through build(), so the URL check there always runs first.
     */
    private JMRequest(Builder b) {
        this.url = b.url;
        this.method = b.method;
        // The copy decouples this map from the Builder's own HashMap, and the wrapper then blocks
        // writes through the public field.
        this.headers = Collections.unmodifiableMap(new HashMap<String, String>(b.headers));
        this.params = Collections.unmodifiableMap(new HashMap<String, String>(b.params));
        this.jsonBody = b.jsonBody;
        this.connectTimeout = b.connectTimeout;
        this.readTimeout = b.readTimeout;
        this.retryCount = b.retryCount;
        this.retryOnPost = b.retryOnPost;
        this.tag = b.tag;
        this.dnsOriginalHost = b.dnsOriginalHost;
        this.rawBytes = b.rawBytes;
    }

    /**
     * 基于当前请求基础上创建 Builder（常用于 Interceptor 改写 URL / Header）。
     */
    public Builder newBuilder() {
        // The Builder copies every field, and puts the maps into its own HashMaps, so adding
        // headers to it leaves this request as it is.
        return new Builder(this);
    }

    /** 是否幂等请求。GET/DELETE/PUT 视为幂等，可安全重试。 */
    public boolean isIdempotent() {
        // POST returns false here, so whether a POST may be retried rests on retryOnPost instead.
        return method == Method.GET || method == Method.DELETE || method == Method.PUT;
    }

    public static final class Builder {
        private String url;
        private Method method = Method.GET;
        /**
         * Keys are case-sensitive: addHeader("Host", ...) replaces an existing "Host" entry but
         * keeps a separate "host" entry alongside it.
         */
        private final Map<String, String> headers = new HashMap<>();
        private final Map<String, String> params = new HashMap<>();
        private String jsonBody;
        private int connectTimeout = 0;
        private int readTimeout = 0;
        private int retryCount = 0;
        private boolean retryOnPost = false;
        private Object tag;
        private String dnsOriginalHost;
        private boolean rawBytes = false;

        public Builder() {
        }

        /**
         * Private so that copying a request always goes through newBuilder().
         */
        private Builder(JMRequest r) {
            this.url = r.url;
            this.method = r.method;
            this.headers.putAll(r.headers);
            this.params.putAll(r.params);
            this.jsonBody = r.jsonBody;
            this.connectTimeout = r.connectTimeout;
            this.readTimeout = r.readTimeout;
            this.retryCount = r.retryCount;
            this.retryOnPost = r.retryOnPost;
            this.tag = r.tag;
            this.dnsOriginalHost = r.dnsOriginalHost;
            this.rawBytes = r.rawBytes;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(Method method) {
            this.method = method;
            return this;
        }

        public Builder addHeader(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        /**
         * Putting the same key twice keeps only the last value.
         */
        public Builder addParam(String key, String value) {
            this.params.put(key, value);
            return this;
        }

        public Builder jsonBody(String jsonBody) {
            this.jsonBody = jsonBody;
            return this;
        }

        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * Stored as given; a negative count is not rejected here.
         */
        public Builder retryCount(int maxRetries) {
            this.retryCount = maxRetries;
            return this;
        }

        /** 是否允许 POST 请求重试（默认 false）。 */
        public Builder retryOnPost(boolean retryOnPost) {
            this.retryOnPost = retryOnPost;
            return this;
        }

        /** 设置自定义标签。 */
        public Builder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        /** 内部使用：保存替换为 IP 前的原始 host。 */
        public Builder dnsOriginalHost(String host) {
            this.dnsOriginalHost = host;
            return this;
        }

        /** 获取原始字节响应（用于 Protobuf 等二进制协议）。 */
        public Builder rawBytes(boolean rawBytes) {
            this.rawBytes = rawBytes;
            return this;
        }

        /**
         * The URL is the only value checked; a null method or a negative timeout still builds.
         */
        public JMRequest build() {
            if (url == null || url.isEmpty()) {
                throw new IllegalArgumentException("url must not be empty");
            }
            return new JMRequest(this);
        }
    }
}
