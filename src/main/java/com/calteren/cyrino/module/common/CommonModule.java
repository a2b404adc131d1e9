/*
 * Connects the common module to the BaseCoreModule framework by forwarding every entry point to
 * the CommonImpl singleton, and holds no state of its own. appOnCreate must come before init,
 * because the config passed there creates and binds the adapters that init and all later events
 * reach. Lifecycle events and inner messages go to all adapters, while business calls reach one
 * adapter chosen by sdk_type.
 */
package com.calteren.cyrino.module.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.Base.BaseCoreModule;
import com.calteren.cyrino.core.callback.OnModuleListener;

import java.util.Map;

/**
 * CommonModule：公共能力桥接模块的 moduleManager 宿主。
 *
 * <p>继承 {@link BaseCoreModule}，把生命周期方法转发到 {@link CommonImpl} 单例，
 * 把精确调用转发到 {@link CommonImpl#callByType}。
 *
 * <p><b>关于 {@link #callFunction(String, Map)}</b>：本模块必须按 sdk_type 调用，
 * 不带 sdkType 的三参入口只打印警告并返回 null；精确调用请走
 * {@link #callByType(String, String, Map)}。
 *
 */
public class CommonModule extends BaseCoreModule {

    /**
     * Reported through getModuleVersion; it is kept separate from the router's channel version,
     * which happens to have the same value.
     */
    private static final String VERSION = "1.0.1";

    @Override
    public String getModuleName() {
        // The same "common" string is used as the sender in CommonTemplate.postInner and as the
        // fallback in getSdkType.
        return "common";
    }

    @Override
    public String getModuleVersion() {
        return VERSION;
    }

    /**
     * 插件主动创建 Application 前回调。
     * @param context 全局 SDK Context
     * @param config  该插件的配置（含 sdk_list）
     */
    @Override
    public void appOnCreate(Context context, String config) {
        // config is the whole module config; each sdk_list entry's extr part is what its adapter
        // receives.
        CommonImpl.getInstance().attachBaseContext(context, config);
    }

    @Override
    public void init(Map<String, String> params, OnModuleListener listener) {
        // The base init runs before any adapter's init.
        super.init(params, listener);
        CommonImpl.getInstance().init();
    }

    /**
     * 默认入口（不带 sdkType）：不支持，仅打印警告并返回 null。
     */
    @Override
    public Object callFunction(String func, Map<String, Object> param) {
        // Returns null without reaching any adapter, which callers cannot tell apart from an
        // adapter method that returned null.
        JMLog.w("common must be called by sdk_type, funcName: " + func);
        return null;
    }

    /**
     * 精确调用：按 sdkType 选目标适配器、按方法名反射调用其方法。
     */
    @Override
    public Object callByType(String sdkType, String func, Map<String, Object> param) {
        // Null when no adapter is bound under sdkType.
        return CommonImpl.getInstance().callByType(sdkType, func, param);
    }

    //================================ 模块间通信 ================================

    @Override
    public void innerCommunication(String sender, String fun, Map<String, Object> param) {
        // Reaches every bound adapter, not only one matching the sender.
        CommonImpl.getInstance().dispatchInner(sender, fun, param);
    }

    //================================ 生命周期分发 ================================

    @Override
    public void onStart() {
        // Lifecycle callbacks are not filtered by sdk_type; every bound adapter receives each one.
        CommonImpl.getInstance().dispatchOnStart();
    }

    @Override
    public void onResume() {
        CommonImpl.getInstance().dispatchOnResume();
    }

    @Override
    public void onPause() {
        CommonImpl.getInstance().dispatchOnPause();
    }

    @Override
    public void onStop() {
        CommonImpl.getInstance().dispatchOnStop();
    }

    @Override
    public void onRestart() {
        CommonImpl.getInstance().dispatchOnRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        CommonImpl.getInstance().dispatchOnNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CommonImpl.getInstance().dispatchOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Unlike the permission module, no request-code filter is applied here, so every adapter
        // sees every result.
        CommonImpl.getInstance().dispatchOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        CommonImpl.getInstance().dispatchOnConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Adapters remain bound in the router after destroy.
        CommonImpl.getInstance().dispatchOnDestroy();
    }
}
