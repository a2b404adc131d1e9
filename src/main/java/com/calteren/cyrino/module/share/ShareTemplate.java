/*
 * Defines the contract that a share channel extends: attachBaseContext and the name and version
 * methods are required. Every other hook has a default that does nothing or returns null.
 * ShareImpl.callFunction invokes the business methods by name, and ShareRouter relays the
 * lifecycle hooks.
 */
package com.calteren.cyrino.module.share;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.calteren.cyrino.core.Base.BaseModuleManager;

import java.util.Map;

/**
 * share模块的渠道协议。所有share的渠道实现必须实现本协议。
 *
 */
public abstract class ShareTemplate {

    /* ========================= 基础信息 ========================= */

    /** 唯一标识 */
    public abstract String getShareName();

    public abstract String getShareVersion();

    /**
     * Receives the entry's extr object as JSON text, or "{}" when it is absent; if this throws,
     * ShareImpl skips the channel and never binds it.
     */
    public abstract void attachBaseContext(Context context, String config);

    /** Application.onCreate，可选 */
    public void appOnCreate(Context context) {
    }

    /** 业务初始化 */
    public void init() {
    }

    /* ========================= Share 业务接口 ========================= */

    public Object share(Map<String,Object> args) {
        return null;
    }

    /**
     * shareText and shareImage both fall back to share(args), so a channel that overrides only
     * share handles both; the two ToChannel methods have no such fallback and return null unless
     * overridden.
     */
    public Object shareText(Map<String,Object> args) {
        return share(args);
    }

    public Object shareImage(Map<String,Object> args) {
        return share(args);
    }

    public Object shareTextToChannel(Map<String,Object> args) {
        return null;
    }

    public Object shareImageToChannel(Map<String,Object> args) {
        return null;
    }

    /* ========================= Activity 生命周期透传 ========================= */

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

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /* ========================= 渠道间通信 ========================= */

    /**
     * 模块间通信回调。其他模块通过 {@link BaseModuleManager#sendInner} 定向投递时触发。
     *
     */
    public void innerCommunication(String source, String action, Map<String, Object> args) {
    }

    /**
     * 发送内部通信，定向模块类型
     */
    protected void postInner(String target, String action, Map<String, Object> args) {
        // Sends with "share" as the source module, and names the target module explicitly.
        BaseModuleManager.getInstance().sendInner("share", target, action, args);
    }

    /* ========================= 销毁 ========================= */

    public void onDestroy() {
    }
}
