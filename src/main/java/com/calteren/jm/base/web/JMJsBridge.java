/*
 * Exposes Java methods to page JavaScript. jsCall goes to JMWebManager's dispatcher; showToast and
 * closeWebView are posted to the UI thread through the Host; getDeviceInfo and getRoleInfo read
 * fields from the manager's extInfo JSON.
 */
package com.calteren.jm.base.web;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.calteren.jm.base.utils.JMLog;

import org.json.JSONObject;

/**
 * JS 桥接 <br/>
 * JS 调用通过 {@link JMWebManager#dispatchJsCall} 分发
 */
public class JMJsBridge {
    private static final String TAG = "JMJsBridge";

    /** 由持有者实现，提供 UI 线程执行及关闭页面能力 */
    public interface Host {
        void postOnUi(Runnable r);
        void closeWebView();
    }

    /**
     * With a null host, showToast and closeWebView do nothing; the other methods work without it.
     */
    private final Host mHost;

    public JMJsBridge(Host host) {
        JMLog.i(TAG, "JMJsBridge init");
        mHost = host;
    }

    @JavascriptInterface
    public void jsCall(String funcName, String data) {
        JMLog.i(TAG, "jsCall funcName:" + funcName + " data:" + data);
        JMWebManager.getInstance().dispatchJsCall(funcName, data);
    }

    @JavascriptInterface
    public void showToast(String msg) {
        if (mHost == null) return;
        mHost.postOnUi(() -> {
            Context ctx = JMWebManager.getInstance().getActiveContext();
            if (ctx != null) {
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @JavascriptInterface
    public void writeLog(String msg) {
        JMLog.i(TAG, "JS: " + msg);
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        return readExtField("getDeviceInfo");
    }

    @JavascriptInterface
    public String getRoleInfo() {
        return readExtField("getRoleInfo");
    }

    @JavascriptInterface
    public void closeWebView() {
        if (mHost != null) {
            mHost.postOnUi(() -> mHost.closeWebView());
        }
    }

    /**
     * extInfo must be a JSON object: for {"getDeviceInfo":"x"}, getDeviceInfo returns "x" and
     * getRoleInfo returns "" because its key is absent; text that does not parse is logged and
     * also gives "".
     */
    private String readExtField(String field) {
        try {
            String extInfo = JMWebManager.getInstance().getExtInfo();
            JSONObject root = new JSONObject(extInfo);
            String value = root.optString(field, "");
            JMLog.i(TAG, field + ":" + value);
            return value;
        } catch (Exception e) {
            JMLog.e(TAG, field + "() jsonError: " + e.getMessage());
            return "";
        }
    }
}
