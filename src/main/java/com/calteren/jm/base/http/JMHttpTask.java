package com.calteren.jm.base.http;

import java.net.HttpURLConnection;

/**
 * 请求句柄：cancel() 标记取消并断开当前连接，客户端把随后的失败报告为 -6。
 */
public final class JMHttpTask {

    private volatile boolean cancelled = false;
    private volatile HttpURLConnection connection;

    public JMHttpTask() {
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** 由 RealCallInterceptor 在发起 I/O 前调用。 */
    public void setConnection(HttpURLConnection conn) {
        connection = conn;
        // A cancel that came between the interceptor's check and this call still cuts the
        // connection.
        if (cancelled && conn != null) {
            conn.disconnect();
        }
    }
}
