/*
 * Sends an OU login request through JMHTTP and delivers the outcome to an OuAuthCallback, firing
 * start and result events to an optional listener. auth posts a form holding channel_id and the
 * request data's params. autoLogin builds a guest request from the device id and the given token,
 * and also sends that token as a header. Both paths meet in handleAuthResponse, which chooses
 * notifySuccess or notifyFailed. Those two move to the UI thread before firing the result event
 * and calling the callback. The only shared state is the static listener field.
 */
package com.calteren.jm.ou;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.http.JMCallback;
import com.calteren.jm.base.http.JMHTTP;
import com.calteren.jm.base.http.JMResponse;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.jm.ou.api.OuApi;
import com.calteren.jm.ou.enu.LoginChannel;
import com.calteren.jm.ou.inf.OuAuthCallback;
import com.calteren.jm.ou.model.LoginRequestData;
import com.calteren.jm.ou.model.LoginResponseData;

import java.util.HashMap;
import java.util.Map;

/**
 * OU 认证对外入口（非单例，所有方法为 static） / OU authentication entry point (non-singleton, all methods static).
 * 底层请求复用 JMHTTP，回调自动切到主线程 / HTTP layer reuses JMHTTP, callbacks run on main thread.
 */
public final class JMOuLogin {

    private static final String TAG = "JMOuLogin";
    private static final int SERVER_CODE_SUCCESS = 200;

    private JMOuLogin() {
    }

    /**
     * Volatile so a listener set on one thread is seen by the HTTP and UI threads that fire
     * events; null turns events off.
     */
    private static volatile OuAuthEventListener sEventListener;

    public static void setEventListener(@Nullable OuAuthEventListener listener) {
        sEventListener = listener;
    }

    private static void fireEvent(@NonNull String event, @NonNull Map<String, Object> args) {
        // Read once into a local so a concurrent setEventListener(null) between the check and the
        // call cannot cause a NullPointerException.
        OuAuthEventListener l = sEventListener;
        if (l != null) {
            l.onEvent(event, args);
        }
    }

    /**
     * 获取 OU 认证 / Authorize OU account
     *
     * @param channelId   登录渠道标识 / Login channel id ({@link LoginChannel})
     * @param requestData 登录时所需的渠道请求数据 / Channel-specific request data
     * @param callback    认证结果回调 / Auth result callback
     */
    public static void auth(
        final int channelId,
        @NonNull LoginRequestData requestData,
        @NonNull final OuAuthCallback callback) {

        // The start event fires on the caller's thread before any request. A result event follows
        // only when the callback is non-null, because notifySuccess and notifyFailed return early
        // otherwise.
        reportOuStart(channelId);

        Map<String, String> params = buildCommonParam();
        // channel_id is put first, so a "channel_id" key returned by requestData.buildParam()
        // would overwrite it through putAll.
        params.put("channel_id", String.valueOf(channelId));
        if (requestData != null) {
            params.putAll(requestData.buildParam());
        }

        JMLog.i(TAG, "[auth] begin ou auth, channel=" + channelId);
        JMHTTP.postForm(OuApi.login(), params, new JMCallback<LoginResponseData>() {
            @Override
            public void onSuccess(JMResponse<LoginResponseData> response) {
                handleAuthResponse(response, callback, channelId);
            }

            @Override
            public void onFailure(int code, String message) {
                JMLog.e(TAG, "[auth] http failure, code=" + code + ", msg=" + message);
                // A transport failure reports error code 1, the same code handleAuthResponse uses
                // for an unusable response body.
                notifyFailed(callback, 1, message, channelId);
            }
        }, LoginResponseData.class);
    }

    public static void autoLogin(final String momentToken, final int channelId, @NonNull final OuAuthCallback callback) {
        // channelId is used only for events and callback reporting. The request itself always
        // sends LoginChannel.GUEST (3), so autoLogin(token, 9, cb) still posts channel_id "3".
        reportOuStart(channelId);
        LoginRequestData requestData = new LoginRequestData();
        requestData.identity = DevicesUtil.getDeviceID(JMBase.getAppContext());
        // momentToken is set on the request data here and is also sent as the Token header when
        // the request is built below.
        requestData.token = momentToken;
        requestData.email = "";
        requestData.name = "";
        Map<String, String> params = buildCommonParam();
        params.put("channel_id", String.valueOf(LoginChannel.GUEST));
        params.putAll(requestData.buildParam());
        JMLog.i(TAG, "auto Login");

        // Uses the builder form of JMHTTP instead of postForm because this request needs the extra
        // Token header.
        JMHTTP.newCall(OuApi.login())
            .post()
            .params(params)
            .header("Token", momentToken)
            .enqueue(new JMCallback<LoginResponseData>() {
                @Override
                public void onSuccess(JMResponse<LoginResponseData> response) {
                    handleAuthResponse(response, callback, channelId);
                }

                @Override
                public void onFailure(int code, String message) {
                    JMLog.e(TAG, "[auth] http failure, code=" + code + ", msg=" + message);
                    notifyFailed(callback, 1, message, channelId);
                }
            }, LoginResponseData.class);


    }

    private static void handleAuthResponse(
        JMResponse<LoginResponseData> response,
        OuAuthCallback callback, final int channelId) {
        // A null response, or one failing dataCheck, is rejected before the server code is read,
        // and is reported with code 1.
        if (response == null || !response.dataCheck()) {
            JMLog.e(TAG, "[handleAuthResponse] response data error");
            notifyFailed(callback, 1, "response data error", channelId);
            return;
        }

        // Only 200 counts as success. Any other server code is passed through unchanged with the
        // server's message, so a response with code 401 reaches onAuthFailed(401, message).
        if (response.code != SERVER_CODE_SUCCESS) {
            JMLog.e(TAG, "[handleAuthResponse] auth failed, code=" + response.code
                + ", msg=" + response.message);
            notifyFailed(callback, response.code, response.message, channelId);
            return;
        }

        JMLog.i(TAG, "[handleAuthResponse] auth success.");
        notifySuccess(callback, response.data, response.rawData, channelId);
    }

    private static void notifySuccess(final OuAuthCallback callback, final LoginResponseData data,
                                      final String rawJson, final int channelId) {
        // With no callback, nothing is reported, and no result event fires either.
        if (callback == null) {
            return;
        }
        // Off the main thread, the method re-posts itself with the same arguments. That second run
        // passes this check, so the event and the callback each happen once, on the UI thread.
        if (!ThreadUtil.isUIThread()) {
            ThreadUtil.runOnUI(() -> notifySuccess(callback, data, rawJson, channelId));
            return;
        }

        // The account id is reported as ou_id; when data is null, reportOuResult turns it into an
        // empty string.
        reportOuResult(channelId, true, data != null ? data.accountId : null, null);

        // Exceptions thrown by the caller's callback are logged and swallowed, so they do not
        // propagate out of the UI-thread task.
        try {
            callback.onAuthSuccess(data, rawJson);
        } catch (Exception e) {
            JMLog.e(TAG, "[notifySuccess] callback failed: " + e.getMessage());
        }
    }

    private static void notifyFailed(final OuAuthCallback callback, final int errorCode,
                                     final String errorMsg, final int channelId) {
        if (callback == null) {
            return;
        }
        if (!ThreadUtil.isUIThread()) {
            ThreadUtil.runOnUI(() -> notifyFailed(callback, errorCode, errorMsg, channelId));
            return;
        }

        // The server or transport message becomes fail_reason, so the event sees the same text
        // passed to onAuthFailed.
        reportOuResult(channelId, false, null, errorMsg);

        try {
            callback.onAuthFailed(errorCode, errorMsg);
        } catch (Exception e) {
            JMLog.e(TAG, "[notifyFailed] callback failed: " + e.getMessage());
        }
    }

    private static void reportOuStart(int channelId) {
        Map<String, Object> args = new HashMap<>();
        args.put("channel", channelId);
        fireEvent(OuAuthEvents.LOGIN_OU_START, args);
    }

    /**
     * Builds the channel and result arguments plus exactly one of ou_id or fail_reason, with null
     * values replaced by an empty string.
     */
    private static void reportOuResult(int channelId, boolean success,
                                       String ouId, String failReason) {
        Map<String, Object> args = new HashMap<>();
        args.put("channel", channelId);
        args.put("result", success ? "success" : "fail");
        if (success) {
            args.put("ou_id", ouId == null ? "" : ouId);
        } else {
            args.put("fail_reason", failReason == null ? "" : failReason);
        }
        fireEvent(OuAuthEvents.LOGIN_OU_RESULT, args);
    }

    @NonNull
    private static Map<String, String> buildCommonParam() {
        // Returns a new mutable map on every call, because callers add channel_id and the request
        // params to it.
        return new HashMap<>();
    }

    /**
     * Maps a channel id to a lowercase label. FIREBASE_APPLE (6) and APPLE (12) both give "apple",
     * JOY_MAKER (32) gives "calteren", and ids without a case, such as GAME_CENTER (1), give
     * "unknown".
     */
    public static String channelName(int channelId) {
        switch (channelId) {
            case LoginChannel.GUEST:
                return "guest";
            case LoginChannel.PHONE_NUMBER:
                return "phone";
            case LoginChannel.EMAIL:
                return "email";
            case LoginChannel.FACEBOOK:
                return "facebook";
            case LoginChannel.GOOGLE:
                return "google";
            case LoginChannel.TWITTER:
                return "twitter";
            case LoginChannel.LINE:
                return "line";
            case LoginChannel.FIREBASE_APPLE:
            case LoginChannel.APPLE:
                return "apple";
            case LoginChannel.WECHAT:
                return "wechat";
            case LoginChannel.QQ:
                return "qq";
            case LoginChannel.HUAWEI:
                return "huawei";
            case LoginChannel.KUAISHOU:
                return "kuaishou";
            case LoginChannel.JOY_MAKER:
                return "calteren";
            case LoginChannel.DISCORD:
                return "discord";
            default:
                return "unknown";
        }
    }
}
