/*
 * Builds and sends HTTP requests through one JMHttpClient, which is created on first use and
 * shared by every call. A Call wraps a JMRequest.Builder: its constructor copies the common
 * headers, and get/post, params, header and jsonBody add to it until enqueue or enqueueRaw builds
 * the request and hands it to the client. The account helpers sign the URL with AccountSigner, add
 * the bearer header when a token is present, and send through the client's enqueueAccount path
 * with a JMAccountCallback.
 */
package com.calteren.jm.base.http;

import com.calteren.jm.base.http.account.AccountSigner;
import com.calteren.jm.base.http.account.JMAccountCallback;
import com.calteren.jm.base.http.internal.JMHttpClient;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP 静态入口：所有请求共用一个懒加载的 {@link JMHttpClient}，回调在主线程。
 *
 * <p>公共请求头（{@link #setCommonHeaders}）加到每个请求上，单个请求的 header() 优先。
 * 账号平台请求（{@link #postFormAccount} / {@link #getAccount}）用 {@link AccountSigner#signUrl}
 * 签名 URL，并在已登录时以 {@value #ACCOUNT_TOKEN_HEADER} 头携带 Account Token（"Bearer " + token）。
 */
public final class JMHTTP {

    /** 账号平台请求携带登录 Account Token 的请求头。 */
    public static final String ACCOUNT_TOKEN_HEADER = "Authorization";

    private static final Gson GSON = new Gson();
    /**
     * Volatile, so the unlocked first check in client() never sees a half-built client; the check
     * is repeated inside the lock so that only one client is created.
     */
    private static volatile JMHttpClient sClient;
    /**
     * Only ever replaced as a whole by setCommonHeaders and never changed in place, so a Call
     * copying it always sees one complete set of headers.
     */
    private static volatile Map<String, String> sCommonHeaders = new HashMap<>();

    private JMHTTP() {
    }

    private static JMHttpClient client() {
        if (sClient == null) {
            synchronized (JMHTTP.class) {
                if (sClient == null) {
                    sClient = new JMHttpClient(0, 0, null, null, null);
                }
            }
        }
        return sClient;
    }

    /** 设置每个请求都带的公共请求头（替换之前的设置）。 */
    public static void setCommonHeaders(Map<String, String> headers) {
        // A private copy, so changes the caller makes to its own map later have no effect; entries
        // with a null key or value are dropped, and a null map clears every common header.
        Map<String, String> copy = new HashMap<>();
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getKey() != null && h.getValue() != null) copy.put(h.getKey(), h.getValue());
            }
        }
        sCommonHeaders = copy;
    }

    /** 账号平台签名配置，转给 {@link AccountSigner#setConfig}。 */
    public static void setAccountConfig(String clientId, String clientSecret, String appCode, String env) {
        AccountSigner.setConfig(clientId, clientSecret, appCode, env);
    }

    public static Call newCall(String url) {
        return new Call(url);
    }

    /** GET，params 作为 query。 */
    public static <T> JMHttpTask get(String url, Map<String, String> params, JMCallback<T> callback, Type type) {
        return newCall(url).get().params(params).enqueue(callback, type);
    }

    /** POST 表单。 */
    public static <T> JMHttpTask postForm(String url, Map<String, String> params, JMCallback<T> callback, Type type) {
        return newCall(url).post().params(params).enqueue(callback, type);
    }

    /** 账号平台 POST 表单：URL 签名，params 同时参与签名并作为表单体。 */
    public static <T> JMHttpTask postFormAccount(String url, Map<String, String> params,
                                                 JMAccountCallback<T> callback, Type type) {
        // The same params are passed to signUrl and then sent as the form body, so the signature
        // covers exactly what the server receives.
        Call call = newCall(AccountSigner.signUrl(url, params)).post().params(params);
        return client().enqueueAccount(withAccountToken(call).builder.build(), callback, type);
    }

    /** 账号平台 GET：params 接在签名 query 之后（签名 URL 已带 '?' 时用 '&'）。 */
    public static <T> JMHttpTask getAccount(String url, Map<String, String> params,
                                            JMAccountCallback<T> callback, Type type) {
        // If the signed URL already holds a '?', a param a="1 2" is appended as "&a=1+2";
        // otherwise the first param opens with '?'. The '?' check runs again for each param, so
        // every param after the first is joined with '&'.
        StringBuilder signed = new StringBuilder(AccountSigner.signUrl(url, params));
        if (params != null) {
            for (Map.Entry<String, String> p : params.entrySet()) {
                signed.append(signed.indexOf("?") < 0 ? '?' : '&')
                        .append(encode(p.getKey())).append('=')
                        .append(encode(p.getValue() != null ? p.getValue() : ""));
            }
        }
        // The params are already in the URL, so params() is not called; null values are sent as
        // empty strings.
        Call call = newCall(signed.toString()).get();
        return client().enqueueAccount(withAccountToken(call).builder.build(), callback, type);
    }

    private static Call withAccountToken(Call call) {
        // With no token, or an empty one, the request goes out without the Authorization header.
        String token = AccountSigner.getAccountToken();
        if (token != null && !token.isEmpty()) {
            call.header(ACCOUNT_TOKEN_HEADER, "Bearer " + token);
        }
        return call;
    }

    private static String encode(String value) {
        try {
            // Java always supports UTF-8, so the fallback only satisfies the checked exception.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** 链式请求构造：newCall(url).post().params(...).header(...).enqueue(...)。 */
    public static final class Call {

        private final JMRequest.Builder builder;

        private Call(String url) {
            builder = new JMRequest.Builder().url(url);
            // Copied when the Call is created, so a setCommonHeaders call made after newCall does
            // not change this request.
            for (Map.Entry<String, String> h : sCommonHeaders.entrySet()) {
                builder.addHeader(h.getKey(), h.getValue());
            }
        }

        public Call get() {
            builder.method(JMRequest.Method.GET);
            return this;
        }

        public Call post() {
            builder.method(JMRequest.Method.POST);
            return this;
        }

        public Call header(String key, String value) {
            builder.addHeader(key, value);
            return this;
        }

        /** GET 时作为 query，POST 时作为表单体。 */
        public Call params(Map<String, String> params) {
            // Null params are ignored; the entries are added in the map's own iteration order.
            if (params != null) {
                for (Map.Entry<String, String> p : params.entrySet()) {
                    builder.addParam(p.getKey(), p.getValue());
                }
            }
            return this;
        }

        public Call jsonBody(String json) {
            builder.jsonBody(json);
            return this;
        }

        /** 用 Gson 序列化为 JSON 体。 */
        public Call jsonBody(Map<String, Object> body) {
            builder.jsonBody(GSON.toJson(body));
            return this;
        }

        public <T> JMHttpTask enqueue(JMCallback<T> callback, Type type) {
            // Builds the request from the builder's current state, so every setter has to be
            // called before enqueue.
            return client().enqueue(builder.build(), callback, type);
        }

        public JMHttpTask enqueueRaw(JMRawCallback callback) {
            return client().enqueueRaw(builder.build(), callback);
        }
    }
}
