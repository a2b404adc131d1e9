/*
 * Registers the platform module with the core framework and forwards each framework call to the
 * PlatformImpl singleton without logic of its own. This covers application start, init, function
 * calls, inner messages, activity lifecycle and results. NAME identifies this module, and
 * PlatformInternal and PlatformTemplate pass it as the sender to BaseModuleManager.sendInner.
 */
package com.calteren.cyrino.module.platform;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.calteren.cyrino.core.Base.BaseCoreModule;
import com.calteren.cyrino.core.callback.OnModuleListener;

import java.util.Map;

/**
 * 平台入口
 */
public class PlatformModule extends BaseCoreModule {
    /**
     * Module identifier, returned by getModuleName and used as the sender name on inner messages.
     */
    public final static String NAME = "platform";
    public final static String VERSION = "1.5.0";

    @Override
    public void appOnCreate(Context context, String config) {
        // Hands the context and the raw config string to PlatformImpl.attachBaseContext.
        PlatformImpl.getInstance().attachBaseContext(context,config);
    }

    @Override
    public void init(Map<String, String> cfg, OnModuleListener listener) {
        // super.init runs first, so whatever BaseCoreModule does with cfg and listener is done
        // before PlatformImpl.init, which receives neither.
        super.init(cfg, listener);
        PlatformImpl.getInstance().init();
    }

    @Override
    public Object callFunction(String funcName, Map<String, Object> params) {
        // The return value of PlatformImpl.callFunction is passed back to the caller unchanged.
        return PlatformImpl.getInstance().callFunction(funcName, params);
    }

    @Override
    public void innerCommunication(String innerModule, String func, Map<String, Object> params) {
        // Messages from other modules enter here and go on to PlatformImpl.dispatchInner.
        PlatformImpl.getInstance().dispatchInner(innerModule, func, params);
    }

    @Override
    public void onStart() {
        PlatformImpl.getInstance().dispatchOnStart();
    }

    @Override
    public void onResume() {
        PlatformImpl.getInstance().dispatchOnResume();
    }

    @Override
    public void onPause() {
        PlatformImpl.getInstance().dispatchOnPause();
    }

    @Override
    public void onStop() {
        PlatformImpl.getInstance().dispatchOnStop();
    }

    @Override
    public void onRestart() {
        PlatformImpl.getInstance().dispatchOnRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        PlatformImpl.getInstance().dispatchOnNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PlatformImpl.getInstance().dispatchOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PlatformImpl.getInstance().dispatchOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        PlatformImpl.getInstance().dispatchOnConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        PlatformImpl.getInstance().dispatchOnDestroy();
    }

    @Override
    public String getModuleName() {
        return NAME;
    }

    @Override
    public String getModuleVersion() {
        return VERSION;
    }
}
