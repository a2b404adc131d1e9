/*
 * Applies one fixed set of WebView settings, then wipes cached and stored browsing state.
 */
package com.calteren.jm.base.web;

import android.webkit.WebSettings;
import android.webkit.WebView;

/** WebView 默认配置 + 缓存清理 */
public final class JMWebConfig {

    private JMWebConfig() {}

    /** 应用默认设置并清理缓存、表单数据、历史与 SSL 偏好 */
    public static void apply(WebView webView, String userAgent) {
        if (webView == null) return;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // A null or empty agent keeps the WebView's default user agent.
        if (userAgent != null && !userAgent.isEmpty()) {
            settings.setUserAgentString(userAgent);
        }
        // true also deletes cached files on disk, not only in memory.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.clearSslPreferences();
    }
}
