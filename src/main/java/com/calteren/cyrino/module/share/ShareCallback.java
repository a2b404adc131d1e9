/*
 * Sends share results to the module manager under the module name "share", through one lazily
 * created instance.
 */
package com.calteren.cyrino.module.share;

import com.calteren.cyrino.core.Base.BaseModuleManager;

import org.json.JSONObject;

/**
 * share 模块回调
 *
 */
public class ShareCallback {
    
    private ShareCallback() {
    }
    
    public static ShareCallback getInstance() {
        return InstanceImpl.mInstance;
    }
    
    public void shareCallback(String funcName, int code, String errorMsg, JSONObject result) {
        // A null error message is sent as an empty string, a null result stays null, and any other
        // result is sent as its JSON text.
        BaseModuleManager.getInstance().moduleCallback("share", funcName,
                code, errorMsg == null ? "" : errorMsg,
                result == null ? null : result.toString());
    }
    
    private static class InstanceImpl {
        private static final ShareCallback mInstance = new ShareCallback();
    }
}
