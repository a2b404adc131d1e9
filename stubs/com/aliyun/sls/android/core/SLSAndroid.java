// Stand-in for the Aliyun log service Android SDK: keeps the credentials and sends signed logs to the endpoint.
package com.aliyun.sls.android.core;

import android.content.Context;
import android.util.Base64;

import com.aliyun.sls.android.core.configuration.Credentials;
import com.aliyun.sls.android.core.configuration.UserInfo;
import com.aliyun.sls.android.core.sender.Sender;
import com.aliyun.sls.android.producer.LogProducerResult;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class SLSAndroid {
    /** Path of the log store under the endpoint. */
    public static final String LOG_PATH = "/sls/logs";

    public interface OptionConfiguration {
        void onConfiguration(Configuration configuration);
    }

    public static class Configuration {
        public boolean enableNetworkDiagnosis;
    }

    private static final Credentials CREDENTIALS = new Credentials();
    private static volatile Configuration sConfiguration = new Configuration();
    private static volatile Sender.Callback sCallback;
    private static volatile String sUtdid = "";
    private static volatile UserInfo sUserInfo = new UserInfo();
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sls-sender");
        t.setDaemon(true);
        return t;
    });

    private SLSAndroid() {
    }

    public static void initialize(Context context, Credentials credentials, OptionConfiguration option) {
        Configuration configuration = new Configuration();
        if (option != null) option.onConfiguration(configuration);
        sConfiguration = configuration;
        setCredentials(credentials);
    }

    public static void setUtdid(Context context, String utdid) {
        sUtdid = utdid == null ? "" : utdid;
    }

    public static String getUtdid() {
        return sUtdid;
    }

    public static void registerCredentialsCallback(Sender.Callback callback) {
        sCallback = callback;
    }

    /** Fields left null keep their value, so a token update does not drop the endpoint. */
    public static void setCredentials(Credentials update) {
        if (update == null) return;
        synchronized (CREDENTIALS) {
            if (update.endpoint != null) CREDENTIALS.endpoint = update.endpoint;
            if (update.project != null) CREDENTIALS.project = update.project;
            if (update.accessKeyId != null) CREDENTIALS.accessKeyId = update.accessKeyId;
            if (update.accessKeySecret != null) CREDENTIALS.accessKeySecret = update.accessKeySecret;
            if (update.securityToken != null) CREDENTIALS.securityToken = update.securityToken;
            String secretKey = update.getNetworkDiagnosisCredentials().secretKey;
            if (secretKey != null) CREDENTIALS.getNetworkDiagnosisCredentials().secretKey = secretKey;
        }
    }

    public static void setUserInfo(UserInfo userInfo) {
        sUserInfo = userInfo == null ? new UserInfo() : userInfo;
    }

    public static boolean isNetworkDiagnosisEnabled() {
        return sConfiguration.enableNetworkDiagnosis;
    }

    /**
     * Posts one log to endpoint + LOG_PATH, signed with HMAC-SHA1 of the body under the access key
     * secret, and reports the result to the registered callback.
     */
    public static void send(String feature, String content) {
        // Each log gets one attempt on a single background thread; the Aliyun log service SDK's
        // producer batches logs and retries failed sends.
        SENDER.execute(() -> {
            LogProducerResult result = post(feature, content);
            Sender.Callback callback = sCallback;
            if (callback != null) callback.onCallback(feature, result);
        });
    }

    private static LogProducerResult post(String feature, String content) {
        String endpoint, project, keyId, secret, token;
        synchronized (CREDENTIALS) {
            endpoint = CREDENTIALS.endpoint;
            project = CREDENTIALS.project;
            keyId = CREDENTIALS.accessKeyId;
            secret = CREDENTIALS.accessKeySecret;
            token = CREDENTIALS.securityToken;
        }
        if (isEmpty(endpoint) || isEmpty(project)) return LogProducerResult.LOG_PRODUCER_PARAMETERS_INVALID;
        if (isEmpty(keyId) || isEmpty(secret)) return LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED;
        try {
            // The body holds only project, feature, utdid and content, so what setUserInfo stores
            // never reaches a log, unlike the Aliyun log service SDK, which attaches the user info
            // to each log.
            byte[] body = new JSONObject().put("project", project).put("feature", feature).put("utdid", sUtdid)
                    .put("content", content).toString().getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.encodeToString(mac.doFinal(body), Base64.NO_WRAP);
            String base = endpoint.startsWith("http://") || endpoint.startsWith("https://") ? endpoint : "https://" + endpoint;
            HttpURLConnection c = (HttpURLConnection) new URL(base + LOG_PATH).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(10_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The Aliyun log service expects "LOG keyId:signature", signed over the method,
            // content headers, date and resource rather than the body alone, and takes logs at a
            // logstore path, not LOG_PATH.
            c.setRequestProperty("Authorization", "SLS " + keyId + ":" + signature);
            c.setRequestProperty("x-acs-security-token", token == null ? "" : token);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            int code = c.getResponseCode();
            c.disconnect();
            if (code == 401 || code == 403) return LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED;
            return code / 100 == 2 ? LogProducerResult.LOG_PRODUCER_OK : LogProducerResult.LOG_PRODUCER_SEND_SERVER_ERROR;
        } catch (Exception e) {
            return LogProducerResult.LOG_PRODUCER_SEND_NETWORK_ERROR;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
