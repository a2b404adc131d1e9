package com.calteren.jm.base.http;

/**
 * JMResponse - 业务层响应结果，与 {@link JMRawResponse} 是两层职责：
 *
 * <ul>
 *   <li>{@link JMRawResponse} 是 HTTP 引擎的协议层原语（HTTP code / headers / body）</li>
 *   <li>{@link JMResponse} 是业务语义层（code/message/data 三字段结构）</li>
 * </ul>
 *
 * @param <T> data 字段的实际类型
 */
public class JMResponse<T> {

    /** 业务码：0 表示成功。 */
    public final int code;

    /** 业务提示消息。 */
    public final String message;

    /** 服务端时间戳。 */
    public final long current_time;

    /** 业务数据体。 */
    public final T data;

    /**
     * 服务端响应原始 body 字符串，总是非 null（可能为空串）。
     */
    public final String rawData;

    /**
     * 不携带原始 body 的构造，rawData 为空串。
     */
    public JMResponse(int code, String message, long current_time, T data) {
        // rawData is always non-null, so readers need no null check.
        this(code, message, current_time, data, "");
    }

    /**
     * 完整构造：携带服务端原始 body。
     *
     * @param rawData 原始 body 字符串，允许为 {@code null}（内部会兜底为 ""）
     */
    public JMResponse(int code, String message, long current_time, T data, String rawData) {
        this.code = code;
        this.message = message;
        this.current_time = current_time;
        this.data = data;
        this.rawData = rawData != null ? rawData : "";
    }

    /**
     * 判断业务数据是否可用：{@code message} 与 {@code data} 均不为 null 时返回 true。
     */
    public boolean dataCheck() {
        // The business code is not looked at. A failed response that carries both message and data
        // also returns true.
        return message != null && data != null;
    }

    /**
     * 是否业务成功（业务码 = 0）
     *
     * @return true=成功，false=失败
     */
    public boolean isSuccess() {
        // Only 0 counts as success, whatever the HTTP status was.
        return code == 0;
    }
}
