/*
 * Builds the page address loaded in the web view. It normalizes the base page URL, then appends
 * plain query parameters: game code, open ID, a fixed channel, language and region. Last, it
 * serializes a JSON payload of token, app, role, system and SDK details, AES-encrypts it with the
 * configured key and appends it as an uppercase hex `info` parameter. All helpers are static and
 * keep no state. JSON or encryption failures are logged and turn into an empty string rather than
 * an exception, so a built URL still comes back.
 */
package com.calteren.jm.cs;

import android.app.Activity;
import android.content.Context;

import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;

import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客服链接构建器
 *
 * 负责基于 CustomerServiceConfig 和传入的参数（openId、token、roleInfo）
 * 生成可直接加载的客服 URL。
 */
final class CustomerServiceUrlBuilder {

    private static final String TAG = "CustomerServiceUrlBuilder";

    /**
     * 构建客服URL
     *
     * @param activity   当前 Activity（用于获取设备信息）
     * @param pageUrl    页面完整 URL（客服页或注销页）
     * @param config     客服配置
     * @param roleInfo   角色信息（JSON字符串，可为null）
     * @return 完整的客服URL
     */
    static String build(Activity activity, String pageUrl, CustomerServiceConfig config, String roleInfo) {
        // A null or empty pageUrl yields "", so the result then begins directly with
        // "?game_code=".
        StringBuilder url = new StringBuilder(buildCustomServiceUrl(pageUrl));

        url.append("?game_code=").append(nullToEmpty(config.gameCode));
        url.append("&open_id=").append(nullToEmpty(config.openId));
        url.append("&channel=").append("game");
        url.append("&language=").append(nullToEmpty(JMLang.getLanguage()));
        // Region comes from config.region if set, otherwise from the env prefix; see region().
        url.append("&region=").append(region(config));

        // The token travels only inside this payload, never as a plain query parameter.
        String info = generateInfoStr(activity, config, roleInfo);
        String encryptedInfo = encrypt(info, config.aesKey);
        url.append("&info=").append(encryptedInfo);

        // info 中含 token，不写入日志
        JMLog.i(TAG, "build url: " + url.substring(0, url.lastIndexOf("&info=")));
        return url.toString();
    }

    /**
     * 构建完整的客服URL。
     *
     * - 如果输入已包含 http/https 协议，则直接使用
     * - 否则使用 https 协议
     */
    private static String buildCustomServiceUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }

        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }

        return "https://" + url;
    }

    /**
     * 获取地区信息。
     */
    private static String region(CustomerServiceConfig config) {
        // An explicitly set region wins even when it is the empty string; only null falls through
        // to env.
        if (config.region != null) {
            return config.region;
        }
        String region = "";
        if (config.env != null && !config.env.isEmpty()) {
            // Takes the text before the first dash, e.g. "thad-dev-sado" gives "thad", and an env
            // with no dash is used whole. A leading dash such as "-dev" yields "".
            String[] parts = config.env.split("-");
            // Needed because split drops trailing empty strings, so an env of only dashes like
            // "---" gives a zero-length array.
            if (parts.length > 0) {
                region = parts[0];
            }
        }
        return region;
    }

    /**
     * 生成info字符串（JSON格式）
     *
     * @param roleInfo 角色信息（JSON字符串），若非空则解析后放入 role_info 字段
     */
    private static String generateInfoStr(Context context, CustomerServiceConfig config, String roleInfo) {
        try {
            JSONObject infoObj = new JSONObject();

            // token
            infoObj.put("token", nullToEmpty(config.token));

            // app_info
            JSONObject appInfo = new JSONObject();
            appInfo.put("name", nullToEmpty(config.appName));
            appInfo.put("version", nullToEmpty(config.appVersion));
            appInfo.put("package_name", nullToEmpty(config.packageName));
            infoObj.put("app_info", appInfo);

            // role_info — 解析角色信息 JSON 字符串
            if (roleInfo != null && !roleInfo.isEmpty()) {
                try {
                    // A role string that is not a JSON object, including a JSON array, is logged
                    // and role_info is simply left out.
                    JSONObject roleInfoObj = new JSONObject(roleInfo);
                    infoObj.put("role_info", roleInfoObj);
                } catch (JSONException e) {
                    JMLog.e(TAG, "parse roleInfo error", e);
                }
            }

            // system_info
            JSONObject systemInfo = new JSONObject();
            // Unlike the other fields, language is not passed through nullToEmpty. In org.json a
            // null value removes the key instead of storing null.
            systemInfo.put("language", JMLang.getLanguage());
            systemInfo.put("os", "android");
            systemInfo.put("os_version", DevicesUtil.getDeviceOS());
            systemInfo.put("resolution", DevicesUtil.getRatio(context));
            systemInfo.put("network", DevicesUtil.getNetworkState(context));
            systemInfo.put("brand", DevicesUtil.getDeviceBrand());
            systemInfo.put("device_id", DevicesUtil.getDeviceID(context));
            infoObj.put("system_info", systemInfo);

            // sdk_info
            JSONObject sdkInfo = new JSONObject();
            sdkInfo.put("version", nullToEmpty(config.sdkVersion));
            infoObj.put("sdk_info", sdkInfo);

            return infoObj.toString();
        } catch (Exception e) {
            // Returning "" still produces ciphertext: PKCS padding turns empty input into one
            // 16-byte block, i.e. 32 hex digits.
            JMLog.e(TAG, "generateInfoStr error", e);
            return "";
        }
    }

    /**
     * AES加密（ECB模式，PKCS7填充）
     *
     * @param data 待加密的数据
     * @param key  加密密钥
     * @return 加密后的16进制字符串
     */
    static String encrypt(String data, String key) {
        try {
            // AES accepts only 16, 24 or 32 key bytes. Any other UTF-8 length makes init throw,
            // and the method then returns "".
            byte[] keyBytes = key.getBytes("UTF-8");
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);

            byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
            // Signum 1 reads the bytes as unsigned. The width of twice the byte count zero-pads
            // the hex, e.g. 16 bytes use "%032X", so leading zero bytes are kept.
            BigInteger bigInt = new BigInteger(1, encrypted);
            return String.format("%0" + (encrypted.length << 1) + "X", bigInt);
        } catch (Exception e) {
            JMLog.e(TAG, "encrypt error", e);
            return "";
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
