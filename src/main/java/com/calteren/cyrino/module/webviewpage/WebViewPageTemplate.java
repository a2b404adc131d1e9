package com.calteren.cyrino.module.webviewpage;

import android.content.Context;

import com.calteren.cyrino.core.Base.BaseModuleManager;

import java.util.Map;

/**
 * [webviewPage 模块"页面渠道"模板]
 * [接入一个页面（如内嵌问卷）时，按此模板开发；单页面渠道走唯一槽]
 */
public abstract class WebViewPageTemplate {

    /** 架构调用，渠道请忽略。 */
    public abstract void attachBaseContext(Context context, String sdkConfig);

    /** 渠道自定义初始化（onCreate 阶段）。 */
    public void appOnCreate(Context context) {

    }

    /** 渠道自定义初始化（init 调用阶段）。 */
    public void init() {

    }

    /**
     * 打开页面（如问卷）。结果请通过 {@link #postInner(String, String, Map)} 回传。
     *
     * @param data 渠道自定义参数
     * @return 可选返回值
     */
    public Object openQuestionnaire(Map<String, Object> data) {
        // The default opens nothing and returns null. Channels override it to show their page.
        return null;
    }

    // ========== 跨模块通信 ==========

    /** 收到其它模块发来的 action。 */
    public void innerCommunication(String fromModule, String action, Map<String, Object> data) {
    }

    /** 向其它模块分发一个 action（自动带上本模块名作为 fromModule）。 */
    protected void postInner(String toModule, String action, Map<String, Object> data) {
        // "webviewPage" must equal WebViewPageModule.getModuleName so that receivers see the
        // correct sender.
        BaseModuleManager.getInstance().sendInner("webviewPage", toModule, action, data);
    }

    /** webviewPage 渠道自定义销毁回调。 */
    public void onDestroy() {
    }

    public abstract String getWebViewPageName();

    public abstract String getWebViewPageVersion();
}
