/*
 * Keeps a device's FCM token registered with the push server for the logged-in user. init sets the
 * server host and starts FCM. The FCM token callback and onLoginSuccess each store their own token
 * in static state and call register once both tokens and the host are present, whichever arrives
 * second. register allows one request at a time: it remembers a trigger that arrives mid-request
 * and replays it when that request ends. onLogout unregisters with the current tokens before
 * clearing the login token.
 */
package com.calteren.push.global;

import android.content.Context;
import android.text.TextUtils;

import com.calteren.jm.base.http.JMCallback;
import com.calteren.jm.base.http.JMHTTP;
import com.calteren.jm.base.http.JMResponse;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.fcmpush.JMFcmPush;
import com.calteren.cyrino.core.Base.JMBaseConfig;
import com.calteren.cyrino.module.push.PushTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * 全球版推送模块，使用 JMFcmPush 封装的 FCM 接口。
 */
public class PushGlobal extends PushTemplate {

    @Override
    public String getPushName() {
        return "global";
    }

    @Override
    public String getPushVersion() {
        return "1.1.0";
    }

    private static final String TAG = "PushGlobal";
    private static final String PROVIDER = "fcm";
    private static final String PLATFORM = "android";
    /**
     * Compared with result.code in both response callbacks; any other code is logged as a failure.
     */
    private static final int SERVER_CODE_SUCCESS = 200;

    /** 最近一次 FCM token（为空表示尚未获取到）。登录/注销时据此决定是否向服务端注册。 */
    private static volatile String sPushToken = "";
    /** 最近一次登录态 token（由 onLoginSuccess 填充，注销时使用）。 */
    private static volatile String sOuToken = "";
    /** 注册请求是否进行中，避免 token 刷新和登录连续触发重复注册。 */
    private static volatile boolean sRegistering = false;
    /** 注册进行中时又有触发，完成后需再注册一次。 */
    private static volatile boolean sRegisterPending = false;

    @Override
    public void attachBaseContext(Context context, String config) {
        JMLog.i(TAG, "[attachBaseContext] config: " + config);
    }

    @Override
    public void init() {
        // The host is set before FCM starts, so a token that arrives after JMFcmPush.init can
        // already pass the hasHost check in onPushToken.
        PushApi.setHost(commonHost());
        // 注册 token 回调并初始化 FCM
        JMFcmPush.setTokenCallback(this::onPushToken);
        JMFcmPush.init();
    }

    /** FCM token 更新回调。 */
    private void onPushToken(String token) {
        // A null token becomes empty, which the isEmpty checks here and in onLoginSuccess read as
        // no token yet.
        sPushToken = token != null ? token : "";
        JMLog.i(TAG, "[onPushToken] token updated, hasToken=" + !sPushToken.isEmpty());
        // 已登录则立即向服务端注册
        if (!sOuToken.isEmpty() && PushApi.hasHost()) {
            register();
        }
    }

    @Override
    public Object onLoginSuccess(Map<String, Object> params) {
        String token = getString(params, "token");
        // A missing or non-String token leaves the login token empty, so no registration is made.
        sOuToken = (token != null) ? token : "";
        JMLog.i(TAG, "[onLoginSuccess] hasPushToken=" + !sPushToken.isEmpty());
        // 已有 FCM token 则向服务端注册
        if (!sPushToken.isEmpty() && PushApi.hasHost()) {
            register();
        }
        return null;
    }

    @Override
    public Object onLogout(Map<String, Object> params) {
        JMLog.i(TAG, "[onLogout] hasPushToken=" + !sPushToken.isEmpty() + ", hasLogin=" + !sOuToken.isEmpty());
        // Unregistering needs both tokens and the host; a logout before FCM delivered a token only
        // clears the login token.
        if (!sPushToken.isEmpty() && !sOuToken.isEmpty() && PushApi.hasHost()) {
            unregister();
        }
        // Cleared only after unregister has built its request, since the Token header is read from
        // sOuToken at that point.
        sOuToken = "";
        return null;
    }

    /** 向服务端注册本机 token；失败只记录日志。 */
    private static void register() {
        // A call made while a request is in flight is deferred and run once after it completes.
        // The flag is reset in both onSuccess and onFailure so that a later trigger can register.
        if (sRegistering) {
            JMLog.w(TAG, "[register] already registering, defer");
            // Example: a token refresh while the login-triggered request is running sets this
            // flag, and finishRegister sends one more request with the newer token. Several
            // triggers in that window still produce only one extra request.
            sRegisterPending = true;
            return;
        }
        // Set before the request is queued, so any trigger from here until finishRegister is
        // deferred.
        sRegistering = true;
        Map<String, String> map = new HashMap<>();
        map.put("provider", PROVIDER);
        // Both tokens are read now, so the request carries the values current when it was built,
        // not when it is sent.
        map.put("device_token", sPushToken);
        map.put("platform", PLATFORM);
        JMLog.i(TAG, "[register] begin register");
        JMHTTP.newCall(PushApi.registerUrl())
                .post()
                .params(map)
                .header("Token", sOuToken)
                .enqueue(new JMCallback<Object>() {
                    @Override
                    public void onSuccess(JMResponse<Object> result) {
                        // Called before the code is checked, so a deferred registration is
                        // replayed whether or not this one succeeded.
                        finishRegister();
                        if (result != null && result.code == SERVER_CODE_SUCCESS) {
                            JMLog.i(TAG, "[register] success");
                        } else {
                            JMLog.e(TAG, "[register] failed, code=" + (result != null ? result.code : -1)
                                    + ", msg=" + (result != null ? result.message : ""));
                        }
                    }
                    @Override
                    public void onFailure(int code, String msg) {
                        // Transport failures also clear the in-flight flag; otherwise every later
                        // trigger would only set the pending flag.
                        finishRegister();
                        JMLog.e(TAG, "[register] http failure, code=" + code + ", msg=" + msg);
                    }
                }, Object.class);
    }

    /** 结束本次注册；期间有新的触发且仍满足条件时再注册一次。 */
    private static void finishRegister() {
        sRegistering = false;
        if (sRegisterPending) {
            sRegisterPending = false;
            // The conditions are checked again because a logout during the request may have
            // cleared the login token, in which case the pending trigger is dropped.
            if (!sPushToken.isEmpty() && !sOuToken.isEmpty() && PushApi.hasHost()) {
                register();
            }
        }
    }

    /** 向服务端反注册本机 token；失败只记录日志。 */
    private static void unregister() {
        // Unlike register, this does not consult the in-flight flags and sends no platform field.
        Map<String, String> map = new HashMap<>();
        map.put("provider", PROVIDER);
        map.put("device_token", sPushToken);
        JMLog.i(TAG, "[unregister] begin unregister");
        JMHTTP.newCall(PushApi.unregisterUrl())
                .post()
                .params(map)
                .header("Token", sOuToken)
                .enqueue(new JMCallback<Object>() {
                    @Override
                    public void onSuccess(JMResponse<Object> result) {
                        if (result != null && result.code == SERVER_CODE_SUCCESS) {
                            JMLog.i(TAG, "[unregister] success");
                        } else {
                            JMLog.e(TAG, "[unregister] failed, code=" + (result != null ? result.code : -1)
                                    + ", msg=" + (result != null ? result.message : ""));
                        }
                    }
                    @Override
                    public void onFailure(int code, String msg) {
                        JMLog.e(TAG, "[unregister] http failure, code=" + code + ", msg=" + msg);
                    }
                }, Object.class);
    }

    /**
     * 取 common 服务器 domain 并剥离 scheme（PushApi 会拼接 https://）。
     */
    private String commonHost() {
        String domain = JMBaseConfig.getInstance().getServerConfig("common").domain;
        if (TextUtils.isEmpty(domain)) {
            JMLog.e(TAG, "[commonHost] servers.common domain is empty");
            return "";
        }
        if (domain.startsWith("https://")) {
            domain = domain.substring("https://".length());
        } else if (domain.startsWith("http://")) {
            domain = domain.substring("http://".length());
        }
        return domain;
    }

    /**
     * Returns null for a null map, a missing key or a non-String value.
     */
    private static String getString(Map<String, Object> params, String key) {
        if (params == null) {
            return null;
        }
        Object value = params.get(key);
        return value instanceof String ? (String) value : null;
    }
}
