package com.calteren.jm.linelogin;

import android.app.Activity;
import android.content.Intent;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;

import java.util.Collections;

/**
 * LINE login via the LINE SDK: starts its login activity for a result; the host activity forwards
 * the result to {@link #handleOnActivityResult(int, int, Intent)}.
 * <p>
 * {@code channelId} is set from the config by {@link #setChannelId(String)}; {@link #login(LineLoginCallback)}
 * always reads the latest value.
 */
public class LineLogin {

    private static final String TAG = "LineLogin";

    /**
     * Error / unexpected result code.
     */
    private static final int CODE_ERROR = -1;

    /**
     * Request code of the LINE login activity; results with other codes belong to others.
     */
    private static final int REQUEST_CODE = 0x4C4E;

    private static volatile String channelId = "";

    private static volatile LineLogin instance;

    /**
     * The callback of the login whose activity result is awaited.
     */
    private volatile LineLoginCallback pendingCallback;

    public static LineLogin getInstance() {
        if (instance == null) {
            synchronized (LineLogin.class) {
                if (instance == null) {
                    instance = new LineLogin();
                }
            }
        }
        return instance;
    }

    /**
     * Updates the LINE channel id used by the next login. Keeps the previous value (and logs)
     * when {@code id} is null/empty.
     *
     * @param id LINE Login channel id
     */
    public void setChannelId(String id) {
        if (id == null || id.isEmpty()) {
            JMLog.e(TAG, "[setChannelId] channelId is empty, keep current value: " + channelId);
            return;
        }
        channelId = id;
        JMLog.i(TAG, "[setChannelId] channel id updated.");
    }

    /**
     * Starts the LINE login activity from the current activity.
     *
     * @param callback login result callback (invoked on the main thread)
     */
    public void login(LineLoginCallback callback) {
        if (callback == null) {
            JMLog.e(TAG, "[login] callback is null, abort.");
            return;
        }
        if (channelId.isEmpty()) {
            JMLog.e(TAG, "[login] channelId not set, call setChannelId first.");
            notifyFailed(callback, CODE_ERROR, "line channel id not configured");
            return;
        }
        if (!JMBase.isActivityAvailable()) {
            JMLog.e(TAG, "[login] activity not available.");
            notifyFailed(callback, CODE_ERROR, "activity not available");
            return;
        }
        Activity activity = JMBase.getActivity();
        JMLog.i(TAG, "[login] begin line login.");
        pendingCallback = callback;
        Intent intent = LineLoginApi.getLoginIntent(activity, channelId, new LineAuthenticationParams.Builder()
                .scopes(Collections.singletonList(Scope.PROFILE))
                .build());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Maps the LINE login activity's result to the callback of {@link #login(LineLoginCallback)}.
     * Results of other request codes are ignored.
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        LineLoginCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback == null) {
            JMLog.e(TAG, "[handleOnActivityResult] no login waiting for this result.");
            return;
        }
        com.linecorp.linesdk.auth.LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        LineApiResponseCode code = result.getResponseCode();
        if (code == LineApiResponseCode.SUCCESS) {
            LineLoginResult loginResult = new LineLoginResult(
                    result.getLineCredential().getAccessToken().getTokenString());
            JMLog.i(TAG, "[handleOnActivityResult] line login success: " + loginResult);
            notifySuccess(callback, loginResult);
        } else if (code == LineApiResponseCode.CANCEL) {
            JMLog.i(TAG, "[handleOnActivityResult] user cancelled line login.");
            notifyCancel(callback);
        } else {
            String message = result.getErrorData() != null ? result.getErrorData().getMessage() : code.name();
            JMLog.e(TAG, "[handleOnActivityResult] line login failed: " + code + ", " + message);
            notifyFailed(callback, CODE_ERROR, message);
        }
    }

    private void notifySuccess(LineLoginCallback callback, LineLoginResult result) {
        ThreadUtil.runOnUI(() -> callback.onSuccess(result));
    }

    private void notifyCancel(LineLoginCallback callback) {
        ThreadUtil.runOnUI(callback::onCancel);
    }

    private void notifyFailed(LineLoginCallback callback, int code, String message) {
        ThreadUtil.runOnUI(() -> callback.onFailed(code, message));
    }
}
