/*
 * A process-wide singleton that turns caller-supplied maps into analytics reports and caches the
 * player's account, role property, calteren id and name, and OAID. The expected lifecycle is
 * attachBaseContext, then init, then the event methods, and finally onDestroy to stop polling and
 * the heartbeat. Each event method first updates the cached account or property, then passes the
 * same map to trackEvent. trackEvent pulls out the reserved keys and hands the remaining fields to
 * AnalyticsReporter. The calteren id, name and OAID are kept both in volatile fields and in
 * JMUserDefaultsManager, so they survive a restart and are read back on the next
 * attachBaseContext.
 */
package com.calteren.jm.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.calteren.jm.analytics.model.UserAccount;
import com.calteren.jm.analytics.model.UserProperty;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.JMUserDefaultsManager;
import com.calteren.jm.base.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JMAnalytics
 * <p>
 * 负责管理通道上下文相关信息，包括用户账号(UserAccount)与用户属性(UserProperty)，
 * 并在内部完成“事件构建 + 上报入队”。
 * <p>
 * 约定：事件/账号/属性 入参均为 Map（SDK 内部统一使用 Map 进行数据传递）。
 */
public final class JMAnalytics {

    private static final String TAG = "JMAnalytics";

    public static final String CHANNEL_NAME = "jm_analytics";
    public static final String CHANNEL_VERSION = "1.3.0";

    private Context mContext;

    /**
     * These are volatile because they can be written from the OAID callback or by
     * setCalterenAccount and read on other threads. "" means unknown or not loaded yet.
     */
    private volatile String mOaid = "";
    private volatile String mCalterenId = "";
    private volatile String mCalterenName = "";

    public static JMAnalytics getInstance() {
        return JMAnalytics.InstanceImpl.mInstance;
    }

    /**
     * Holder idiom: the JVM creates the instance only when getInstance first touches this class,
     * and class initialization ensures it is built exactly once.
     */
    private static class InstanceImpl {
        private final static JMAnalytics mInstance = new JMAnalytics();
    }

    /**
     * Storage keys for the persisted copies of the three identifier fields above;
     * attachBaseContext reads them and the setters write them.
     */
    private static final String KEY_OAID = "jm_analytics_oaid";
    private static final String KEY_CALTEREN_ID = "jm_analytics_calteren_id";
    private static final String KEY_CALTEREN_NAME = "jm_analytics_calteren_name";

    private JMAnalytics() {
    }

    /**
     * Stores the context, hands the OAID cert (empty when config is null) to the OAID module and
     * configures the reporter. It should run before init() and before the getters are read,
     * because the calteren id, name and OAID stay "" until the cached values are loaded below.
     */
    public void attachBaseContext(Context base,
                                  String domain,
                                  JSONObject config,
                                  String gameCode,
                                  String packageCode,
                                  String channelId,
                                  String env) {
        this.mContext = base;
        JMLog.i(TAG, "[init] config=" + config);
        OaidReflector.onCreate(config != null ? config.optString("oaid_cert", "") : "");
        AnalyticsReporter.setConfig(domain, config, gameCode, packageCode, channelId, env);

        this.mCalterenId = JMUserDefaultsManager.getInstance().getUserDefaults(KEY_CALTEREN_ID, "");
        this.mCalterenName = JMUserDefaultsManager.getInstance().getUserDefaults(KEY_CALTEREN_NAME, "");
        this.mOaid = JMUserDefaultsManager.getInstance().getUserDefaults(KEY_OAID, "");
    }


    /**
     * The account map is cached and also reported as an event, so it must contain event_name or
     * the event is dropped. The life id is set before tracking so the login event already carries
     * it.
     */
    public void loginEvent(Map<String, Object> account) {
        setUserAccount(account);
        AnalyticsReporter.setAccountLifeId();
        trackEvent(account);
    }

    /**
     * Logout clears the account, the property and the calteren id and name, both in memory and in
     * storage. The OAID is kept. The life id is reset before the event is tracked.
     */
    public void logoutEvent(Map<String, Object> event) {
        setUserAccount(null);
        setUserProperty(null);

        mCalterenId = "";
        mCalterenName = "";
        JMUserDefaultsManager.getInstance().saveUserDefaults(KEY_CALTEREN_ID, "");
        JMUserDefaultsManager.getInstance().saveUserDefaults(KEY_CALTEREN_NAME, "");

        AnalyticsReporter.resetAccountLifeId();
        trackEvent(event);
    }

    /**
     * Role creation replaces the whole cached property, while enterGameEvent and roleLevelUpEvent
     * merge into it.
     */
    public void createRoleEvent(Map<String, Object> event) {
        setUserProperty(event);
        trackEvent(event);
    }

    public void enterGameEvent(Map<String, Object> event) {
        updateUserProperty(event);
        trackEvent(event);
    }

    public void roleLevelUpEvent(Map<String, Object> event) {
        updateUserProperty(event);
        trackEvent(event);
    }

    public void startHeartbeat() {
        HeartbeatManager.start();
    }

    public void stopHeartbeat() {
        HeartbeatManager.stop();
    }

    /**
     * Polling starts even when OAID is unavailable. The OAID arrives later through the callback,
     * possibly on another thread, so getOaid can return the cached or empty value until then.
     */
    public void init() {
        AnalyticsReporter.startPolling();

        if (OaidReflector.isAvailable()) {
            OaidReflector.init(JMBase.getAppContext());
            OaidReflector.getOAIDAsync(JMBase.getAppContext(), oaid -> {
                JMLog.i(TAG, "OAID ready, oaid=" + oaid);
                // An empty result clears the in-memory value but leaves the last stored non-empty
                // OAID, which attachBaseContext restores on the next launch.
                mOaid = oaid;
                if(!TextUtils.isEmpty(oaid)){
                    JMUserDefaultsManager.getInstance().saveUserDefaults(KEY_OAID, oaid);
                }
            });
        } else {
            JMLog.i(TAG, "OAID not available, skip oaid");
        }
    }

    public void onDestroy() {
        JMLog.i(TAG, "[onDestroy] stop polling");
        AnalyticsReporter.stopPolling();
        HeartbeatManager.stop();
    }

    /**
     * 上报事件
     * <p>
     * eventParams 参数要求包含以下字段：
     * - is_real_time: 是否实时上报
     * - event_name: 事件名称，必填
     * - event_id: 事件 ID，可选
     * <p>
     * 其他参数字段作为事件属性一并上报
     *
     * @param eventParams 事件参数
     */
    public void trackEvent(Map<String, Object> eventParams) {
        JMLog.i(TAG, "[trackEvent] jsonString=" + StringUtils.objectToJsonString(eventParams));
        if (eventParams == null) {
            JMLog.e(TAG, "[trackEvent] params is null, ignore");
            return;
        }
        Object eventNameObj = eventParams.get("event_name");
        // A non-string name is converted with String.valueOf, so 123 becomes "123". Only a missing
        // name, a null name or an empty string is rejected below.
        String eventName = (eventNameObj != null) ? String.valueOf(eventNameObj) : "";
        long eventId = toLong(eventParams.get("event_id"));
        boolean isRealTime = toBoolean(eventParams.get("is_real_time"));

        if (TextUtils.isEmpty(eventName)) {
            JMLog.e(TAG, "[trackEvent] event_name is empty, ignore");
            return;
        }

        // Example: {event_name:"login", event_id:"12", is_real_time:"true", level:5} becomes
        // report("login", 12, {level:5}, true). The reserved keys never reach the payload.
        Map<String, Object> payload = new HashMap<>();
        for (Map.Entry<String, Object> entry : eventParams.entrySet()) {
            String key = entry.getKey();
            if ("event_name".equals(key)
                    || "event_id".equals(key)
                    || "is_real_time".equals(key)) {
                continue;
            }
            payload.put(key, entry.getValue());
        }

        AnalyticsReporter.report(eventName, eventId, payload, isRealTime);
    }

    /**
     * Numbers are truncated, so 3.9 gives 3. Other values are trimmed and parsed, so " 42 " gives
     * 42. Null or unparsable text such as "abc" gives 0.
     */
    private static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v == null) {
            return 0L;
        }
        try {
            return Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Text is parsed case-insensitively after trimming, so "TRUE" gives true. Null and any other
     * text, such as "yes" or "1", give false.
     */
    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        return Boolean.parseBoolean(String.valueOf(v).trim());
    }

    /* ==================== 账号 / 属性缓存 ==================== */

    private volatile UserAccount mUserAccount;

    /**
     * Set by setUserProperty or created on the first merge in updateUserProperty. Null means no
     * role is known, for example after logout.
     */
    private volatile UserProperty mUserProperty;

    /**
     * The map goes through JSON so that UserAccount.fromJson can build the model. If parsing
     * fails, the previously cached account is kept, not cleared; only a null map clears it.
     */
    public void setUserAccount(Map<String, Object> account) {
        if (account == null) {
            mUserAccount = null;
            return;
        }
        String jsonString = StringUtils.objectToJsonString(account);
        JMLog.i(TAG, "[setUserAccount] jsonString=" + jsonString);
        UserAccount parsed = UserAccount.fromJson(jsonString);
        if (parsed == null) {
            JMLog.e(TAG, "[setUserAccount] parse failed, ignore");
            return;
        }
        mUserAccount = parsed;
        JMLog.i(TAG, "[setUserAccount] cached account=" + parsed);
    }

    public UserAccount getUserAccount() {
        return mUserAccount;
    }

    /**
     * A null map changes nothing. A missing key is stored as "", so {calteren_id: 1001} sets the
     * id to "1001" and overwrites any earlier name with "".
     */
    public void setCalterenAccount(Map<String, Object> calterenAccount) {
        if (calterenAccount == null) {
            return;
        }
        String id = calterenAccount.get("calteren_id") == null
                ? ""
                : String.valueOf(calterenAccount.get("calteren_id"));
        String name = calterenAccount.get("calteren_name") == null
                ? ""
                : String.valueOf(calterenAccount.get("calteren_name"));

        mCalterenId = id;
        mCalterenName = name;

        JMUserDefaultsManager.getInstance().saveUserDefaults(KEY_CALTEREN_ID, id);
        JMUserDefaultsManager.getInstance().saveUserDefaults(KEY_CALTEREN_NAME, name);

    }

    public String getCalterenId() {
        return mCalterenId;
    }

    public String getCalterenName() {
        return mCalterenName;
    }


    public String getOaid() {
        return mOaid;
    }

    public void setAppsFlyerId(String appsFlyerId) {
        AnalyticsReporter.setAppsFlyerId(appsFlyerId);
    }

    public void setFirebaseId(String firebaseId) {
        AnalyticsReporter.setFirebaseId(firebaseId);
    }

    /**
     * Follows the same pattern as setUserAccount: null clears the property, and a failed parse
     * keeps the previous value.
     */
    private void setUserProperty(Map<String, Object> property) {
        if (property == null) {
            mUserProperty = null;
            return;
        }
        String jsonString = StringUtils.objectToJsonString(property);
        JMLog.i(TAG, "[setUserProperty] jsonString=" + jsonString);
        UserProperty parsed = UserProperty.fromJson(jsonString);
        if (parsed == null) {
            JMLog.e(TAG, "[setUserProperty] parse failed, ignore");
            return;
        }
        mUserProperty = parsed;
        JMLog.i(TAG, "[setUserProperty] cached property=" + parsed);
    }

    /**
     * Only the five known role keys are merged; other keys in the map are ignored here, although
     * trackEvent still reports them. A key that is absent keeps its earlier value. role_level goes
     * through optInt, so "12" becomes 12 and non-numeric text becomes 0.
     */
    public void updateUserProperty(Map<String, Object> userProperty) {
        if (userProperty == null || userProperty.isEmpty()) {
            JMLog.w(TAG, "[updateUserProperty] params is empty, ignore");
        } else {
            String jsonString = StringUtils.objectToJsonString(userProperty);
            JMLog.i(TAG, "[updateUserProperty] jsonString=" + jsonString);
            try {
                JSONObject json = new JSONObject(jsonString);

                // When a property is already cached, its fields are written in place. An object
                // returned earlier by getUserProperty therefore shows the merged values.
                UserProperty property = mUserProperty;
                if (property == null) {
                    property = new UserProperty();
                }

                if (json.has("server_id")) {
                    property.serverId = json.optString("server_id", "");

                }
                if (json.has("server_name")) {
                    property.serverName = json.optString("server_name", "");
                }
                if (json.has("role_id")) {
                    property.roleId = json.optString("role_id", "");
                }
                if (json.has("role_name")) {
                    property.roleName = json.optString("role_name", "");
                }
                if (json.has("role_level")) {
                    property.roleLevel = json.optInt("role_level", 0);
                }

                mUserProperty = property;
                JMLog.i(TAG, "[updateUserProperty] merged property=" + property);
            } catch (Exception e) {
                JMLog.e(TAG, "[updateUserProperty] parse failed, ignore");
            }
        }
    }

    public UserProperty getUserProperty() {
        return mUserProperty;
    }

    /**
     * 获取事件实体信息 JSON 字符串
     */
    public String getAnalyticEntityJson() {
        // This and the three getters below only delegate to AnalyticsReporter; the JSON content is
        // built there.
        return AnalyticsReporter.getAnalyticEntityJson();
    }

    /**
     * 获取 ID 信息 JSON 字符串
     */
    public String getIdInfoJson() {
        return AnalyticsReporter.getIdInfoJson();
    }

    /**
     * 获取环境信息 JSON 字符串
     */
    public String getEnvJson() {
        return AnalyticsReporter.getEnvJson();
    }

    /**
     * 获取广告信息 JSON 字符串
     */
    public String getAdInfoJson() {
        return AnalyticsReporter.getAdInfoJson();
    }
}
