/*
 * Connects the permission module to the BaseCoreModule framework, forwarding config, calls, inner
 * messages, destroy and permission results to the PermissionImpl singleton. Other lifecycle events
 * are not overridden here and never reach the template. appOnCreate must run before init for init
 * to reach a bound template.
 */
package com.calteren.cyrino.module.permission;

import android.content.Context;

import com.calteren.cyrino.core.Base.BaseCoreModule;
import com.calteren.cyrino.core.callback.OnModuleListener;

import java.util.Map;

/**
 * permission 模块 Module，将调用与回调转发到 {@link PermissionImpl}。
 */
public class PermissionModule extends BaseCoreModule {

    @Override
    public String getModuleName() {
        return "permission";
    }

    @Override
    public String getModuleVersion() {
        return "1.1.0";
    }

    @Override
    public void appOnCreate(Context context, String config) {
        PermissionImpl.getInstance().attachBaseContext(context, config);
    }

    @Override
    public void init(Map<String, String> config, OnModuleListener listener) {
        super.init(config, listener);
        PermissionImpl.getInstance().init();
    }

    @Override
    public Object callFunction(String funName, Map<String, Object> param) {
        return PermissionImpl.getInstance().callFunction(funName, param);
    }

    @Override
    public void innerCommunication(String sender, String fun, Map<String, Object> message) {
        PermissionImpl.getInstance().dispatchInner(sender, fun, message);
    }

    @Override
    public void onDestroy() {
        PermissionImpl.getInstance().onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every result is passed on; PermissionImpl then drops those with another request code.
        PermissionImpl.getInstance().onPermissionResult(requestCode, permissions, grantResults);
    }
}
