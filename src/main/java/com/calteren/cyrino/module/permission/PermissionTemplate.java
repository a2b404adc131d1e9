package com.calteren.cyrino.module.permission;

import android.content.Context;

import com.calteren.cyrino.core.Base.BaseModuleManager;

import java.util.Map;

/**
 * permission 模块业务接口基类；目标模块在此层 override 实现。
 */
public abstract class PermissionTemplate {

    /**
     * 以 permission 模块身份经 moduleManager.sendInner 发送模块间通信。
     */
    protected void postInner(String target, String fun, Map<String, Object> message) {
        // The sender is always "permission".
        BaseModuleManager.getInstance().sendInner("permission", target, fun, message);
    }

    /**
     * 获取插件名称。
     */
    public abstract String getPermissionName();

    public abstract String getPermissionVersion();

    public abstract void attachBaseContext(Context context, String config);

    public void appOnCreate(Context context) {
    }

    public void init() {
    }

    //================================ lifecycle events ================================

    public void onDestroy() {
    }

    /**
     * Request the given permissions.
     */
    public Object request(Map<String, Object> param) {
        // Null unless overridden; PermissionImpl.callFunction returns whatever the reflective call
        // returns.
        return null;
    }

    /**
     * Query the current authorization status of the given permission(s).
     */
    public Object check(Map<String, Object> param) {
        return null;
    }

    /**
     * Open the system app settings page.
     */
    public Object openSystemSettings(Map<String, Object> param) {
        return null;
    }

    /**
     * Receives messages from PermissionImpl.dispatchInner; the default ignores them.
     */
    public void innerCommunication(String sender, String fun, Map<String, Object> message) {
    }

    /**
     * Called with the system permission request result for this module's request code.
     */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
