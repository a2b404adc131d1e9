/*
 * Builds signed URLs for account platform calls from settings shared across the process. setConfig
 * stores the client ID, secret, app code and environment. signUrl then takes the server time, a
 * six-character nonce and a device/app X-UA string, passes them with the business params to
 * generateSign, and appends all of them to the URL. Until a client ID is set, signUrl returns the
 * URL unchanged. The account token is kept apart from this: it is loaded from user defaults once,
 * on first read, and saved again on every set.
 */
package com.calteren.jm.base.http.account;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.JMUserDefaultsManager;
import com.calteren.jm.base.utils.ServerTimeUtil;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

/**
 * 账号平台 API 签名工具类。
 *
 * <p>签名规则：
 * <ol>
 *   <li>X-UA = "key=value&..." 按 key 排序拼接，追加到 URL 时整体 URL 编码</li>
 *   <li>sign = MD5("X-UA=...&client_id=...&nonce=...&time=..." 与业务参数按 key 排序拼接 + clientSecret)</li>
 * </ol>
 */
public final class AccountSigner {

    private static final String TAG = "AccountSigner";
    /**
     * These settings are volatile, so values written by setConfig on one thread are seen by
     * signing calls on other threads.
     */
    private static volatile String clientId = "";
    private static volatile String clientSecret = "";
    private static volatile String appCode = "";
    private static volatile String env = "release";
    private static volatile String accountToken = "";
    /**
     * True once accountToken holds the current value, whether it came from storage or from
     * setAccountToken.
     */
    private static volatile boolean sLoaded = false;
    private static final String SP_KEY_ACCOUNT_TOKEN = "jm_account_token";

    private AccountSigner() {
    }

    /**
     * 设置签名所需的配置信息。
     *
     * @param clientId     账号平台 Client ID
     * @param clientSecret 账号平台 Client Secret
     * @param appCode      JM SDK APP_CODE
     * @param env          当前环境，传 null 时为 release
     */
    public static void setConfig(String clientId, String clientSecret,
                                 String appCode, String env) {
        // Mapping null to "" keeps the literal text "null" out of the query string and the signed
        // string.
        AccountSigner.clientId = clientId != null ? clientId : "";
        AccountSigner.clientSecret = clientSecret != null ? clientSecret : "";
        AccountSigner.appCode = appCode != null ? appCode : "";
        AccountSigner.env = env != null ? env : "release";
    }

    /**
     * 设置用户登录后的 Account Token（调用后即刻持久化，重启后不丢失）。
     *
     * @param token 平台返回的 Account Token，传 null 清空
     */
    public static synchronized void setAccountToken(String token) {
        accountToken = token != null ? token : "";
        // This flag is set after the token is assigned, so a later getAccountToken never
        // overwrites the new value with the stored one.
        sLoaded = true;
        // Saving inside the class lock keeps the stored value in the same order as the in-memory
        // one when two setters race.
        JMUserDefaultsManager.getInstance().saveUserDefaults(SP_KEY_ACCOUNT_TOKEN, accountToken);
    }

    /**
     * 获取当前 Account Token（进程内首次调用会从持久化存储中恢复）。
     */
    public static String getAccountToken() {
        // Double-checked loading: the volatile flag lets later reads skip the lock. The flag is
        // tested again inside the lock because another thread may already have loaded the token or
        // set it.
        if (!sLoaded) {
            synchronized (AccountSigner.class) {
                if (!sLoaded) {
                    accountToken = JMUserDefaultsManager.getInstance().getUserDefaults(SP_KEY_ACCOUNT_TOKEN, "");
                    sLoaded = true;
                }
            }
        }
        return accountToken;
    }

    /**
     * 是否已配置账号平台签名信息。
     *
     * @return true=已配置，false=未配置
     */
    public static boolean isConfigured() {
        // Only the client ID decides this; an empty secret still counts as configured.
        return clientId != null && !clientId.isEmpty();
    }

    /**
     * 对 URL 做签名，将签名参数追加到 URL 末尾；未配置时原样返回。
     *
     * <p>追加的 query 参数：
     * <ul>
     *   <li>{@code client_id} — Client ID</li>
     *   <li>{@code time} — 时间戳（秒）</li>
     *   <li>{@code nonce} — 6 位随机字符串</li>
     *   <li>{@code X-UA} — 使用 & 分隔的用户代理信息</li>
     *   <li>{@code sign} — MD5 签名</li>
     * </ul>
     *
     * @param url    完整 URL（不带签名 query）
     * @param params 参与签名的业务参数键值对（可为 null）
     * @return 签名后的完整 URL
     */
    public static String signUrl(String url, Map<String, String> params) {
        if (!isConfigured()) return url;

        // The time, nonce and X-UA are each computed once and used both in the hash and in the
        // query, so the sign covers exactly the values that are sent.
        String time = String.valueOf(ServerTimeUtil.currentTimeSeconds());
        String nonce = generateRandomString(6);
        String xua = generateXUA();
        String sign = generateSign(time, nonce, xua, params);

        // Business params go into the sign but are not added to the query here. The X-UA is
        // URL-encoded only in the query, while the hash uses the unencoded text.
        return url + "?client_id=" + clientId
                + "&time=" + time
                + "&nonce=" + nonce
                + "&X-UA=" + URLEncoder.encode(xua)
                + "&sign=" + sign;
    }

    /**
     * 生成签名。
     *
     * <p>X-UA、client_id、time、nonce 与业务参数按 key 排序后以 "key=value&..." 拼接，
     * 末尾追加 {@code clientSecret} 后取 MD5。
     */
    private static String generateSign(String time, String nonce,
                                       String xua, Map<String, String> params) {
        // A TreeMap sorts keys by String order, so uppercase comes before lowercase. With params
        // {a=1} the string is "X-UA=…&a=1&client_id=…&nonce=…&time=…".
        Map<String, String> sortedParams = new TreeMap<>();
        sortedParams.put("X-UA", xua);
        sortedParams.put("client_id", clientId);
        sortedParams.put("time", time);
        sortedParams.put("nonce", nonce);
        if (params != null) {
            // The params are added after the fixed keys, so a business key such as "time" replaces
            // the generated value in the hash, though the query still carries the generated value.
            sortedParams.putAll(params);
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            if (sb.length() > 0) sb.append("&");
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        // The secret is appended straight after the last value, with no "&" or key name.
        sb.append(clientSecret);

        return md5(sb.toString());
    }

    /**
     * 生成 X-UA（设备与应用信息，按 key 排序拼接）。
     */
    private static String generateXUA() {
        // The sorted key order is APP_CODE, BID, DC, DN, DR, ENV, LANG, OS, PL, UID, V.
        Map<String, String> uaParams = new TreeMap<>();
        uaParams.put("V", DevicesUtil.getVersionName(JMBase.getAppContext()));
        uaParams.put("OS", "Android");
        uaParams.put("UID", DevicesUtil.getDeviceID(JMBase.getAppContext()));
        uaParams.put("DN", DevicesUtil.getNetworkState(JMBase.getAppContext()));
        // Any "*" in this value becomes the literal text "%2A" before joining, so the same text
        // enters the hash.
        uaParams.put("DR", DevicesUtil.getRealRatio(JMBase.getAppContext()).replace("*", "%2A"));
        uaParams.put("BID", DevicesUtil.getPackageName(JMBase.getAppContext()));
        uaParams.put("PL", "Android");
        uaParams.put("DC", DevicesUtil.getOperatorName(JMBase.getAppContext()));
        uaParams.put("LANG", JMLang.getLanguage());
        uaParams.put("APP_CODE", appCode);
        uaParams.put("ENV", env);

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : uaParams.entrySet()) {
            if (sb.length() > 0) sb.append("&");
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * 生成随机字符串（数字 + 大小写字母）。
     */
    private static String generateRandomString(int length) {
        // The pool has 62 characters, so nextInt(62) picks an index from 0 to 61.
        final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom rng = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(rng.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * MD5 哈希，输入为 null 或空时返回空串。
     */
    private static String md5(String input) {
        if (input == null || input.isEmpty()) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform's default charset for the input text.
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns a negative byte into 0–255; for example, -1 gives "ff"
                // and 10 gives "a", which is padded to "0a", so the digest always yields 32 hex
                // characters.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            JMLog.e(TAG, "[md5] error: " + e.getMessage());
            return "";
        }
    }
}
