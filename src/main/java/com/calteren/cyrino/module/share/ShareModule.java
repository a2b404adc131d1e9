/*
 * Plugs the share feature into the core module framework by forwarding each hook it receives to
 * the ShareImpl singleton. appOnCreate loads and binds channels from the config, and init then
 * initializes them. callFunction, innerCommunication and the activity lifecycle methods are
 * relayed unchanged. The module registers under the name "share", the same name that ShareCallback
 * and ShareTemplate.postInner use when they reach the module manager.
 */
package com.calteren.cyrino.module.share;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.calteren.cyrino.core.Base.BaseCoreModule;
import com.calteren.cyrino.core.callback.OnModuleListener;

import java.util.Map;

public class ShareModule extends BaseCoreModule {

    /**
     * 解析 sdk_list 并实例化渠道插件。
     */
    @Override
    public void appOnCreate(Context context, String config) {
        // Must run before init and callFunction; until a channel is bound, callFunction returns
        // null with a "share module not configured" callback.
        ShareImpl.getInstance().attachBaseContext(context, config);
    }

    /* ========================= 初始化 ========================= */

    @Override
    public void init(Map<String, String> configs, OnModuleListener initListener) {
        // The base init runs before the bound channel is initialized through the router's init.
        super.init(configs, initListener);
        ShareImpl.getInstance().init();
    }

    /* ========================= 业务调用 ========================= */

    /**
     * 业务函数入口，同步返回，由 {@link ShareImpl#callFunction(String, Map)} 处理。
     *
     * @return 渠道调用结果；未配置渠道或不支持的方法返回 null
     */
    @Override
    public Object callFunction(String func, Map<String, Object> args) {
        return ShareImpl.getInstance().callFunction(func, args);
    }

    // ========================= innerCommunication =========================

    /**
     * 渠道内部通信入口。
     * @param source 发送消息的模块名
     */
    @Override
    public void innerCommunication(String source, String action, Map<String, Object> args) {
        // The action parameter becomes the event argument of dispatchInner, and then the action
        // argument of each channel's innerCommunication.
        ShareImpl.getInstance().dispatchInner(source, action, args);
    }

    /* ========================= 生命周期透传 ========================= */

    @Override
    public void onStart() {
        // The lifecycle hooks from here down are passed one to one to ShareImpl, which relays them
        // to the router.
        ShareImpl.getInstance().dispatchOnStart();
    }

    @Override
    public void onResume() {
        ShareImpl.getInstance().dispatchOnResume();
    }

    @Override
    public void onPause() {
        ShareImpl.getInstance().dispatchOnPause();
    }

    @Override
    public void onStop() {
        ShareImpl.getInstance().dispatchOnStop();
    }

    @Override
    public void onRestart() {
        ShareImpl.getInstance().dispatchOnRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        ShareImpl.getInstance().dispatchOnNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ShareImpl.getInstance().dispatchOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ShareImpl.getInstance().dispatchOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ShareImpl.getInstance().dispatchOnConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        ShareImpl.getInstance().dispatchOnDestroy();
    }

    @Override
    public String getModuleName() {
        return "share";
    }

    @Override
    public String getModuleVersion() {
        return "1.2.1";
    }
}
