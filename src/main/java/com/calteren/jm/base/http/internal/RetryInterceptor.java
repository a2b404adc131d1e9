/*
 * Runs the rest of the interceptor chain and, on IOException, runs it again after waiting 300,
 * 600, 1200 ms and so on, up to retryCount extra tries. Any other exception escapes on the first
 * try, and once the tries are used up the last IOException is rethrown.
 */
package com.calteren.jm.base.http.internal;

import com.calteren.jm.base.http.JMInterceptor;
import com.calteren.jm.base.http.JMRawResponse;
import com.calteren.jm.base.http.JMRequest;
import com.calteren.jm.base.utils.JMLog;

import java.io.IOException;

/**
 * 重试拦截器：网络错误时重试（指数退避）。
 *
 * <p>默认只对幂等方法重试 IOException；POST 仅当同时设置了 {@code retryCount>0}
 * 与 {@code retryOnPost=true} 才重试。非 IOException 不重试。</p>
 */
public final class RetryInterceptor implements JMInterceptor {

    private static final String TAG = "JMHttp";
    /** 基础退避（ms），第 N 次重试等待 2^(N-1)*BASE_BACKOFF_MS。 */
    private static final long BASE_BACKOFF_MS = 300L;

    @Override
    public JMRawResponse intercept(Chain chain) throws IOException {
        JMRequest request = chain.request();
        // max counts extra tries, so the loop makes at most max + 1 calls: retryCount 2 means
        // three tries in all.
        int max = request.retryCount;
        // 仅当有重试次数且（方法幂等 或 显式允许 POST 重试）时才重试 IOException。
        boolean retriable = max > 0
                && (request.isIdempotent() || request.retryOnPost);

        IOException last = null;
        int attempt = 0;
        while (attempt <= max) {
            try {
                return chain.proceed(request);
            } catch (IOException e) {
                last = e;
                if (!retriable || attempt >= max) {
                    break;
                }
                // Computed before attempt is incremented: attempt 0 waits 300 ms, 1 waits 600 ms,
                // 2 waits 1200 ms.
                long backoff = BASE_BACKOFF_MS * (1L << attempt);
                attempt++;
                JMLog.w(TAG, "Request failed (attempt " + attempt + "/" + (max + 1)
                        + "), retrying in " + backoff + "ms: " + e.getMessage());
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag for the caller, then reports the interrupt as an
                    // IOException, the only checked type this method declares.
                    Thread.currentThread().interrupt();
                    throw new IOException("Retry interrupted", ie);
                }
            }
        }
        // last is null only when max is negative and the loop never ran.
        throw last != null ? last : new IOException("Request failed");
    }
}
