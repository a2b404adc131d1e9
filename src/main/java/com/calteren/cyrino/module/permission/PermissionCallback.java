/*
 * Reports permission results to the module manager under the name "permission", turning a null
 * message into an empty string and sending data as JSON text, or null when data is absent.
 */
package com.calteren.cyrino.module.permission;

import com.calteren.cyrino.core.Base.BaseModuleManager;

import org.json.JSONObject;

/**
 * permission 模块结果回调，统一经 moduleManager 回调。
 */
public class PermissionCallback {

    private PermissionCallback() {
    }

    private static class InstanceImpl {
        private static final PermissionCallback mInstance = new PermissionCallback();
    }

    public static PermissionCallback getInstance() {
        return InstanceImpl.mInstance;
    }

    public void permissionCallback(String func, int code, String message, JSONObject data) {
        BaseModuleManager.getInstance().moduleCallback(
                "permission", func, code,
                message == null ? "" : message,
                data == null ? null : data.toString());
    }
}
