/*
 * Loads the permission module's implementation from the same sdk_list config shape as the common
 * module, but keeps only one. The first entry that instantiates as a PermissionTemplate and
 * accepts its extr config fills mTemplate, and later entries are ignored. callFunction maps the
 * three known function names to template methods and invokes them by reflection; with no template
 * or an unknown name, it reports code 1 through PermissionCallback and returns null. Init,
 * destroy, inner messages and permission results reach the template only when one is bound, and
 * results only for the module's own request code.
 */
package com.calteren.cyrino.module.permission;

import android.content.Context;

import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.utils.ClassUtils;
import com.calteren.cyrino.core.utils.JsonUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * permission 模块 IMPL。
 */
public class PermissionImpl {

    private static final String TAG = "PermissionImpl";

    /**
     * Null until a valid entry is bound; every entry point below checks it before use.
     */
    private PermissionTemplate mTemplate;
    private Context mContext;

    private static class InstanceImpl {
        private static final PermissionImpl mInstance = new PermissionImpl();
    }

    private PermissionImpl() {
    }

    public static PermissionImpl getInstance() {
        return InstanceImpl.mInstance;
    }

    void attachBaseContext(Context context, String config) {
        mContext = context;
        JSONObject configJson = JsonUtils.parseObject(config);
        // An empty config leaves mTemplate null, so later calls report "permission module not
        // configured".
        if (configJson.length() == 0) {
            JMLog.e(TAG, "permission module init failed, please check config file");
            return;
        }
        JSONArray sdkList = configJson.optJSONArray("sdk_list");
        if (sdkList == null || sdkList.length() <= 0) {
            JMLog.e(TAG, "permission module init failed, sdk_list is empty");
            return;
        }

        JMLog.i(TAG, "permission module init: " + config);
        for (int i = 0; i < sdkList.length(); i++) {
            JSONObject channelConfig = sdkList.optJSONObject(i);
            if (channelConfig == null) {
                continue;
            }
            String pluginClassName = channelConfig.optString("plugin_class_name");
            // A null result skips this entry.
            PermissionTemplate channel = ClassUtils.getInstance(pluginClassName,
                    PermissionTemplate.class);
            if (channel == null) {
                continue;
            }

            try {
                JSONObject extr = channelConfig.optJSONObject("extr");
                // As in the common module, a missing extr becomes "{}".
                channel.attachBaseContext(context, extr != null ? extr.toString() : "{}");
            } catch (Exception e) {
                JMLog.e(TAG, "channel attachBaseContext failed: " + pluginClassName + ", " + e);
                continue;
            }

            // First valid entry wins. With entries A and B both valid, A is bound, and B has had
            // attachBaseContext run but receives nothing else.
            if (mTemplate == null) {
                mTemplate = channel;
                JMLog.i(TAG, "channel loaded: " + pluginClassName);
            } else {
                JMLog.w(TAG, "permission slot already bound, ignore: " + pluginClassName);
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    void init() {
        if (mTemplate != null) {
            mTemplate.init();
        }
    }

    void onDestroy() {
        if (mTemplate != null) {
            mTemplate.onDestroy();
        }
    }

    Object callFunction(String func, Map<String, Object> param) {
        if (mTemplate == null) {
            JMLog.e(TAG, "no permission target for func: " + func);
            // A missing template is reported twice, by a callback with code 1 and by the null
            // return.
            PermissionCallback.getInstance().permissionCallback(func,
                    1,
                    "permission module not configured", null);
            return null;
        }
        String method;
        // Fixed mapping from function names to template method names; any other name, including
        // null, falls to the unsupported branch because equals is called on the constant.
        if (JMPermissionFunc.CHECK.equals(func)) {
            method = "check";
        } else if (JMPermissionFunc.REQUEST.equals(func)) {
            method = "request";
        } else if (JMPermissionFunc.OPEN_SYSTEM_SETTINGS.equals(func)) {
            method = "openSystemSettings";
        } else {
            JMLog.e(TAG, "unsupported permission function: " + func);
            PermissionCallback.getInstance().permissionCallback(func,
                    1,
                    "unsupported permission function: " + func, null);
            return null;
        }
        // "permission" fills the argument where the common module passes the sdk_type.
        return ClassUtils.invoke(mTemplate, "permission", method, param);
    }

    /**
     * dispatch an inner communication to the bound template, if any.
     */
    void dispatchInner(String sender, String fun, Map<String, Object> message) {
        if (mTemplate != null) {
            mTemplate.innerCommunication(sender, fun, message);
        }
    }

    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results carrying any other request code are dropped here, before the template sees them.
        if (requestCode != JMPermissionFunc.REQUEST_CODE) {
            return;
        }
        if (mTemplate != null) {
            mTemplate.onPermissionResult(requestCode, permissions, grantResults);
        }
    }
}
