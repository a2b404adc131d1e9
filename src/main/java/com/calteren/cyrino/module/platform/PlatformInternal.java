/*
 * Holds the platform module's process-wide session state (account id, token and the current
 * payment-chain id) in a lazily created singleton, and turns it into two kinds of outgoing
 * traffic. Analytics methods put event fields into a map and hand it to
 * BaseModuleManager.sendInner, with the platform module name as sender and "analytics" as target.
 * The order path runs buildCreateOrderBody, then getCreateOrderUrl, then createOrder, which posts
 * the JSON with the stored token and reports through CreateOrderCallback. beginPaySession must run
 * before a payment flow so that pay events and the order body share one unique_id; until it runs,
 * both carry an empty string.
 */
package com.calteren.cyrino.module.platform;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.http.JMHTTP;
import com.calteren.jm.base.http.JMRawCallback;
import com.calteren.jm.base.http.JMRawResponse;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.Base.BaseModuleManager;
import com.calteren.cyrino.core.Base.JMBaseConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 *插件相关的内部调用
 */
public class PlatformInternal {

    /**
     * Holder idiom: the JVM creates mInstance on the first getInstance call, and class
     * initialisation yields a single instance across threads.
     */
    private static class InstanceImpl {
        private static final PlatformInternal mInstance = new PlatformInternal();
    }

    public static PlatformInternal getInstance() {
        return InstanceImpl.mInstance;
    }

    /**
     * Fields start as empty strings, so the getters return "" rather than null before any setter
     * or beginPaySession runs.
     */
    private PlatformInternal() {
        accountId = "";
        token = "";
        currentPayUniqueId = "";
    }

    private String accountId;
    private String token;
    private String currentPayUniqueId;

    /**
     * 标记一条支付链路起点
     * 生成新的 UUID 并缓存，后续所有 pay_* 事件自动携带同一个 unique_id
     */
    public void beginPaySession() {
        // Each call replaces the id, so events sent before and after a second call belong to
        // different chains.
        currentPayUniqueId = UUID.randomUUID().toString();
    }

    /** 获取当前支付链路的 unique_id */
    public String getPayUniqueId() {
        // Falls back to "" so callers never put null into event maps or the order body.
        return currentPayUniqueId != null ? currentPayUniqueId : "";
    }

    /**
     * 统一埋点（自动追加 unique_id 字段）
     *
     * @param eventName 事件名
     * @param params    事件属性
     */
    public void trackPayEvent(String eventName, Map<String, Object> params) {
        // A caller-supplied map is modified in place: unique_id here and event_name in trackEvent
        // are written into it, replacing any values already under those keys.
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("unique_id", getPayUniqueId());
        trackEvent(eventName, params);
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Sends the map unchanged, so the caller must already have put event_name in it.
     */
    public void trackEvent(Map<String, Object> map) {
        BaseModuleManager.getInstance().sendInner(PlatformModule.NAME, "analytics", "trackEvent", map);
    }

    /**
     * 上报自定义事件
     *
     * @param eventName event_name 事件名
     * @param map       params 事件属性
     */
    public void trackEvent(String eventName, Map<String, Object> map) {
        if (map == null) {
            map = new HashMap<>();
        }
        // Overwrites any event_name already in the map, so the eventName argument always wins.
        map.put("event_name", eventName);
        BaseModuleManager.getInstance().sendInner(PlatformModule.NAME, "analytics", "trackEvent", map);
    }

    public void logoutEvent(Map<String, Object> map) {
        BaseModuleManager.getInstance().sendInner(PlatformModule.NAME, "analytics", "logoutEvent", map);
    }

    public void loginEvent(Map<String, Object> map) {
        BaseModuleManager.getInstance().sendInner(PlatformModule.NAME, "analytics", "loginEvent", map);
    }

    /**
     * 上报心跳（is_real_time=true 立即发，false 走批量）
     */
    public void reportHeartbeat(boolean isRealTime) {
        // A fresh map is built on each call, so heartbeats carry no unique_id or other caller
        // fields.
        Map<String, Object> params = new HashMap<>();
        params.put("event_name", "life_app_heartbeat");
        params.put("is_real_time", isRealTime);
        BaseModuleManager.getInstance().sendInner(PlatformModule.NAME, "analytics", "trackEvent", params);
    }

    /**
     * 绑定设备与账号
     */
    public void reportCalterenAccount(String calterenId, String calterenName) {
        Map<String, Object> params = new HashMap<>();
        // Nulls become "" so the analytics side always receives both keys.
        params.put("calteren_id", calterenId != null ? calterenId : "");
        params.put("calteren_name", calterenName != null ? calterenName : "");
        BaseModuleManager.getInstance().sendInner(PlatformModule.NAME, "analytics", "setCalterenAccount", params);
    }

    // ==================== 统一下单 createOrder ====================

    public interface CreateOrderCallback {
        /**
         * 下单成功
         *
         * @param data  服务端返回的 data 字段
         * @param extra 原样带回的业务附加透传字段
         */
        void onSuccess(JSONObject data, Map<String, Object> extra);

        /**
         * Receives a readable reason; createOrder calls it for a missing url, HTTP errors, empty
         * responses, non-200 business codes, missing data and parse errors.
         */
        void onFailure(String message);
    }

    // 下单路径
    public static final String ORDER_CREATE_PATH = "/sdk/unified-order-create";

    /**
     * 构建统一下单请求体（JSON）
     * 与服务端字段对齐，缺省字段由 SDK 自动填充。
     */
    public JSONObject buildCreateOrderBody(Map<String, Object> params) {
        // A null map gives a body made entirely of defaults, SDK config values and stored game
        // info.
        if (params == null) {
            params = new HashMap<>();
        }
        JSONObject body = new JSONObject();
        try {
            // getIntValue turns "2" or 2.0 into 2, and an unparsable string such as "abc" into the
            // default 0.
            body.put("pay_entry_mode", getIntValue(params, "pay_entry_mode", 0));
            body.put("game_order_id", getStr(params, "game_order_id", ""));
            body.put("fallback_mode", getIntValue(params, "fallback_mode", 0));
            body.put("device_lang_code", DevicesUtil.getLanguage());
            body.put("scene", getStr(params, "scene", "app"));
            body.put("product_id", getStr(params, "product_id", ""));
            body.put("product_name", getStr(params, "product_name", ""));
            // Amounts are copied as given through toString; no micro-unit conversion happens here.
            body.put("base_amount", getStr(params, "base_amount", ""));
            body.put("base_currency", getStr(params, "base_currency", ""));
            body.put("client_amount", getStr(params, "client_amount", ""));
            body.put("client_currency", getStr(params, "client_currency", ""));
            body.put("pay_type", getStr(params, "pay_type", ""));
            // Comes from setAccountId; it is "" if that was never called.
            body.put("account_id", getAccountId());
            // 角色相关字段：参数未传时取已上报的游戏信息
            PlatformExternal external = PlatformExternal.getInstance();
            // When role_id is absent, the stored game info value is parsed instead. A present but
            // unparsable value such as "x" yields 0, not the game info value, because getLongValue
            // uses its default only for missing keys.
            body.put("role_id", getLongValue(params, "role_id", external.getGameInfoRaw("role_id")));
            body.put("partition", getLongValue(params, "partition", external.getGameInfoRaw("partition")));
            body.put("big_area", getStr(params, "big_area", external.getGameInfo("big_area", "")));
            body.put("area_id", getLongValue(params, "area_id", external.getGameInfoRaw("area_id")));
            body.put("plat_id", getLongValue(params, "plat_id", external.getGameInfoRaw("plat_id")));
            // idip：优先取参数，其次 gameInfo，最后空串
            body.put("idip", getStr(params, "idip", external.getGameInfo("idip", "")));
            body.put("game_code", JMBaseConfig.getInstance().getGameCode());
            body.put("package_code", JMBaseConfig.getInstance().getPackageId());
            body.put("package_name", JMBaseConfig.getInstance().getBundleId());
            body.put("env", JMBaseConfig.getInstance().getEnv());
            body.put("device_id", DevicesUtil.getDeviceID(JMBase.getAppContext()));
            body.put("game_extra", getStr(params, "game_extra", ""));
            // This is the same id that trackPayEvent attaches, which ties the order to the pay
            // events of the current session.
            body.put("unique_id", getPayUniqueId());
            // 可选字段
            body.put("req", getStr(params, "req", ""));
            body.put("order_type", getStr(params, "order_type", ""));
            body.put("target_account_id", getStr(params, "target_account_id", ""));
            body.put("target_partition", getIntValue(params, "target_partition", 0));
            body.put("target_role_id", getStr(params, "target_role_id", ""));
        } catch (Exception e) {
            JMLog.e("PlatformInternal buildCreateOrderBody failed: " + e.getMessage());
        }
        return body;
    }

    /**
     * 获取完整下单 URL：https://{ou_service domain}/sdk/unified-order-create
     * ou_service 域名由已加载的 server 配置给出；未配置时返回空串。
     */
    public String getCreateOrderUrl() {
        String host = JMBaseConfig.getInstance().getServerConfig("ou_service").domain;
        if (host == null || host.isEmpty()) {
            return "";
        }
        return "https://" + host + ORDER_CREATE_PATH;
    }

    /**
     * 统一下单（异步）
     * url 为完整下单地址（建议 https://{ou_service}/sdk/unified-order-create）。
     * 成功时回调原样包含服务端 data 字段，以及 extra（原样带回的业务附加透传字段）；
     * 失败时回调错误信息。
     */
    public void createOrder(String url, JSONObject body, Map<String, Object> extra, CreateOrderCallback callback) {
        // An empty url fails synchronously on the caller's thread and sends no request; callback
        // must be non-null because it is called directly.
        if (url == null || url.isEmpty()) {
            JMLog.e("PlatformInternal createOrder: url not configured");
            callback.onFailure("order create url not configured");
            return;
        }
        // Sent as the Token header; it is "" if setToken was never called.
        String token = getToken();
        JMLog.i("PlatformInternal createOrder: url=" + url + " body=" + body);
        // A null extra becomes an empty map, so onSuccess never receives null.
        final Map<String, Object> finalExtra = extra == null ? new HashMap<String, Object>() : extra;
        JMHTTP.newCall(url)
                .header("Token", token)
                .post()
                .jsonBody(body.toString())
                .enqueueRaw(new JMRawCallback() {
                    @Override
                    public void onResponse(JMRawResponse response) {
                        // Transport-level checks come first: no response, a non-success HTTP
                        // status or an empty body all end in onFailure before any JSON parsing.
                        if (response == null || !response.isHttpSuccess() || response.body == null || response.body.isEmpty()) {
                            JMLog.e("PlatformInternal createOrder response invalid");
                            callback.onFailure("createOrder response invalid");
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(response.body);
                            // A missing code reads as -1, so only an explicit 200 counts as
                            // business success; for example, {"code":500,"message":"x"} yields
                            // "createOrder failed: x".
                            int code = json.optInt("code", -1);
                            if (code != 200) {
                                String msg = json.optString("message", "");
                                JMLog.e("PlatformInternal createOrder business failed, code=" + code + " msg=" + msg);
                                callback.onFailure("createOrder failed: " + msg);
                                return;
                            }
                            // optJSONObject returns null when data is absent or is not an object,
                            // such as a string or an array.
                            JSONObject data = json.optJSONObject("data");
                            if (data == null) {
                                JMLog.e("PlatformInternal createOrder: data is null");
                                callback.onFailure("data is null");
                                return;
                            }
                            JMLog.i("PlatformInternal createOrder success, data=" + data);
                            // onSuccess runs inside this try, so an exception it throws reaches
                            // the catch below and the callback then also receives onFailure.
                            callback.onSuccess(data, finalExtra);
                        } catch (Exception e) {
                            JMLog.e("PlatformInternal createOrder parse response failed: " + e.getMessage());
                            callback.onFailure("createOrder parse failed: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        JMLog.e("PlatformInternal createOrder http failed, code=" + errorCode + " msg=" + errorMsg);
                        callback.onFailure("createOrder http failed: " + errorMsg);
                    }
                });
    }

    /**
     * Any non-null value is rendered by toString, so an Integer 5 becomes "5".
     */
    private static String getStr(Map<String, Object> params, String key, String def) {
        if (params == null) return def;
        Object v = params.get(key);
        return v == null ? def : v.toString();
    }

    /**
     * Numbers are truncated by intValue, so 2.9 becomes 2. Strings must parse exactly, so " 2"
     * with a space falls back to def, as do values of any other type.
     */
    private static int getIntValue(Map<String, Object> params, String key, int def) {
        if (params == null) return def;
        Object v = params.get(key);
        if (v == null) return def;
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            try {
                return Integer.parseInt((String) v);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * def is used only when the key is missing or null, and it then goes through the same
     * conversion, so a game info value of "42" gives 42. Any value that is neither a Number nor a
     * parseable String, including a null def, gives 0.
     */
    private static long getLongValue(Map<String, Object> params, String key, Object def) {
        Object v = params != null ? params.get(key) : null;
        if (v == null) v = def;
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            try {
                return Long.parseLong((String) v);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    /** 将微单位金额字符串转为小数金额；已含小数点时原样返回。 */
    public static String microsToAmount(String amount) {
        if (amount == null) return "";
        String s = amount.trim();
        if (s.isEmpty()) return "";
        // 纯数字且不含小数点：视为微单位整数，做一次 /1e6 归一化
        if (s.indexOf('.') < 0) {
            try {
                BigDecimal v = new BigDecimal(s);
                // Zero in any form, such as "000", returns "0" directly.
                if (v.signum() == 0) {
                    return "0";
                }
                return v.divide(BigDecimal.valueOf(1_000_000L), 6, RoundingMode.HALF_UP)
                        .stripTrailingZeros()
                        .toPlainString();
            } catch (NumberFormatException ignored) {
                // Non-numeric input such as "abc" is returned trimmed, not rejected.
                return s;
            }
        }
        // 已含小数点：按原值提交，不做归一化
        return s;
    }

    /**
     * A missing map or key gives ""; otherwise the value's toString goes through the public
     * conversion above.
     */
    private static String microsToAmount(Map<String, Object> params, String key) {
        if (params == null) return "";
        Object v = params.get(key);
        if (v == null) return "";
        return microsToAmount(v.toString());
    }
}
