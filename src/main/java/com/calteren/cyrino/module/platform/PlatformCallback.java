/*
 * Forwards results from the platform channels to the module manager as calls of the form
 * ("platform", function name, code, message, data string). The init, login and logout results also
 * record analytics. Init results are delayed onto the main thread. Login and logout results update
 * or report through PlatformInternal. The class is a lazily created singleton.
 */
package com.calteren.cyrino.module.platform;

import android.os.Handler;
import android.os.Looper;

import com.calteren.jm.base.utils.StringUtils;
import com.calteren.cyrino.core.Base.BaseModuleManager;
import com.calteren.cyrino.core.utils.ReportUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * PlatformModule callback dispatch center.
 * Calls BaseModuleManager.moduleCallback() to dispatch results.
 */
public class PlatformCallback {

    /**
     * Returns the one shared instance, which the nested holder class creates on the first call
     * through the JVM's class-initialization rules.
     */
    public static PlatformCallback getInstance() {
        return InstanceImpl.mInstance;
    }

    private static class InstanceImpl {
        private static final PlatformCallback mInstance = new PlatformCallback();
    }

    private PlatformCallback() {}

    public void initCallback(int code, String message) {
        // Posts the init result to the main looper one second later instead of sending it at once;
        // the trace maps code 0 to "success" and any other code to "fail".
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            BaseModuleManager.getInstance().moduleCallback("platform", "init", code, message, null);
            Map<String, Object> params = new HashMap<>();
            params.put("result", code == 0 ? "success" : "fail");
            ReportUtils.trace("life_init_result", params);
        }, 1000L);
        // A separate trace posted at five seconds; it does not wait on the first post and runs
        // whatever the code was.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ReportUtils.trace("life_init_result_ad");
        }, 5000L);
    }

    /**
     * Sends the module callback before any analytics; for example, code 2 reports "cancel" through
     * trackEvent, while an unmapped code such as 5 leaves result as an empty string.
     */
    public void loginCallback(int code, String message, JSONObject data) {
        BaseModuleManager.getInstance().moduleCallback(
                "platform", JMPlatformFunc.LOGIN, code, message, PlatformCallback.toJsonString(data));
        String loginResult = "";
        switch (code) {
            case 0: loginResult = "success"; break;
            case 1: loginResult = "fail"; break;
            case 2: loginResult = "cancel"; break;
        }
        // With null data all three fields become empty strings; channel_id fills both login_method
        // and channel.
        String channelId = data != null ? data.optString("channel_id", "") : "";
        String accountId = data != null ? data.optString("account_id", "") : "";
        String accountName = data != null ? data.optString("account_name", "") : "";
        Map<String, Object> params = new HashMap<>();
        params.put("event_name", PlatformEvents.GAME_LOGIN_RESULT);
        params.put("result", loginResult);
        params.put("login_method", channelId);
        params.put("account_id", accountId);
        params.put("account_name", accountName);
        params.put("channel", channelId);
        // Only code 0 goes through loginEvent; fail, cancel and unmapped codes go through
        // trackEvent.
        if (code == 0) {
            PlatformInternal.getInstance().loginEvent(params);
        } else {
            PlatformInternal.getInstance().trackEvent(params);
        }
    }

    /**
     * A null message becomes an empty string; null data is passed on as a null data string.
     */
    public void kickOutCallback(int code, String message, JSONObject data) {
        BaseModuleManager.getInstance().moduleCallback(
                "platform", "kickOut", code,
                message != null ? message : "",
                PlatformCallback.toJsonString(data));
    }

    /**
     * Clears the cached account id and token before reporting; the event always says "success",
     * and no module callback is sent here.
     */
    public void logoutCallback(int code, String message) {
        PlatformInternal.getInstance().setAccountId("");
        PlatformInternal.getInstance().setToken("");
        Map<String, Object> params = new HashMap<>();
        params.put("event_name", PlatformEvents.GAME_LOGOUT_RESULT);
        params.put("result", "success");
        PlatformInternal.getInstance().logoutEvent(params);
    }

    public void payCallback(int code, String message, JSONObject data) {
        BaseModuleManager.getInstance().moduleCallback(
                "platform", JMPlatformFunc.PAY, code, message, PlatformCallback.toJsonString(data));
    }

    /**
     * Shortcut that reports code 0 with message "success".
     */
    public void getProductListCallback(List<Object> products) {
        getProductListCallback(0, "success", products);
    }

    /**
     * Reported under the async function name; null message or area code becomes an empty string.
     */
    public void areaCodeCallback(int code, String message, String areaCode) {
        BaseModuleManager.getInstance().moduleCallback(
                "platform", JMPlatformFunc.GET_AREA_CODE_ASYNC, code,
                message != null ? message : "", areaCode != null ? areaCode : "");
    }

    public void regionCodeCallback(int code, String message, String regionCode) {
        BaseModuleManager.getInstance().moduleCallback(
                "platform", JMPlatformFunc.GET_REGION_CODE_ASYNC, code,
                message != null ? message : "", regionCode != null ? regionCode : "");
    }

    /**
     * The product list is serialized with StringUtils.objectToJsonString before dispatch.
     */
    public void getProductListCallback(int code, String message, List<Object> products) {
        BaseModuleManager.getInstance().moduleCallback(
                "platform", JMPlatformFunc.GET_PRODUCT_LIST, code, message,
                StringUtils.objectToJsonString(products));
    }

    /**
     * Gives JSON text through toString for a JSONObject, and keeps null as null so callers pass no
     * data.
     */
    private static String toJsonString(Object data) {
        return data == null ? null : data.toString();
    }

    public void userVerifyCallback(int code, String message) {

    }

    public void exitCallback(int code, String message) {

    }

    /**
     * Like kickOutCallback: a null message becomes an empty string and null data stays null.
     */
    public void bindCallback(int code, String message, JSONObject data) {
        BaseModuleManager.getInstance().moduleCallback(
                "platform", JMPlatformFunc.BIND_ACCOUNT, code,
                message != null ? message : "",
                PlatformCallback.toJsonString(data));
    }

    public void upgradeCallback(int code, String message, JSONObject data) {

    }
}
