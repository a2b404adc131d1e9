/*
 * Reads jm_module_config.json and turns its top-level objects into a map from module_name to the
 * entry's JSON, in the JSONObject's key order. Every failure path returns an empty map, never
 * null, and BaseModuleManager.appOnCreate treats an empty map as nothing to load.
 */
package com.calteren.cyrino.core.Base;

import android.content.Context;
import android.text.TextUtils;

import com.calteren.cyrino.core.utils.AppUtils;
import com.calteren.cyrino.core.utils.JMCoreLog;
import com.calteren.cyrino.core.utils.JsonUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * 加载本地jm_module_config.json的类
 */

public class ModuleConfig {

    private ModuleConfig() {
    }

    private static class InstanceImpl {
        private static final ModuleConfig mInstance = new ModuleConfig();
    }

    public static ModuleConfig getInstance() {
        return InstanceImpl.mInstance;
    }

    public LinkedHashMap<String, JSONObject> getModuleConfig(Context context) {
        if (context == null) {
            return new LinkedHashMap<>();
        }
        String json = AppUtils.readFileToString(context, JMConstant.JOY_MODULE_CONFIG);
        if (TextUtils.isEmpty(json)) {
            JMCoreLog.e(ModuleConfig.class, "load " +
                    "module config file failed, " +
                    "file is empty, " +
                    "please check ---> " + JMConstant.JOY_MODULE_CONFIG);
            return new LinkedHashMap<>();
        }

        JSONObject sdkJson = JsonUtils.parseObject(json);
        if (sdkJson.length() == 0) {
            JMCoreLog.e(ModuleConfig.class, "load " +
                    "module config file failed, " +
                    "file is empty, " +
                    "please check ---> " + JMConstant.JOY_MODULE_CONFIG);
            return new LinkedHashMap<>();
        }

        LinkedHashMap<String, JSONObject> moduleMap = new LinkedHashMap<>();
        Iterator<String> keys = sdkJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The map key is the inner module_name, not the outer key. Entries that are not
            // objects, or that lack a non-empty module_name, are dropped; for example,
            // {"a":{"module_name":"push"},"b":{"module_name":"push"}} yields one "push" entry
            // holding b's object at a's position.
            JSONObject moduleJson = sdkJson.optJSONObject(key);
            if(moduleJson !=null && moduleJson.has(JMConstant.MODULE_NAME)){
                String moduleName = moduleJson.optString(JMConstant.MODULE_NAME);
                if (!TextUtils.isEmpty(moduleName)) {
                    moduleMap.put(moduleName, moduleJson);
                }
            }
        }
        if(moduleMap.isEmpty()){
            JMCoreLog.e(ModuleConfig.class, "modulelist is empty, " +
                    "please check ---> " + JMConstant.JOY_MODULE_CONFIG);
        }
        return moduleMap;
    }

}
