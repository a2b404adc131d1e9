package com.calteren.jm.base.http;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 原始 HTTP 响应结果。
 *
 * <p>本类只携带 HTTP 状态码、响应头与响应体，不做业务 code 判定、不做 JSON 解析，
 * 业务语义由上层自行决定。
 */
public final class JMRawResponse {

    /**
     * HTTP 状态码，{@code >= 200 && < 300} 表示 HTTP 层成功（业务语义由上层定义）。
     */
    public final int httpCode;

    /**
     * 响应头（不可修改），key 大小写不敏感的查询走 {@link #header(String)}。
     * 同名头可能出现多值，本字段保留 List 形态。
     */
    public final Map<String, List<String>> headers;

    /**
     * 响应体文本，为 null 时置为空字符串。
     */
    public final String body;

    /**
     * 响应体原始字节，可能为 null。
     * 用于 Protobuf / 二进制协议等场景，由调用方自行解码。
     */
    public final byte[] bodyBytes;

    public JMRawResponse(int httpCode, Map<String, List<String>> headers, String body) {
        this(httpCode, headers, body, null);
    }

    public JMRawResponse(int httpCode, Map<String, List<String>> headers,
                         String body, byte[] bodyBytes) {
        this.httpCode = httpCode;
        // A null map becomes an empty map so header() can loop without a null check. A non-null
        // map is wrapped as a read-only view, not copied.
        this.headers = headers != null ? Collections.unmodifiableMap(headers) : Collections.<String, List<String>>emptyMap();
        this.body = body != null ? body : "";
        // Kept as given and may stay null. Unlike body, it is never replaced by an empty value.
        this.bodyBytes = bodyBytes;
    }

    /**
     * 是否 HTTP 2xx。**不表示业务成功**。
     */
    public boolean isHttpSuccess() {
        return httpCode >= 200 && httpCode < 300;
    }

    /**
     * 大小写不敏感读取响应头首值。
     *
     * @param name 头字段名（如 "Content-Type"），null 返回 null
     * @return 第一个有值的同名字段的首值，不存在返回 null
     */
    public String header(String name) {
        if (name == null) return null;
        // This is a linear scan because names match without regard to case. A null key never
        // matches. An entry with an empty list is skipped, so a later entry whose name differs
        // only in case can still supply the value.
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey())) {
                List<String> v = e.getValue();
                if (v != null && !v.isEmpty()) {
                    return v.get(0);
                }
            }
        }
        return null;
    }
}
