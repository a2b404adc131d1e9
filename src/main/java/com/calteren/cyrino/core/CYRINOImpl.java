/*
 * Process-wide singleton that holds the init state and the game's event listener, and hands work
 * to BaseModuleManager. init runs once and connects the module manager to moduleListener.
 * moduleListener passes every module event on to the current onJMListener. call is the only method
 * that checks init. The lifecycle methods reach the module manager whether or not init has run.
 */
package com.calteren.cyrino.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.calteren.cyrino.core.Base.BaseModuleManager;
import com.calteren.cyrino.core.callback.OnJMListener;
import com.calteren.cyrino.core.callback.OnModuleListener;

import java.util.HashMap;
import java.util.Map;

public class CYRINOImpl {
    /**
     * Set once by init and never reset.
     */
    private boolean is_init = false;
    private OnJMListener onJMListener;

    /**
     * Given to BaseModuleManager in place of the caller's listener. It reads onJMListener on each
     * event, so events are silently dropped when init was given a null listener.
     */
    private final OnModuleListener moduleListener = (moduleName, action, data) -> {
        OnJMListener listener = this.onJMListener;
        if (listener != null) {
            listener.callback(moduleName, action, data);
        }
    };

    private CYRINOImpl() {
    }

    /**
     * 初始化（只生效一次）
     *
     * @param moduleConfig   模块配置；无配置传空 Map
     * @param onJMListener   事件回调监听
     */
    public void init(Map<String, String> moduleConfig, OnJMListener onJMListener) {

        // A second init with a different config or listener returns here, and the first listener
        // stays in place.
        if (is_init) return;

        // The flag is set before BaseModuleManager.init runs, so if that init throws, later init
        // calls still return early and call treats the SDK as initialised.
        is_init = true;

        this.onJMListener = onJMListener;

        BaseModuleManager.getInstance().init(moduleConfig, moduleListener);
    }

    /**
     * 调用模块方法
     *
     * @param module 模块名
     * @param action 操作名
     * @param params 参数（可为 null）
     * @return 返回值（未初始化或模块名、操作名为空时为 null）
     */
    public Object call(String module, String action, Map<String, ?> params) {
        // Before init every call returns null, which the CYRINO typed wrappers turn into "", false
        // or 0.
        if (!isInit())
            return null;

        if (TextUtils.isEmpty(module))
            return null;

        if (TextUtils.isEmpty(action))
            return null;

        // The shallow copy shields the caller's map from changes the module manager makes and
        // turns null into an empty map. Nested maps are still shared with the caller.
        Map<String, Object> map = (params == null || params.isEmpty()) ? new HashMap<>() : new HashMap<>(params);
        return BaseModuleManager.getInstance().call(module, action, map);
    }

    /**
     * The holder class is initialised by the JVM on first access, so the instance is created
     * lazily and exactly once without locking.
     */
    public static CYRINOImpl getInstance() {
        return InstanceImpl.mInstance;
    }

    private static class InstanceImpl {
        private static final CYRINOImpl mInstance = new CYRINOImpl();
    }

    /**
     * No init check here or in the other lifecycle methods, so modules get appOnCreate and
     * activity events even before Unity calls CYRINOInit.
     */
    public void appOnCreate(Context base) {
        BaseModuleManager.getInstance().appOnCreate(base);
    }

    public void onCreated(Activity activity, Bundle savedInstanceState) {
        BaseModuleManager.getInstance().onCreate(activity, savedInstanceState);
    }

    public void onStart() {
        BaseModuleManager.getInstance().onStart();
    }

    public void onResume() {
        BaseModuleManager.getInstance().onResume();
    }

    public void onPause() {
        BaseModuleManager.getInstance().onPause();
    }

    public void onStop() {
        BaseModuleManager.getInstance().onStop();
    }

    public void onDestroy() {
        BaseModuleManager.getInstance().onDestroy();
    }

    public void onNewIntent(Intent intent) {
        BaseModuleManager.getInstance().onNewIntent(intent);
    }

    private boolean isInit() {
        return is_init;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BaseModuleManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseModuleManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onRestart() {
        BaseModuleManager.getInstance().onRestart();
    }

    public void attachBaseContext(Application application, Context base) {
        BaseModuleManager.getInstance().attachBaseContext(application, base);
    }
}
