package com.calteren.jm.base.lang;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.JMUserDefaultsManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * SDK 本地多语言管理器。
 * <ul>
 *     <li>语言资源 JSON 位于 {@code assets/Calteren_<lang code>.json}。</li>
 *     <li>{@link #setGameLanguage(String)}：外部业务调用入口。
 *         校验 language code 合法后，使用 {@link JMUserDefaultsManager} 从本地持久化；
 *         下次通过 {@link #getLanguage()} 获取已保存语言，未设置时兜底系统语言。</li>
 *     <li>{@link #setLanguage(JMLanguage)}：SDK 内部调用入口，触发语言资源加载。</li>
 *     <li>{@link #getString(String)}：传入键返回当前语言对应的本地化字符串，未命中时返回空串。</li>
 * </ul>
 */
public final class JMLang {

    private static final String TAG = "JMLang";

    private static final String FILE_PREFIX = "Calteren_";
    private static final String FILE_SUFFIX = ".json";

    private static final String KEY_GAME_LANG = "game_lang";

    /** 当前加载的语言对应的本地化字符串。 */
    private static volatile Map<String, String> sStrings = Collections.emptyMap();

    /** 当前已加载的语言；初始为 {@code null}，首次使用时按 {@link #getLanguage()} 懒加载。 */
    private static volatile JMLanguage sCurrent = null;

    private JMLang() {
        throw new IllegalStateException("Utility class");
    }

    // ==================== 公开入口 ====================

    /**
     * 对外设置本地语言 API。
     * <p>合法流程：校验 language code 合法性 -> SP 持久化 -> 调用 {@link #setLanguage(JMLanguage)} 触发资源加载。</p>
     * <p>非法语言码不会持久化、也不会触发加载，并输出错误日志。</p>
     *
     * @param language 语言 code，例如 {@code "zh-cn"} / {@code "en"}
     */
    public static void setGameLanguage(String language) {
        // The match is exact and case-sensitive, so "EN" or "zh_CN" are rejected and nothing is
        // saved.
        JMLanguage jmLang = JMLanguage.fromCode(language);
        if (jmLang == null) {
            JMLog.e(TAG, "setGameLanguage error:" + language);
            return;
        }
        // 持久化语言偏好，供 getLanguage() 下次读取
        JMUserDefaultsManager.getInstance().saveUserDefaults(KEY_GAME_LANG, language);
        setLanguage(jmLang);
    }

    /**
     * 获取已保存语言；未设置时兜底系统语言。
     */
    public static String getLanguage() {
        String saved = JMUserDefaultsManager.getInstance().getUserDefaults(KEY_GAME_LANG, "");
        if (!TextUtils.isEmpty(saved)) {
            return saved;
        }
        // The system language is returned as is. It may match no JMLanguage code.
        return DevicesUtil.getLanguage();
    }

    // ==================== SDK 内部入口 ====================

    /**
     * SDK 内部调用，直接设置当前语言、同步加载 assets 下对应语言 JSON。
     *
     * @param language 要加载的语言；为空或不存在时只打警告日志，不抛异常
     */
    public static void setLanguage(JMLanguage language) {
        if (language == null) {
            JMLog.w(TAG, "setLanguage ignored: language is null");
            return;
        }
        Context context = JMBase.getAppContext();
        if (context == null) {
            JMLog.w(TAG, "setLanguage ignored: app context is null");
            return;
        }
        // For example, ZH_CN loads "Calteren_zh-cn.json".
        String fileName = FILE_PREFIX + language.getCode() + FILE_SUFFIX;
        try (InputStream is = context.getAssets().open(fileName)) {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8));
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> loaded = gson.fromJson(sb.toString(), type);
            // Gson yields null for empty input, so an empty file becomes an empty dictionary
            // instead of null.
            sStrings = loaded != null ? loaded : Collections.<String, String>emptyMap();
            sCurrent = language;
            JMLog.i(TAG, "setLanguage success: " + language.getCode()
                    + ", entries=" + sStrings.size());
        } catch (Exception e) {
            // 文件缺失或解析失败：清空当前语言字典，避免残留旧语言数据；但 sCurrent 仍需更新，
            // 避免每次 getString 都重试加载导致反复打 warn 日志。
            sStrings = Collections.emptyMap();
            sCurrent = language;
            JMLog.w(TAG, "setLanguage failed to load " + fileName + ": " + e.getMessage());
        }
    }

    // ==================== 对外 API ====================

    /**
     * 获取本地化文本；未命中时返回空串。
     *
     * @param key 文本 key
     * @return 本地化文本；未设置 / 未命中时返回空串
     */
    public static String getString(String key) {
        if (sCurrent == null) {
            // If the saved or system language has no enum value, fromCode returns null and
            // setLanguage ignores it. sCurrent then stays null, so this lookup repeats on every
            // getString call.
            sCurrent = JMLanguage.fromCode(getLanguage());
            setLanguage(sCurrent);
        }

        if (key == null) {
            return "";
        }
        // Once loading has failed, every key misses and returns "".
        String value = sStrings.get(key);
        return value != null ? value : "";
    }

    /**
     * 获取当前已加载的语言；尚未通过 {@link #setLanguage(JMLanguage)} 或
     * {@link #setGameLanguage(String)} 设置过时返回 {@code null}。
     */
    public static JMLanguage getCurrentLanguage() {
        return sCurrent;
    }
}
