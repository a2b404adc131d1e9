package com.calteren.jm.base.http.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calteren.jm.base.http.JMCallback;
import com.calteren.jm.base.http.JMHttpTask;
import com.calteren.jm.base.http.JMInterceptor;
import com.calteren.jm.base.http.JMRawCallback;
import com.calteren.jm.base.http.JMRawResponse;
import com.calteren.jm.base.http.JMRequest;
import com.calteren.jm.base.http.JMResponse;
import com.calteren.jm.base.http.account.JMAccountCallback;
import com.calteren.jm.base.http.account.JMAccountResponse;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ServerTimeUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP client backed by {@link java.net.HttpURLConnection}.
 *
 * <h3>Interceptor chain</h3>
 * User interceptors ({@code userInterceptors}) run first, followed by the
 * built-in interceptors that are always appended:
 * <ol>
 *   <li>{@link RetryInterceptor}</li>
 *   <li>{@link HttpDnsInterceptor}</li>
 *   <li>{@link RealCallInterceptor} — performs the actual HTTP call</li>
 * </ol>
 *
 * <pre>
 * Chain:  user interceptors → RetryInterceptor → HttpDnsInterceptor → RealCallInterceptor
 * </pre>
 */
public final class JMHttpClient {

    /**
     * Shared with RealCallInterceptor, so log lines from both classes can be filtered under one
     * tag.
     */
    private static final String TAG = "JMHttp";

    private final int connectTimeout;
    private final int readTimeout;

    /** SSL configuration injected into HttpsURLConnection. */
    private final javax.net.ssl.SSLSocketFactory sslSocketFactory;
    private final javax.net.ssl.HostnameVerifier hostnameVerifier;

    private final List<JMInterceptor> userInterceptors;

    /**
     * At most four requests run at once; further enqueued requests wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Every callback from the enqueue methods is posted here, so it runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    /**
     * Create a new HTTP client with the given configuration.
     *
     * @param connectTimeout    connect timeout in milliseconds
     * @param readTimeout       read timeout in milliseconds
     * @param interceptors      user-registered interceptors; null is treated as empty
     * @param sslSocketFactory  custom SSL socket factory, or null
     * @param hostnameVerifier  custom hostname verifier, or null
     */
    public JMHttpClient(int connectTimeout, int readTimeout,
                        List<JMInterceptor> interceptors,
                        javax.net.ssl.SSLSocketFactory sslSocketFactory,
                        javax.net.ssl.HostnameVerifier hostnameVerifier) {
        // A zero or negative timeout falls back to the default. For example, passing 0 gives a
        // 10_000 ms connect timeout and a 15_000 ms read timeout.
        this.connectTimeout = connectTimeout > 0 ? connectTimeout : 10_000;
        this.readTimeout = readTimeout > 0 ? readTimeout : 15_000;
        // The caller's list is kept by reference and copied on every executeRawSync call. Changes
        // the caller makes to it later apply to requests started after the change.
        this.userInterceptors = interceptors != null ? interceptors : new ArrayList<>();
        this.sslSocketFactory = sslSocketFactory;
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * Execute request synchronously and return the raw HTTP response.
     *
     * <p>The returned {@link JMRawResponse} contains everything the
     * connection gave us — status code, headers, and raw body text —
     * without interpreting any application-level semantics.
     *
     * <p>Network failures (timeout, connection refused, DNS failure) are
     * propagated as {@link IOException}.
     *
     * @throws IOException on network failure or cancellation
     */
    public JMRawResponse executeRawSync(JMRequest request, JMHttpTask task)
            throws IOException {
        // Build interceptor chain: user interceptors → built-in interceptors.
        // Retry is handled by RetryInterceptor as the first built-in interceptor.
        java.util.List<JMInterceptor> allInterceptors = new ArrayList<>(userInterceptors);
        // A fresh list per call keeps the built-in interceptors out of userInterceptors, so they
        // are never appended twice.
        allInterceptors.add(new RetryInterceptor());
        allInterceptors.add(new HttpDnsInterceptor());
        // Must stay last. It never calls proceed, so the chain ends here. A new instance per call
        // binds this request's task for cancellation.
        allInterceptors.add(new RealCallInterceptor(connectTimeout, readTimeout, sslSocketFactory, hostnameVerifier, task));
        JMInterceptor.Chain chain = new JMRealChain(allInterceptors, 0, request);
        return chain.proceed(request);
    }

    /**
     * Execute request synchronously and return a parsed JMResponse.
     *
     * <p>This is the convenience layer over {@link #executeRawSync} that
     * parses the raw body through the JM JSON pipeline. For callers that
     * need the raw HTTP response, use {@link #executeRawSync} instead.
     */
    public <T> JMResponse<T> executeSync(JMRequest request, Type type,
                                         JMHttpTask task) {
        // Never throws. Every failure is mapped to a negative code, and an empty body goes through
        // toResponse, yielding -5 or the HTTP code.
        try {
            JMRawResponse raw = executeRawSync(request, task);
            return toResponse(raw, type);
        } catch (java.net.SocketTimeoutException e) {
            return new JMResponse<>(-3, "Request timed out", System.currentTimeMillis(), null);
        } catch (IOException e) {
            // task may be null here. Any IOException raised after cancellation is reported as -6
            // rather than as a network error.
            boolean cancelled = task != null && task.isCancelled();
            int code = cancelled ? -6 : -2;
            return new JMResponse<>(code, safeMessage(e), System.currentTimeMillis(), null);
        } catch (Exception e) {
            return new JMResponse<>(-1, safeMessage(e), System.currentTimeMillis(), null);
        }
    }

    /**
     * Error codes used by the enqueue methods: -1 unexpected, -2 network, -3 timeout, -4 parse, -5
     * empty body on 2xx, -6 cancelled. With a null callback the request still runs, but nothing is
     * delivered.
     */
    public <T> JMHttpTask enqueue(JMRequest request, JMCallback<T> callback, Type type) {
        if (callback == null) {
            JMLog.w(TAG, "enqueue() called with null callback, errors will be silently dropped");
        }
        final JMHttpTask task = new JMHttpTask();
        executor.execute(() -> {
            try {
                JMRawResponse raw = executeRawSync(request, task);
                // A cancel that lands after the response arrived still wins, and the response is
                // discarded as a -6 failure.
                if (task.isCancelled()) {
                    deliverFailure(callback, -6, "Request was cancelled");
                    return;
                }
                deliverParsed(raw, type, callback);
            } catch (java.net.SocketTimeoutException e) {
                JMLog.e(TAG, "Request timed out: " + e.getMessage());
                deliverFailure(callback, -3, "Request timed out");
            } catch (IOException e) {
                if (task.isCancelled()) {
                    deliverFailure(callback, -6, "Request was cancelled");
                } else {
                    JMLog.e(TAG, "Network error: " + e.getMessage());
                    deliverFailure(callback, -2, safeMessage(e));
                }
            } catch (Exception e) {
                JMLog.e(TAG, "Unexpected error: " + e.getMessage());
                deliverFailure(callback, -1, safeMessage(e));
            }
        });
        return task;
    }

    /**
     * Asynchronously executes a request and delivers the raw HTTP response
     * to the given callback on the main thread.
     *
     * <p>Unlike {@link #enqueue}, this method never parses the JSON body.
     * The caller receives the unprocessed HTTP status code, headers, and
     * body text.
     *
     * @param request  the HTTP request to execute
     * @param callback the callback to receive the raw result; may be null
     * @return a cancellation handle
     */
    public JMHttpTask enqueueRaw(JMRequest request, JMRawCallback callback) {
        final JMHttpTask task = new JMHttpTask();
        executor.execute(() -> {
            try {
                JMRawResponse raw = executeRawSync(request, task);
                if (task.isCancelled()) {
                    deliverRawFailure(callback, -6, "Request was cancelled");
                    return;
                }
                deliverRawSuccess(callback, raw);
            } catch (java.net.SocketTimeoutException e) {
                deliverRawFailure(callback, -3, "Request timed out");
            } catch (IOException e) {
                boolean cancelled = task.isCancelled();
                deliverRawFailure(callback, cancelled ? -6 : -2, safeMessage(e));
            } catch (Exception e) {
                deliverRawFailure(callback, -1, safeMessage(e));
            }
        });
        return task;
    }

    private <T> void deliverParsed(JMRawResponse raw, Type type, JMCallback<T> callback) {
        // An empty body never reaches the parser. On 2xx it fails with -5; otherwise the HTTP
        // status itself is the failure code, e.g. 404 gives onFailure(404, ...).
        if (raw.body.isEmpty()) {
            if (raw.isHttpSuccess()) {
                deliverFailure(callback, -5, "Empty response body (HTTP " + raw.httpCode + ")");
            } else {
                deliverFailure(callback, raw.httpCode, "HTTP error " + raw.httpCode + " with empty body");
            }
            return;
        }
        JMResponse<T> parsed = toResponse(raw, type);
        // A server body carrying "code": -4 also lands here. Any other server code, including
        // non-zero ones, goes to onSuccess, so callers must check resp.code.
        if (parsed.code == -4) {
            deliverFailure(callback, -4, parsed.message);
        } else {
            deliverSuccess(callback, parsed);
        }
    }

    private <T> JMResponse<T> toResponse(JMRawResponse raw, Type type) {
        if (raw.body.isEmpty()) {
            int code = raw.isHttpSuccess() ? -5 : raw.httpCode;
            return new JMResponse<>(code, "Empty response body", System.currentTimeMillis(), null);
        }
        try {
            JsonObject root = JsonParser.parseString(raw.body).getAsJsonObject();
            // Without a "code" field, the HTTP status becomes the response code.
            int code = root.has("code") ? root.get("code").getAsInt() : raw.httpCode;
            String message = root.has("message") ? root.get("message").getAsString() : "";
            long currentTime = root.has("current_time") ? root.get("current_time").getAsLong() : System.currentTimeMillis();

            // 自动同步服务器时间
            if (root.has("current_time")) {
                ServerTimeUtil.syncAuto(root.get("current_time").getAsLong());
            }

            T data = null;
            String dataJson = "";
            // A missing or JSON-null "data" leaves data null and dataJson as "".
            if (root.has("data") && !root.get("data").isJsonNull()) {
                JsonElement dataElem = root.get("data");
                dataJson = dataElem.toString();
                // With a null type only dataJson is filled, and data stays null.
                if (type != null) {
                    data = gson.fromJson(dataElem, type);
                }
            }
            return new JMResponse<>(code, message, currentTime, data, dataJson);
        } catch (Exception e) {
            JMLog.e(TAG, "Failed to parse JSON response: " + e.getMessage());
            // At most 128 characters of the body are kept in the message.
            String bodyPreview = raw.body.substring(0, Math.min(raw.body.length(), 128));
            return new JMResponse<>(-4, "Parse error, raw: " + bodyPreview,
                    System.currentTimeMillis(), null);
        }
    }

    private <T> void deliverSuccess(JMCallback<T> callback, JMResponse<T> resp) {
        // A null callback drops the result silently.
        if (callback == null) return;
        mainHandler.post(() -> callback.onSuccess(resp));
    }

    private <T> void deliverFailure(JMCallback<T> callback, int code, String message) {
        if (callback == null) return;
        mainHandler.post(() -> callback.onFailure(code, message));
    }

    private void deliverRawSuccess(JMRawCallback callback, JMRawResponse raw) {
        if (callback == null) return;
        mainHandler.post(() -> callback.onResponse(raw));
    }

    private void deliverRawFailure(JMRawCallback callback, int code, String message) {
        if (callback == null) return;
        mainHandler.post(() -> callback.onFailure(code, message));
    }

    /**
     * Falls back to the exception's class name when it has no message, e.g. a SocketException with
     * a null message yields "SocketException".
     */
    private static String safeMessage(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /**
     * Asynchronously execute an account-specific request.
     * Parses the server-level success/now/data fields instead of code/message.
     *
     * @param request  the HTTP request
     * @param callback callback to receive the account result
     * @param type     gson Type token for the data field
     * @param <T>      the expected data type
     * @return a cancellation handle for the request
     */
    public <T> JMHttpTask enqueueAccount(JMRequest request,
                                         JMAccountCallback<T> callback,
                                         Type type) {
        // Uses the same error codes and cancellation rules as enqueue, but parses the
        // success/now/data body shape.
        if (callback == null) {
            JMLog.w(TAG, "enqueueAccount() called with null callback, errors will be silently dropped");
        }
        final JMHttpTask task = new JMHttpTask();
        executor.execute(() -> {
            try {
                JMRawResponse raw = executeRawSync(request, task);
                if (task.isCancelled()) {
                    deliverAccountFailure(callback, -6, "Request was cancelled");
                    return;
                }
                deliverAccountParsed(raw, type, callback);
            } catch (java.net.SocketTimeoutException e) {
                JMLog.e(TAG, "Request timed out: " + e.getMessage());
                deliverAccountFailure(callback, -3, "Request timed out");
            } catch (IOException e) {
                if (task.isCancelled()) {
                    deliverAccountFailure(callback, -6, "Request was cancelled");
                } else {
                    JMLog.e(TAG, "Network error: " + e.getMessage());
                    deliverAccountFailure(callback, -2, safeMessage(e));
                }
            } catch (Exception e) {
                JMLog.e(TAG, "Unexpected error: " + e.getMessage());
                deliverAccountFailure(callback, -1, safeMessage(e));
            }
        });
        return task;
    }

    /**
     * Synchronously execute an account-specific request.
     */
    public <T> JMAccountResponse<T> executeAccountSync(JMRequest request,
                                                        Type type,
                                                        JMHttpTask task) {
        // Never throws. Every failure, whether network, cancellation or parse, collapses to
        // success=false with null data and no error code.
        try {
            JMRawResponse raw = executeRawSync(request, task);
            JMAccountResponse<T> parsed = toAccountResponse(raw, type);
            if (parsed == null) {
                return new JMAccountResponse<>(false, System.currentTimeMillis(), null);
            }
            return parsed;
        } catch (Exception e) {
            return new JMAccountResponse<>(false, System.currentTimeMillis(), null);
        }
    }

    private <T> void deliverAccountParsed(JMRawResponse raw, Type type,
                                          JMAccountCallback<T> callback) {
        if (raw.body.isEmpty()) {
            if (raw.isHttpSuccess()) {
                deliverAccountFailure(callback, -5, "Empty response body (HTTP " + raw.httpCode + ")");
            } else {
                deliverAccountFailure(callback, raw.httpCode, "HTTP error " + raw.httpCode + " with empty body");
            }
            return;
        }
        JMAccountResponse<T> parsed = toAccountResponse(raw, type);
        if (parsed == null) {
            // A parse failure always gets this fixed message; the body preview is not included.
            deliverAccountFailure(callback, -4, "Parse error");
        } else {
            deliverAccountSuccess(callback, parsed);
        }
    }

    /** Returns null when the body cannot be parsed. */
    private <T> JMAccountResponse<T> toAccountResponse(JMRawResponse raw, Type type) {
        if (raw.body.isEmpty()) {
            return new JMAccountResponse<>(false, System.currentTimeMillis(), null);
        }
        try {
            JsonObject root = JsonParser.parseString(raw.body).getAsJsonObject();
            // A missing "success" field counts as false.
            boolean success = root.has("success") && root.get("success").getAsBoolean();
            long now = root.has("now") ? root.get("now").getAsLong() : System.currentTimeMillis();

            // 自动同步服务器时间
            if (root.has("now")) {
                // Like toResponse, this syncs the server time before data is decoded.
                ServerTimeUtil.syncAuto(root.get("now").getAsLong());
            }

            T data = null;
            // A null type skips decoding, so data stays null even when the body has it.
            if (root.has("data") && !root.get("data").isJsonNull() && type != null) {
                JsonElement dataElem = root.get("data");
                data = gson.fromJson(dataElem, type);
            }
            return new JMAccountResponse<>(success, now, data);
        } catch (Exception e) {
            JMLog.e(TAG, "Failed to parse account JSON response: " + e.getMessage());
            // Null is the parse-failure signal for both callers.
            return null;
        }
    }

    private <T> void deliverAccountSuccess(JMAccountCallback<T> callback, JMAccountResponse<T> resp) {
        if (callback == null) return;
        mainHandler.post(() -> callback.onSuccess(resp));
    }

    private <T> void deliverAccountFailure(JMAccountCallback<T> callback, int code, String message) {
        if (callback == null) return;
        mainHandler.post(() -> callback.onFailure(code, message));
    }

    /** Shut down the executor. */
    public void shutdown() {
        // Requests already queued still run. Enqueueing after this is rejected by the executor
        // with a RejectedExecutionException.
        executor.shutdown();
    }
}
