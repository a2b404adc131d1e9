/*
 * Stores and reads global string settings in a single SharedPreferences table through
 * SharedPreferencesUtil, using the application context held by JMBase. getInstance lazily creates
 * one shared instance. Both operations do nothing, or return the caller's default, when no app
 * context is set yet or the key is null or empty.
 */
package com.calteren.jm.base.utils;

import android.text.TextUtils;

import com.calteren.jm.base.JMBase;

/**
 * <ul>
 * <li>保存全局设置项（配置 Key 需全局唯一）</li>
 * <li>数据保存在：SharedPreferences</li>
 * </ul>
 */
public class JMUserDefaultsManager {
    private final String TAG = "JMUserDefaults";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile JMUserDefaultsManager instance;

    public static JMUserDefaultsManager getInstance() {
        if (instance == null) {
            synchronized (JMUserDefaultsManager.class) {
                if (instance == null) {
                    instance = new JMUserDefaultsManager();
                }
            }
        }
        return instance;
    }

    public JMUserDefaultsManager() { }

    /**
     * Preferences file shared by every key; changing it makes previously saved values unreadable
     * here.
     */
    private String tableName = "hl_sdk4unity";

    /**
     * 保存配置项（Key 需全局唯一）
     * @param key 配置项Key
     * @param value 配置项Value
     */
    public void saveUserDefaults(String key, String value) {
        if (JMBase.getAppContext() == null || TextUtils.isEmpty(key)) {
            return;
        }

        SharedPreferencesUtil.writeString(JMBase.getAppContext(), tableName, key, value);
    }

    /**
     * 获取配置项
     * @param key 配置项Key
     * @param defaultValue 配置项默认值，若指定key无对应设置，使用该默认值
     */
    public String getUserDefaults(String key, String defaultValue) {
        if (JMBase.getAppContext() == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        String value = SharedPreferencesUtil.readString(JMBase.getAppContext(), tableName, key);
        // readString returns "" for a missing key, so an absent key and a saved empty string both
        // yield defaultValue.
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        return defaultValue;
    }
}
