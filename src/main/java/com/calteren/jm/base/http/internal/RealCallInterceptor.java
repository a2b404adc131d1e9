/*
 * Carries out the HTTP exchange for one request over HttpURLConnection and never calls further
 * down the chain. It builds the URL, with a query string for GET and DELETE, then applies TLS
 * settings, the task link, timeouts and headers. It writes a JSON or form body for POST and PUT,
 * then reads the response as text or bytes whatever the status. The connection is disconnected in
 * a finally block once the body has been read into memory.
 */
package com.calteren.jm.base.http.internal;

import com.calteren.jm.base.http.JMHttpTask;
import com.calteren.jm.base.http.JMInterceptor;
import com.calteren.jm.base.http.JMRawResponse;
import com.calteren.jm.base.http.JMRequest;
import com.calteren.jm.base.utils.JMLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Built-in interceptor that performs the actual HTTP call.
 *
 * <p>This is the final interceptor in the chain — it opens an
 * {@link HttpURLConnection}, applies headers, writes the request body,
 * and reads the raw response.
 */
public final class RealCallInterceptor implements JMInterceptor {

    private static final String TAG = "JMHttp";

    private final int globalConnectTimeout;
    private final int globalReadTimeout;
    private final javax.net.ssl.SSLSocketFactory sslSocketFactory;
    private final javax.net.ssl.HostnameVerifier hostnameVerifier;
    /**
     * May be null, in which case the cancellation check and connection registration are both
     * skipped.
     */
    private final JMHttpTask task;

    public RealCallInterceptor(int globalConnectTimeout, int globalReadTimeout,
                               javax.net.ssl.SSLSocketFactory sslSocketFactory,
                               javax.net.ssl.HostnameVerifier hostnameVerifier,
                               JMHttpTask task) {
        this.globalConnectTimeout = globalConnectTimeout;
        this.globalReadTimeout = globalReadTimeout;
        this.sslSocketFactory = sslSocketFactory;
        this.hostnameVerifier = hostnameVerifier;
        this.task = task;
    }

    @Override
    public JMRawResponse intercept(Chain chain) throws IOException {
        JMRequest request = chain.request();

        // Check cancellation before starting
        if (task != null && task.isCancelled()) {
            // An IOException is used so that JMHttpClient's IOException handlers, which check
            // task.isCancelled(), report this as a cancellation (-6) rather than a network error.
            throw new IOException("Request was cancelled");
        }

        HttpURLConnection conn = null;
        try {
            String urlStr = buildUrl(request);
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();

            // Custom TLS configuration
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                // HTTPDNS SNI preservation
                if (request.dnsOriginalHost != null) {
                    // When an original host is set, TLS is bound to that name rather than the host
                    // in the URL: SniSSLSocketFactory is given it, and hostname verification uses
                    // it.
                    final String originalHost = request.dnsOriginalHost;
                    // Falls back to the platform default so the wrapper always has a factory to
                    // delegate to.
                    javax.net.ssl.SSLSocketFactory baseFactory = sslSocketFactory != null
                            ? sslSocketFactory : HttpsURLConnection.getDefaultSSLSocketFactory();
                    httpsConn.setSSLSocketFactory(new SniSSLSocketFactory(baseFactory, originalHost));
                    // The hostname argument is ignored, and the configured or default verifier
                    // checks the session against originalHost instead.
                    httpsConn.setHostnameVerifier((hostname, session) -> {
                        javax.net.ssl.HostnameVerifier delegate = hostnameVerifier != null
                                ? hostnameVerifier : HttpsURLConnection.getDefaultHostnameVerifier();
                        return delegate.verify(originalHost, session);
                    });
                } else {
                    // Without an original host, only non-null custom settings are applied, and the
                    // connection otherwise keeps the platform defaults.
                    if (sslSocketFactory != null) {
                        httpsConn.setSSLSocketFactory(sslSocketFactory);
                    }
                    if (hostnameVerifier != null) {
                        httpsConn.setHostnameVerifier(hostnameVerifier);
                    }
                }
            }

            if (task != null) {
                // Registered before any request bytes are written or the response is read.
                task.setConnection(conn);
            }

            // A request value is used only when positive, for example connectTimeout 0 with a
            // global value of 10000 gives 10000.
            int connectTimeout = request.connectTimeout > 0
                    ? request.connectTimeout : globalConnectTimeout;
            int readTimeout = request.readTimeout > 0
                    ? request.readTimeout : globalReadTimeout;

            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod(request.method.name());
            // Set before the custom headers, so a custom Accept header replaces this one.
            conn.setRequestProperty("Accept", "application/json");
            // Apply user-supplied custom headers (can override Accept, Authorization, etc.)
            for (java.util.Map.Entry<String, String> h : request.headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }

            // Write request body for POST/PUT requests
            if (request.method == JMRequest.Method.POST
                    || request.method == JMRequest.Method.PUT) {
                conn.setDoOutput(true);
                byte[] body;
                // jsonBody takes precedence, and when it is non-null the params map is not sent at
                // all.
                if (request.jsonBody != null) {
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    body = request.jsonBody.getBytes(StandardCharsets.UTF_8);
                } else {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    body = buildFormBody(request.params).getBytes(StandardCharsets.UTF_8);
                }
                java.io.OutputStream os = conn.getOutputStream();
                os.write(body);
                os.flush();
                os.close();
            }

            // Sends the request if it has not been sent yet, and a timeout or network failure
            // propagates as an IOException to the caller.
            int httpCode = conn.getResponseCode();
            JMLog.d(TAG, "HTTP " + request.method + " " + urlStr + " -> " + httpCode);

            // If the caller wants raw bytes, read body as byte[]
            if (request.rawBytes) {
                // In this mode the text body is left empty, and the byte array is null when no
                // stream could be read.
                byte[] rawBytes = readBodyBytes(conn, httpCode);
                return new JMRawResponse(httpCode, conn.getHeaderFields(), "", rawBytes);
            }

            String body = readBody(conn, httpCode);
            return new JMRawResponse(httpCode, conn.getHeaderFields(), body);

        } finally {
            // Runs on both success and exception, after the body has already been fully read into
            // memory.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Read the full response body as a string, regardless of HTTP status code.
     */
    private String readBody(HttpURLConnection conn, int httpCode) {
        try {
            InputStream is;
            // Error responses expose their body through the error stream, while other responses
            // expose it through the input stream.
            if (httpCode >= 400) {
                is = conn.getErrorStream();
            } else {
                is = conn.getInputStream();
            }
            if (is == null) {
                // Fallback: some implementations return null errorStream even for 4xx
                try {
                    is = conn.getInputStream();
                } catch (IOException ignored) {
                    // Leave is as null
                }
            }
            if (is == null) return "";

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, so a body of "a\nb" becomes "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (java.io.IOException e) {
            JMLog.e(TAG, "Failed to read response body: " + e.getMessage());
            // Read failures become an empty string rather than an exception, which JMHttpClient
            // then reports as an empty-body error.
            return "";
        }
    }

    private byte[] readBodyBytes(HttpURLConnection conn, int httpCode) {
        InputStream is = null;
        try {
            if (httpCode >= 400) {
                is = conn.getErrorStream();
            } else {
                is = conn.getInputStream();
            }
            if (is == null) {
                try {
                    is = conn.getInputStream();
                } catch (IOException ignored) {
                }
            }
            // Returns null rather than an empty array when neither stream is available.
            if (is == null) return null;

            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            JMLog.e(TAG, "Failed to read response body bytes: " + e.getMessage());
            return null;
        } finally {
            if (is != null) {
                try { is.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Build the full URL with query parameters for GET/DELETE.
     * For POST/PUT, returns the URL as-is (body is written separately).
     */
    private String buildUrl(JMRequest request) throws IOException {
        // Only GET and DELETE place params in the URL, and for any other method the params are not
        // added here.
        if (request.method != JMRequest.Method.GET
                && request.method != JMRequest.Method.DELETE) {
            return request.url;
        }
        if (request.params.isEmpty()) {
            return request.url;
        }
        StringBuilder sb = new StringBuilder(request.url);
        sb.append(request.url.indexOf('?') >= 0 ? '&' : '?');
        boolean first = true;
        for (java.util.Map.Entry<String, String> entry : request.params.entrySet()) {
            if (!first) sb.append('&');
            first = false;
            String key = entry.getKey();
            // A null value is sent as an empty one, for example "key=".
            String value = entry.getValue() != null ? entry.getValue() : "";
            sb.append(URLEncoder.encode(key, "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Encode params as application/x-www-form-urlencoded body.
     */
    private String buildFormBody(java.util.Map<String, String> params) throws IOException {
        // Uses the same encoding as the query string, and an empty map yields an empty body.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (java.util.Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) sb.append('&');
            first = false;
            String key = entry.getKey();
            String value = entry.getValue() != null ? entry.getValue() : "";
            sb.append(URLEncoder.encode(key, "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }
}
