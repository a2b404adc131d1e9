/*
 * Holds the login module's process-wide configuration in public static fields that the host sets
 * through the setters and other code reads directly, forwards business events to one
 * host-registered listener, and starts the login UI. login sets a shared re-entry flag, counts
 * stored accounts through AccountDatabase inside a ThreadUtil.exec task, then on the UI thread
 * opens the history view when any account exists or the fresh login view otherwise. The flag is
 * cleared by the wrapped callback for any result code except 1, or by resetLoginGuard.
 */
package com.calteren.jm.accountou;

import com.calteren.jm.accountou.database.AccountDatabase;
import com.calteren.jm.accountou.inf.JMLoginCallback;
import com.calteren.jm.accountou.viewmodel.OuHistoryViewModel;
import com.calteren.jm.accountou.viewmodel.OuLoginViewModel;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;

import java.util.Map;

/**
 * 帐号管理
 */
public final class OuAccount {
    public static String ENV = "";

    /**
     * 登录相关接口地址
     */
    public static String LOGIN_HOST = "";

    /**
     * 本地登录方式，逗号分隔的字符串
     * 如：phone,email
     */
    public static String LOGIN_METHODS = "";

    /**
     * 第三方登录方式列表，逗号分隔的字符串
     * 如：wechat,qq,apple,google,guest
     */
    public static String THIRD_LOGIN_METHODS = "";

    /**
     * 是否启用游客登录（由 thirdLoginMethods 中是否包含 "guest" 决定）
     */
    public static boolean GUEST_ENABLED = false;

    /** 隐私政策地址 */
    public static String PRIVACY_POLICY_URL = "";

    /** 服务协议地址 */
    public static String SERVICE_PROTOCOL_URL = "";

    private static final String TAG = "OuAccount";

    /**
     * 业务事件监听，由宿主通过 setEventListener 注册。
     */
    private static volatile OuLoginEventListener sEventListener;

    /**
     * 登录页显示防重入锁。
     * 防止宿主侧连点登录触发多次页面弹出。
     */
    private static volatile boolean sLoginShowing = false;

    private OuAccount() {
    }

    public static void setEnv(String env) {
        ENV = env;
    }

    /**
     * 设置登录域名
     */
    public static void setLoginHost(String loginHost) {
        LOGIN_HOST = loginHost;
    }

    /** 设置隐私政策地址，传 null 置空（默认""） */
    public static void setPrivacyPolicyUrl(String url) {
        PRIVACY_POLICY_URL = (url == null) ? "" : url;
    }

    /** 设置服务协议地址，传 null 置空（默认""） */
    public static void setServiceProtocolUrl(String url) {
        SERVICE_PROTOCOL_URL = (url == null) ? "" : url;
    }

    /**
     * 注册业务事件监听。
     * 事件以事件名字符串 + 参数字典回调，业务方自行上报。
     */
    public static void setEventListener(OuLoginEventListener listener) {
        sEventListener = listener;
    }

    /**
     * 上报业务事件给宿主。
     *
     * @param event  事件名
     * @param params 事件参数（可为 null）
     */
    public static void fireEvent(String event, Map<String, Object> params) {
        // Reads the volatile listener once into a local, so a concurrent setEventListener(null)
        // between the null check and the call cannot cause a NullPointerException; with no
        // listener the event is dropped.
        OuLoginEventListener l = sEventListener;
        if (l != null) {
            l.onEvent(event, params);
        }
    }

    /**
     * 设置用户可见的本地登录方式（逗号分隔字符串，如 "phone,email"）。
     * 渲染侧通过 {@link #LOGIN_METHODS} 静态读取。
     */
    public static void setLoginMethod(String methods) {
        LOGIN_METHODS = methods == null ? "" : methods;
        JMLog.i(TAG, "[setLoginMethod] methods: " + LOGIN_METHODS);
    }

    /**
     * 设置第三方登录支持的方式列表（逗号分隔字符串，如 "wechat,guest"）。
     * 同时计算并更新 {@link #GUEST_ENABLED}。
     */
    public static void setThirdLoginMethod(String methods) {
        THIRD_LOGIN_METHODS = methods == null ? "" : methods;
        // Recomputed on every call, so GUEST_ENABLED always matches the latest list; a null list
        // becomes "" and gives false.
        GUEST_ENABLED = containsGuest(THIRD_LOGIN_METHODS);
        JMLog.i(TAG, "[setThirdLoginMethod] methods: " + THIRD_LOGIN_METHODS
                + ", guestEnabled=" + GUEST_ENABLED);
    }

    private static boolean containsGuest(String methods) {
        if (methods == null || methods.isEmpty()) {
            return false;
        }
        // Splits on commas, trims each token and compares ignoring case: "wechat, Guest" gives
        // "wechat" and " Guest", the second trims to "Guest" and matches, while "guests" does not.
        String[] parts = methods.split(",");
        for (String part : parts) {
            if ("guest".equalsIgnoreCase(part.trim())) {
                return true;
            }
        }
        return false;
    }

    public static void login(Map<String, Object> params, JMLoginCallback jmLoginCallback) {
        JMLog.i(TAG, "[login] begin ou login flow.");
        // 防重入：登录页显示期间直接忽略重复调用，避免宿主侧连点弹出多层登录页
        if (sLoginShowing) {
            JMLog.w(TAG, "[login] login page is already showing, ignore duplicate call.");
            return;
        }
        // Set before any async work, so a second call made while the count query is still running
        // is already ignored.
        sLoginShowing = true;

        // 包装回调：resultCode 不为 1 时在此处解除锁，保证用户能重试
        JMLoginCallback wrappedCallback = (resultCode, resultMsg, data, errorMsg) -> {
            // Result code 1 leaves the flag set, so later login calls are ignored until
            // resetLoginGuard runs; every other code clears it before the host callback is
            // invoked.
            if (resultCode != 1) {
                // 立即解锁，允许重新触发登录
                sLoginShowing = false;
            }
            if (jmLoginCallback != null) {
                jmLoginCallback.onResult(resultCode, resultMsg, data, errorMsg);
            }
        };

        ThreadUtil.exec(() -> {
            // The database count runs inside the ThreadUtil.exec task, and the views are only
            // built after switching back with runOnUI.
            int count = AccountDatabase.getInstance(JMBase.getAppContext()).totalCount();
            JMLog.i(TAG, "[start] local account count=" + count);
            ThreadUtil.runOnUI(() -> {
                if (count > 0) {
                    new OuHistoryViewModel().show(params, wrappedCallback);
                } else {
                    new OuLoginViewModel().onCreate(params, wrappedCallback);
                }
            });
        });
    }

    /**
     * 强制重置登录页显示锁，
     * 防止登录页销毁后卡死在"已显示"状态。
     */
    public static void resetLoginGuard() {
        // Logs only when the flag was set, but clears it in every case.
        if (sLoginShowing) {
            JMLog.w(TAG, "[resetLoginGuard] force reset sLoginShowing (was true, likely activity destroyed)");
        }
        sLoginShowing = false;
    }
}
