package com.calteren.cyrino.module.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.calteren.cyrino.core.Base.BaseModuleManager;

import java.util.Map;

/**
 * CommonTemplate：公共能力适配器基类。
 *
 * <p>子类覆写生命周期方法处理相应事件，并通过 {@link #postInner} 发起模块间通信。
 *
 * <p>分发不在本类实现，由模块包内的
 * {@link com.calteren.cyrino.module.common.CommonRouter} 完成。
 *
 */
public abstract class CommonTemplate {

    /**
     * 本适配器在 config 中声明的 sdk_type，由 Impl 绑定时写入。
     */
    private String mSdkType;

    /**
     * Written by CommonImpl even when the router later refuses the binding.
     */
    void setSdkType(String sdkType) {
        this.mSdkType = sdkType;
    }

    /**
     * 获取本适配器声明的 sdk_type；未绑定时回退为模块名 "common"。
     */
    protected String getSdkType() {
        // mSdkType stays null until CommonImpl sets it after attachBaseContext, so calls made
        // there see "common".
        return mSdkType == null ? "common" : mSdkType;
    }

    /**
     * 以 common 模块身份经 moduleManager.sendInner 发送模块间通信。
     */
    protected void postInner(String target, String fun, Map<String, Object> message) {
        // The sender is always "common", whatever this adapter's sdk_type.
        BaseModuleManager.getInstance().sendInner("common", target, fun, message);
    }

    /**
     * 获取插件名称。
     */
    public abstract String getChannelName();

    /**
     * 获取插件版本。
     */
    public abstract String getChannelVersion();

    /**
     * 获取插件配置。
     * @param context   全局 SDK Context
     * @param config   该插件的配置（含 extr）
     */
    public abstract void attachBaseContext(Context context, String config);

    /**
     * 插件主动创建 Application 前回调。
     * @param context 全局 SDK Context
     */
    public void appOnCreate(Context context) {
    }

    /**
     * 插件主动初始化。
     */
    public void init() {
    }

    //================================ 生命周期事件 ================================

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onDestroy() {
    }

    /**
     * 接收模块间通信：由容器在分发时透传进来。
     */
    public void innerCommunication(String sender, String fun, Map<String, Object> message) {
    }

}
