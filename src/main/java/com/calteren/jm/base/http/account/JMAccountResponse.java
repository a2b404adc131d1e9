package com.calteren.jm.base.http.account;

/**
 * 账号平台统一响应封装
 *
 * <p>与 {@link com.calteren.jm.base.http.JMResponse} 的区别：
 * <ul>
 *   <li>本类 = {success, now, data} -- 用 boolean success 判断</li>
 *   <li>JMResponse = {code, message, data} -- 用 code==0 判断</li>
 * </ul>
 *
 * @param <T> 业务数据类型（data 字段的实际类型）
 */
public class JMAccountResponse<T> {

    /** 是否请求成功，由平台 {@code success} 布尔字段决定 */
    public final boolean success;

    /** 服务端当前时间戳 */
    public final long now;

    /** 业务数据，success=false 时可能为 null */
    public final T data;

    /**
     * Values are stored as given. data is not forced to null when success is false, and now is not
     * validated.
     */
    public JMAccountResponse(boolean success, long now, T data) {
        this.success = success;
        this.now = now;
        this.data = data;
    }

    /** 便捷方法：是否成功 */
    public boolean isSuccess() {
        return success;
    }
}
