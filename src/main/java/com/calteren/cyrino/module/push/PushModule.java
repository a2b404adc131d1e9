/*
 * Connects the push feature to the core module system by handing each BaseCoreModule callback to
 * the PushImpl singleton. appOnCreate has to come before init, because that is where the plugin is
 * chosen and bound. init runs the base class setup first and then the bound plugin's init. The
 * module reports its name as push.
 */
package com.calteren.cyrino.module.push;

import android.content.Context;

import com.calteren.cyrino.core.Base.BaseCoreModule;
import com.calteren.cyrino.core.callback.OnModuleListener;

import java.util.Map;

/**
 * A wrapper for Push module.
 */
public class PushModule extends BaseCoreModule {

    @Override
    public void appOnCreate(Context context, String extr) {
        PushImpl.getInstance().attachBaseContext(context, extr);
    }

    @Override
    public void init(Map<String, String> params, OnModuleListener listener) {
        super.init(params, listener);
        PushImpl.getInstance().init();
    }

    @Override
    public Object callFunction(String funcName, Map<String, Object> params) {
        return PushImpl.getInstance().callFunction(funcName, params);
    }

    @Override
    public void innerCommunication(String source, String funcName, Map<String, Object> params) {
        PushImpl.getInstance().dispatchInner(source, funcName, params);
    }

    @Override
    public void onDestroy() {
        PushImpl.getInstance().onDestroy();
    }

    @Override
    public String getModuleName() {
        return "push";
    }

    @Override
    public String getModuleVersion() {
        return "1.2.0";
    }
}
