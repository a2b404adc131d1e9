package com.calteren.cyrino.module.webviewpage;

/**
 * [webviewPage 模块 API]
 * [打开 webview 页面]
 */
public final class JMWebViewPageFunc {

    /*
    [
        方法名
     */
    public static final String OPEN_QUESTIONNAIRE = "openQuestionnaire";  // 打开问卷


    /**
     * Holds only name constants, so it is never instantiated.
     */
    private JMWebViewPageFunc() {
    }

    /**
     * 模块名
     */
    public static final String MODEL_WEBVIEW_PAGE = "WebViewPage";
}
