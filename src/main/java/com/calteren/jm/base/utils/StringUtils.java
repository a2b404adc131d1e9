/*
 * Groups string helpers: JSON conversion through one shared Gson, an MD5 hex digest, Base64
 * encoding, JWT payload decoding, and masking of phone numbers, emails and generic values for
 * display. maskByMethod chooses a masking rule from a method name or numeric code, falling back to
 * generic masking when the email pattern does not match.
 */
package com.calteren.jm.base.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
    private static final String TAG = "StringUtils";
    /**
     * Gson instances are thread-safe, so one is reused for every call.
     */
    private final static Gson GSON = new Gson();


    public static String objectToJsonString(Object object) {

        if (object == null) {
            // Null maps to "" instead of the "null" text Gson would produce.
            return "";
        }
        return GSON.toJson(object);
    }


    public static <T> T jsonStringToObject(String jsonString, Class<T> clazz) {
            try {
                // Only JsonSyntaxException is caught and turned into null; other runtime
                // exceptions from Gson propagate.
                return GSON.fromJson(jsonString, clazz);
            } catch (JsonSyntaxException e) {
                JMLog.e(TAG, "jsonStringToObject error:" + e.getMessage());
                return null;
            }
    }

    public static String getMD5(String input) {
        if (input == null) {
            return "";
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // UTF-8 is fixed so the digest does not depend on the platform default charset.
            byte[] inputBytes = input.getBytes(StandardCharsets.UTF_8);
            byte[] digestBytes = digest.digest(inputBytes);
            StringBuilder md5 = new StringBuilder();
            for (byte b : digestBytes) {
                // Each byte becomes two uppercase hex digits, including negative bytes, so the
                // result is always 32 characters.
                md5.append(String.format("%02X", b));
            }
            return md5.toString();
        } catch (NoSuchAlgorithmException e) {
            JMLog.e(TAG, "getMD5 error: " + e.getMessage());
        }

        return "";
    }


    public static String encode(String data){
        if (data == null) {
            return "";
        }
        // base64
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }


    public static String decodeJwtPayload(String jwt) {
        if (TextUtils.isEmpty(jwt)) {
            throw new IllegalArgumentException("JWT is empty");
        }
        // Trailing empty segments are dropped by split, so "a.b." gives two parts and is rejected.
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("JWT Format Exception");
        }
        String encodedPayload = parts[1];
        // JWT segments use the URL-safe alphabet and omit '=' padding, hence these flags; the
        // bytes are then turned into text with the platform default charset.
        byte[] decodedBytes = Base64.decode(encodedPayload, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return new String(decodedBytes);
    }


    /**
     * 对电话进行一定比例的*处理，
     * 手机号规则：保留前后共计2/3，剩下中间的1/3做*处理。
     * @param phoneNumber 手机号
     * @return 掩码后的手机号
     */
    public static String maskPhone(String phoneNumber) {
        // Null and strings of length 0 to 2 are returned unchanged.
        if (phoneNumber == null || phoneNumber.length() <= 2) {
            return phoneNumber; // 返回原字符串，如果长度不足
        }

        int phoneLength = phoneNumber.length();
        // For 11 digits: round(3.67)=4 stars, 7 visible, 4 on the right and 3 on the left, so
        // "13812345678" becomes "138****5678"; an odd visible count gives the extra digit to the
        // right side.
        int stars = Math.max(1,Math.round(phoneLength / 3.0f));
        int visiblePart = phoneLength - stars;
        int visibleEachSide = (visiblePart + 1) / 2;
        StringBuilder maskedNumber = new StringBuilder();
        maskedNumber.append(phoneNumber, 0, visiblePart - visibleEachSide);
        for (int i = 0; i < stars; i++) {
            maskedNumber.append('*');
        }
        maskedNumber.append(phoneNumber, phoneLength - visibleEachSide, phoneLength);
        return maskedNumber.toString();
    }
    /**
     * 掩码电子邮件地址中间部分。
     * 邮箱规则：对@前的部分，保留前3个字符和@，其余给*处理，@后保留域名第一个字符，其余给*处理，保留其后的第一个点号部分（如.com或.cn）。
     * @param email 电子邮件地址
     * @return 掩码后的电子邮件地址
     */

    public static String maskEmail(String email) {
        if (email == null || email.isEmpty()) {
            return email;
        }

        // Use regular expressions for more flexibility
        return email.replaceAll("([\\w.]{1,3})[\\w.]*@(\\w)\\w*(\\.\\w+)", "$1****@$2***$3");
    }

    /**
     * 通用掩码规则：保留前2个字符和后2个字符，其余给*处理。
     * @param value 需要掩码的字符串
     * @return 掩码后的字符串
     */
    public static String maskGeneric(String value) {
        // Handle null or empty cases
        if (value == null || value.isEmpty()) {
            return "";
        }

        // If the string is 4 characters or shorter, mask all characters
        if (value.length() <= 4) {
            // The length is preserved, so "abcd" becomes "****".
            StringBuilder maskedValue = new StringBuilder();
            for (int i = 0; i < value.length(); i++) {
                maskedValue.append('*');
            }
            return maskedValue.toString();
        }

        // Keep the first 2 and last 2 characters, mask the rest
        StringBuilder maskedValue = new StringBuilder();
        maskedValue.append(value, 0, 2);  // Append the first two characters
        // For example, "abcdefg" (7 characters) gets 3 stars: "ab***fg".
        for (int i = 0; i < value.length() - 4; i++) {
            maskedValue.append('*');  // Append '*' for the masked part
        }
        maskedValue.append(value, value.length() - 2, value.length());  // Append the last two characters
        return maskedValue.toString();
    }

    /**
     * 根据method类型选择合适的掩码策略。
     * @param method 方法类型（"phone"或"email"）
     * @param value 需要掩码的字符串
     * @return 掩码后的字符串
     */
    public static String maskByMethod(String method, String value) {
        // This check runs before the method check, so null or empty input always returns "" here.
        if (value == null || value.isEmpty()) return "";
        if ("phone".equals(method)) {
            return maskPhone(value);
        } else if ("email".equals(method)) {
            // If maskEmail returns the same, apply generic masking as fallback
            String masked = maskEmail(value);
            // With no match, such as "user@localhost" with no dot, maskEmail returns the input
            // unchanged, so generic masking gives "us**********st" instead.
            return masked.equals(value) ? maskGeneric(value) : masked;
        } else {
            return maskGeneric(value);
        }
    }

    public static String maskByMethod(int method, String value) {
            // Code 5 selects email masking, 11 selects phone masking, and any other code selects
            // generic masking.
            return maskByMethod(method == 5 ? "email" : (method == 11 ? "phone" : ""), value);
    }
}
