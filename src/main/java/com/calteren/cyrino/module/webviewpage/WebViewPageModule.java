/*
 * Adapts the framework's module lifecycle to the WebViewPageImpl singleton. appOnCreate configures
 * the channels, and init, callFunction, innerCommunication and onDestroy pass straight through to
 * it.
 */
package com.calteren.cyrino.module.webviewpage;

import android.content.Context;

import com.calteren.cyrino.core.Base.BaseCoreModule;
import com.calteren.cyrino.core.callback.OnModuleListener;

import java.util.Map;

public class WebViewPageModule extends BaseCoreModule {

    @Override
    public void appOnCreate(Context context, String sdkConfig) {
        WebViewPageImpl.getInstance().attachBaseContext(context, sdkConfig);
    }

    @Override
    public void init(Map<String, String> extr, OnModuleListener listener) {
        // The base class receives extr and listener first, and only then does the channel's
        // argument-free init run.
        super.init(extr, listener);
        WebViewPageImpl.getInstance().init();
    }

    @Override
    public Object callFunction(String funcName, Map<String, Object> data) {
        return WebViewPageImpl.getInstance().callFunction(funcName, data);
    }

    /** 跨模块通信分发到本模块 slot。 */
    @Override
    public void innerCommunication(String fromModule, String action, Map<String, Object> data) {
        WebViewPageImpl.getInstance().dispatchInner(fromModule, action, data);
    }

    @Override
    public void onDestroy() {
        WebViewPageImpl.getInstance().onDestroy();
    }

    @Override
    public String getModuleName() {
        // Same string that WebViewPageTemplate.postInner sends as fromModule and that
        // WebViewPageImpl passes to ClassUtils.invoke.
        return "webviewPage";
    }

    @Override
    public String getModuleVersion() {
        return "1.1.0";
    }

}
