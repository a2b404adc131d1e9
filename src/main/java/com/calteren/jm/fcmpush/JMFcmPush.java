package com.calteren.jm.fcmpush;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calteren.jm.base.utils.JMLog;

/**
 * FCM 推送门面
 *
 * 功能：
 * - Token 变更回调（回调接口）
 *
 * 使用示例：
 * <pre>
 *     JMFcmPush.setTokenCallback(fcmToken -> {
 *         // 上报 token 到服务端等操作
 *     });
 *     JMFcmPush.init();
 * </pre>
 */
public final class JMFcmPush {

    private static final String TAG = "JMFcmPush";

    /**
     * This is volatile because token delivery can run on a listener or service thread while the
     * callback is set from another thread.
     */
    private static volatile TokenCallback sTokenCallback;

    private JMFcmPush() {
    }

    /**
     * Token 变更回调接口
     */
    public interface TokenCallback {
        void onToken(String fcmToken);
    }

    /**
     * 设置 FCM token 变更回调。首次获取到 token 时也会触发。
     * 建议在调用 {@link #init()} 之前设置，以免错过首次 token。
     */
    public static void setTokenCallback(TokenCallback callback) {
        sTokenCallback = callback;
    }

    /**
     * 初始化 FCM：直接通过 FirebaseMessaging.getToken() 获取 token，
     * 成功后触发 TokenCallback。失败仅记录日志。
     */
    public static void init() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        // A successful task with a null result is treated as a failure and only
                        // logged.
                        if (task.isSuccessful() && task.getResult() != null) {
                            JMFcmPush.onFcmToken(task.getResult());
                        } else {
                            JMLog.w(TAG, "[init] getToken failed"
                                    + (task.getException() != null ? ": " + task.getException().getMessage() : ""));
                        }
                    });
        } catch (Exception e) {
            // Errors from FirebaseMessaging.getInstance(), such as a missing Firebase setup, are
            // logged and never rethrown to the caller.
            JMLog.e(TAG, "[init] FirebaseMessaging unavailable: " + e.getMessage());
        }
    }

    /** 获取到或刷新 token 时调用。 */
    static void onFcmToken(String fcmToken) {
        JMLog.i(TAG, "[onFcmToken] token updated");
        // The callback is read once into a local, so a concurrent setTokenCallback(null) cannot
        // clear it between the check and the call.
        TokenCallback cb = sTokenCallback;
        if (cb != null) {
            cb.onToken(fcmToken);
        }
    }
}
