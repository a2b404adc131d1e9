/*
 * Singleton that opens the WebView Activity and routes events between pages and the app. load
 * builds JMWebOptions, and start turns them into Intent extras for JMWebViewActivity. Calls from
 * page JavaScript reach dispatchJsCall, which tries the handler registered for the function name
 * and then the single listener, always on the UI thread. The listener also decides URL overrides
 * and is told about closing, after which it is cleared and must be set again before it receives
 * further events.
 */
package com.calteren.jm.base.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WebView 管理器（单例）<br/>
 * 1. 创建页面请使用 {@link #load(String, String)}，内部通过 Intent 启动 {@link JMWebViewActivity} <br/>
 * 2. JS 回调通过 {@link #setListener(WebViewListener)} 注入，见 {@link WebViewListener#onJsCallback(String, String)} <br/>
 * 3. URL 拦截通过 {@link #onOverrideUrlLoading(WebView, String)} 统一路由
 */
public final class JMWebManager {
    private static final String TAG = "JMWebManager";

    /**
     * One handler per function name; a concurrent map because registration and the JS bridge
     * thread can touch it at the same time.
     */
    private final Map<String, JMJsHandler> mHandlers = new ConcurrentHashMap<>();

    /** 全局回调监听器，业务层注入（volatile 保证可见性） */
    private volatile WebViewListener mListener;

    /** 扩展信息（启动 WebView 时通过 JMJsBridge 回传给H5） */
    private String mExtInfo = "";

    public static JMWebManager getInstance() {
        // The holder class loads on the first getInstance call, so class initialization creates
        // the instance lazily and exactly once.
        return Inner.INSTANCE;
    }

    private JMWebManager() {
    }

    public void setListener(WebViewListener listener) {
        mListener = listener;
    }

    public String getExtInfo() {
        // Never returns null, so a null passed to setExtInfo reads back as "".
        return mExtInfo == null ? "" : mExtInfo;
    }

    public void setExtInfo(String extInfo) {
        this.mExtInfo = extInfo;
    }

    // ===== Handler 注册 =====

    /** 注册 JS handler，按 funcName 区分，同名 handler 会被覆盖 */
    public void registerJsHandler(String funcName, JMJsHandler handler) {
        if (funcName == null || handler == null) {
            return;
        }
        // Replaces any handler already registered under that name.
        mHandlers.put(funcName, handler);
    }

    public void unregisterJsHandler(String funcName) {
        if (funcName == null) {
            return;
        }
        mHandlers.remove(funcName);
    }

    /** JS 回调分发：handler → listener → 日志，统一切主线程 */
    void dispatchJsCall(String funcName, String data) {
        // The handler is looked up on the calling thread before the switch to the UI thread, so a
        // handler unregistered in between still gets this call.
        JMJsHandler handler = funcName != null ? mHandlers.get(funcName) : null;
        ThreadUtil.runOnUI(() -> {
            if (handler != null) {
                try {
                    // false: the handler did not take the call, so it goes on to the listener
                    if (handler.onJsCall(funcName, data)) {
                        return;
                    }
                } catch (Exception e) {
                    JMLog.e(TAG, "dispatchJsCall handler error: " + e.getMessage());
                    // A throwing handler ends dispatch: the error is logged and the listener is
                    // not tried.
                    return;
                }
            }
            // With no handler, or one that returns false, the listener receives the call whatever
            // its function name.
            if (mListener != null) {
                mListener.onJsCallback(funcName, data);
            } else {
                JMLog.w(TAG, "dispatchJsCall no handler for funcName: " + funcName);
            }
        });
    }

    /** 获取当前活跃 Context（JMJsBridge showToast 使用） */
    Context getActiveContext() {
        Activity act = JMBase.getActivity();
        if (act != null && !act.isFinishing() && !act.isDestroyed()) {
            // Prefers the current Activity while it is usable; otherwise it falls back to the
            // application context, which is not an Activity.
            return act;
        }
        return JMBase.getAppContext();
    }

    public void load(String url) {
        load(new JMWebOptions(url));
    }

    public void load(String url, String title) {
        load(new JMWebOptions(url, title));
    }

    public void loadLandscape(String url, String title) {
        load(new JMWebOptions(url, title).orientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
    }

    public void loadPortrait(String url, String title) {
        load(new JMWebOptions(url, title).orientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
    }

    /**
     * 打开一个 WebView 页面
     */
    public void load(JMWebOptions opt) {
        if (opt == null || opt.url == null || opt.url.isEmpty()) {
            JMLog.e(TAG, "load: url is empty, skip");
            return;
        }
        // 未指定时使用管理器的 extInfo
        if (opt.extInfo == null) {
            // The fallback is written into the caller's options object, so that object keeps this
            // extInfo if it is reused.
            opt.extInfo = getExtInfo();
        }
        start(opt);
    }

    private void start(JMWebOptions opt) {
        Context ctx = getActiveContext();
        if (ctx == null) {
            JMLog.e(TAG, "start: context is null, skip");
            return;
        }
        Intent intent = new Intent(ctx, JMWebViewActivity.class);
        intent.putExtra("url", opt.url);
        // A null title, user agent or extInfo is sent as an empty string; orientation is sent as
        // is, -1 when unset.
        intent.putExtra("title", opt.title == null ? "" : opt.title);
        intent.putExtra("orientation", opt.orientation);
        intent.putExtra("userAgent", opt.userAgent == null ? "" : opt.userAgent);
        intent.putExtra("extInfo", opt.extInfo != null ? opt.extInfo : "");
        if (!(ctx instanceof Activity)) {
            // Starting an Activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
            // otherwise startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        JMLog.i(TAG,"load url:" + (opt.url));
        ctx.startActivity(intent);
    }

    /** WebView 关闭时回调，清理listener引用并通知业务 */
    void onWebViewClose(final boolean isAutoClose) {
        // The listener is copied to a local so the posted onClose still reaches it after the field
        // is set to null below.
        WebViewListener l = mListener;
        if (l != null) {
            ThreadUtil.runOnUI(() -> l.onClose(isAutoClose));
            mListener = null;
        }
    }

    /** WebView URL 拦截代理 */
    boolean onOverrideUrlLoading(WebView webView, String url) {
        WebViewListener l = mListener;
        if (l == null) {
            // Without a listener, false lets the WebView load the URL itself.
            return false;
        }
        return l.onOverrideUrlLoading(webView, url);
    }

    public interface WebViewListener {
        void onClose(boolean isAutoClose);
        void onJsCallback(String funcName, String data);
        boolean onOverrideUrlLoading(WebView webView, String url);
    }

    private static class Inner {
        private static final JMWebManager INSTANCE = new JMWebManager();
    }
}
