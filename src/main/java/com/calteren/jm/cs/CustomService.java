package com.calteren.jm.cs;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.web.JMWebManager;
import com.calteren.jm.base.web.JMWebOptions;

/**
 * 在线客服模块入口
 *
 * 用法：
 * <pre>
 * // 初始化时设置域名（默认为空）
 * CustomService.setHost(host);
 *
 * // 先设置配置（只需在游戏初始化时调用一次）
 * CustomerServiceConfig config = new CustomerServiceConfig();
 * config.gameCode = "game_001";
 * config.env = "thad-dev";
 * config.appName = BuildConfig.APP_NAME;
 * config.appVersion = BuildConfig.VERSION_NAME;
 * config.packageName = BuildConfig.APPLICATION_ID;
 * config.sdkVersion = sdkVersion;
 * CustomService.setConfig(config);
 *
 * // 之后每次打开客服
 * CustomService.open(openId, token, roleInfoJson);
 * </pre>
 */
public final class CustomService {

    private static final String TAG = "CustomService";

    /**
     * 域名（默认值为空，需在使用前通过 {@link #setHost(String)} 工具方法配置）
     */
    public static String HOST = "";

    /**
     * 客服页面路径
     */
    public static String CUSTOMER_URL = "/customer-service";

    /**
     * 注销页面路径
     */
    public static String LOG_OFF_URL = "/log-off";

    private static CustomerServiceConfig sConfig;

    /**
     * 注销成功回调，通知后即被清空
     */
    private static volatile LogoffCompletedListener sLogoffListener;

    private CustomService() {
    }

    /**
     * 设置客服域名
     *
     * @param host 域名，不需要协议前缀
     */
    public static void setHost(String host) {
        HOST = host == null ? "" : host;
    }

    /**
     * 获取完整的域名 URL
     */
    private static String domain() {
        return "https://" + HOST;
    }

    /**
     * 获取完整的客服页面 URL
     *
     * @return 例如 "https://&lt;host&gt;/customer-service"
     */
    public static String getCustomerUrl() {
        return domain() + CUSTOMER_URL;
    }

    /**
     * 获取完整的注销页面 URL
     *
     * @return 例如 "https://&lt;host&gt;/log-off"
     */
    public static String getLogOffUrl() {
        return domain() + LOG_OFF_URL;
    }

    /**
     * 设置客服模块配置（游戏信息、加密密钥等）
     *
     * @param config 客服配置
     */
    public static void setConfig(CustomerServiceConfig config) {
        sConfig = config;
        JMLog.i(TAG, "setConfig: host=" + HOST + ", gameCode=" + (config != null ? config.gameCode : "null"));
    }

    /**
     * 打开客服页面
     *
     * @param openId   开放ID
     * @param token    令牌
     * @param roleInfo 角色信息（JSON字符串，可为null）
     */
    public static void open(String openId, String token, String roleInfo) {
        openInternal(getCustomerUrl(), openId, token, roleInfo);
    }

    /**
     * 打开注销页面
     *
     * 用法：
     * <pre>
     * CustomService.logoff(openId, token, roleInfo);
     * CustomService.setLogoffCompletedListener(new CustomService.LogoffCompletedListener() {
     *     &#64;Override
     *     public void onLogoffCompleted() {
     *         // 处理注销完成回调，执行登出
     *         handleLogOut();
     *     }
     * });
     * </pre>
     *
     * @param openId   开放ID
     * @param token    令牌
     * @param roleInfo 角色信息（JSON字符串，可为null）
     */
    public static void logoff(String openId, String token, String roleInfo) {
        openInternal(getLogOffUrl(), openId, token, roleInfo);
    }

    /**
     * 设置注销成功的回调
     *
     * 当通过 {@link #logoff(String, String, String)} 打开注销页面，且用户在页面上完成注销操作
     * 并收到注销成功施令时，注册此回调接口会收到通知。
     *
     * @param listener 注销完成回调，传 null 可取消注册
     */
    public static void setLogoffCompletedListener(LogoffCompletedListener listener) {
        sLogoffListener = listener;
    }

    /**
     * 注销成功回调接口
     *
     * 当用户通过注销页面完成注销操作后，模块会回调此接口，以便游戏执行登出处理。
     *
     * @see #setLogoffCompletedListener(LogoffCompletedListener)
     */
    public interface LogoffCompletedListener {
        /**
         * 注销完成，用户已收到注销成功施令
         *
         * 模块收到 logoff_success=1（页面关闭时）或 logoff_success=2（立即）后将此事件传递给调用方，
         * 调用方负责执行登出、退出应用等后续处理。
         */
        void onLogoffCompleted();
    }

    /**
     * 内部统一打开入口
     *
     * @param url      目标页面完整 URL（客服页或注销页）
     * @param openId   开放ID
     * @param token    令牌
     * @param roleInfo 角色信息（JSON字符串，可为null）
     */
    private static void openInternal(String url, String openId, String token, String roleInfo) {
        if (sConfig == null) {
            JMLog.e(TAG, "openInternal: config not set, call setConfig first, skip");
            return;
        }

        sConfig.openId = openId == null ? "" : openId;
        sConfig.token = token == null ? "" : token;
        String safeRoleInfo = roleInfo == null ? "" : roleInfo;

        Activity activity = JMBase.getActivity();
        String customUrl = CustomerServiceUrlBuilder.build(activity, url, sConfig, safeRoleInfo);

        final boolean isLogoff = url != null
                && url.contains(LOG_OFF_URL);

        JMWebManager.getInstance().setListener(new JMWebManager.WebViewListener() {
            /** 标记本次注销页是否收到过成功施令（logoff_success=1 或 =2） */
            private boolean logoffHandled = false;

            @Override
            public void onClose(boolean isAutoClose) {
                JMLog.i(TAG, "customer service webview closed, isAutoClose=" + isAutoClose);
                // 注销页结束：
                // 1) 若收到过成功施令 → 此处统一执行登出通知
                // 2) 若未收到（用户手动关闭） → 仅清除回调
                if (isLogoff && logoffHandled) {
                    JMLog.i(TAG, "logoff success detected, close webview and notify logout");
                    LogoffCompletedListener l = sLogoffListener;
                    sLogoffListener = null;
                    if (l != null) {
                        l.onLogoffCompleted();
                    }
                } else if (isLogoff) {
                    sLogoffListener = null;
                }
            }

            @Override
            public boolean onOverrideUrlLoading(WebView view, String url) {
                if (isLogoff && url != null) {
                    if (url.contains("logoff_success=1")) {
                        logoffHandled = true;
                    } else if (url.contains("logoff_success=2")) {
                        logoffHandled = true;
                        JMLog.i(TAG, "logoff success detected, close webview and notify logout");
                        // 关闭注销页
                        JMWebManager.getInstance().setListener(null);
                        Context ctx = view != null ? view.getContext() : null;
                        if (ctx instanceof Activity) {
                            ((Activity) ctx).finish();
                        }
                        // 通知调用方执行登出
                        LogoffCompletedListener l = sLogoffListener;
                        sLogoffListener = null;
                        if (l != null) {
                            l.onLogoffCompleted();
                        }
                        return true; // 拦截，不让 WebView 加载此 URL
                    }
                }
                return false;
            }

            @Override
            public void onJsCallback(String funcName, String data) {
                JMLog.i(TAG, "onJsCallback funcName=" + funcName + " data=" + data);
            }
        });

        JMWebOptions options = new JMWebOptions(customUrl);
        // 使用配置中的 UA
        options.userAgent = sConfig.userAgent;
        JMWebManager.getInstance().load(options);
    }

}
