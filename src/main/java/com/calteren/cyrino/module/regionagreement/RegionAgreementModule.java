/*
 * Connects the region agreement feature to the core module system by handing each BaseCoreModule
 * callback to the RegionAgreementImpl singleton. appOnCreate must come before init, because that
 * is where the plugin is loaded and bound. init runs the base setup and then the plugin's init.
 * The module reports its name as regionAgreement.
 */
package com.calteren.cyrino.module.regionagreement;

import android.content.Context;

import com.calteren.cyrino.core.Base.BaseCoreModule;
import com.calteren.cyrino.core.callback.OnModuleListener;

import java.util.Map;

/**
 * A wrapper for Region Agreement module.
 */
public class RegionAgreementModule extends BaseCoreModule {
    @Override
    public void appOnCreate(Context context, String extr) {
        RegionAgreementImpl.getInstance().attachBaseContext(context, extr);
    }

    @Override
    public void init(Map<String, String> params, OnModuleListener listener) {
        super.init(params, listener);
        RegionAgreementImpl.getInstance().init();
    }

    @Override
    public Object callFunction(String funcName, Map<String, Object> params) {
        // Gives null when no plugin is bound; otherwise the function name goes through unfiltered.
        return RegionAgreementImpl.getInstance().callFunction(funcName, params);
    }

    @Override
    public void innerCommunication(String source, String funcName, Map<String, Object> params) {
        RegionAgreementImpl.getInstance().dispatchInner(source, funcName, params);
    }

    @Override
    public void onDestroy() {
        RegionAgreementImpl.getInstance().onDestroy();
    }

    @Override
    public String getModuleName() {
        return "regionAgreement";
    }

    @Override
    public String getModuleVersion() {
        return "1.1.0";
    }
}
