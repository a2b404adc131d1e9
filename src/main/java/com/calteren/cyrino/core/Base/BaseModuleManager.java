/*
 * Loads the module objects named in a JSON config and keeps them in one insertion-ordered cache.
 * It then fans application and activity lifecycle events, init, cross-module messages and by-name
 * calls out to them. appOnCreate has to run first, because it fills the cache that init, call,
 * sendInner and every dispatch method read, and an empty cache makes init report failure. init
 * stores the listener that moduleCallback later uses to deliver JSON results. Dispatch follows
 * cache order: the analytics module first when its class loads, then the others in config order.
 */
package com.calteren.cyrino.core.Base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calteren.cyrino.core.callback.OnModuleListener;
import com.calteren.cyrino.core.utils.ClassUtils;
import com.calteren.cyrino.core.utils.JMCoreLog;
import com.calteren.cyrino.core.utils.ReportUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模块管理者，管理App所有模块
 */
public class BaseModuleManager {

    /**
     * Keyed by module name, and its insertion order decides the order in which every lifecycle
     * method reaches the modules. A module is added only after its class loads, so names that fail
     * to load are absent and calls to them fall through to the common module.
     */
    private final LinkedHashMap<String, BaseCoreModule> mModuleCashe = new LinkedHashMap<>();

    /**
     * Set by init before it reports any result. Until then moduleCallback only logs a
     * warning.
     */
    private OnModuleListener baseModuleCallback;

    private BaseModuleManager() {
    }

    /**
     * The holder class is initialised on the first getInstance call, and class initialisation runs
     * only once, so every caller gets the same manager.
     */
    private static class InstanceImpl {
        private static final BaseModuleManager mInstance = new BaseModuleManager();
    }

    public static BaseModuleManager getInstance() {
        return InstanceImpl.mInstance;
    }


    private JSONObject jmConfig;
    private JSONObject jmModuleConfig;

    /**
     * 在application的oncreate方法调用
     *
     * @param context
     */
    public void appOnCreate(Context context) {
        JMCoreLog.i(BaseModuleManager.class,"appOnCreate: " );
        // JMBaseConfig is filled before any module's appOnCreate runs, so its getters already
        // return file values while modules are created.
        JMBaseConfig.getInstance().init(context);
        //获取配置文件，并且生成所有模块的实例
        LinkedHashMap<String, JSONObject> moduleMap = ModuleConfig.getInstance().getModuleConfig(context);
        // An empty or missing map means no module is loaded, not even analytics, and a later init
        // reports INIT_FAILED.
        if (moduleMap == null || moduleMap.isEmpty()) {
            JMCoreLog.e(BaseModuleManager.class,"load module file failed, file is empty" );
            return;
        }

        // Analytics is loaded by its fixed class name whether or not the config lists it, and it
        // is cached first so it receives each later event before the other modules. Its config
        // entry, or "" when the file has none, goes to appOnCreate, and the install trace is sent
        // only after the module exists.
        BaseCoreModule analyticsModule = ClassUtils.classLoading(JMConstant.analytics.CLASS_NAME);
        if(analyticsModule !=null){
            JSONObject moduleConfig = moduleMap.get(JMConstant.analytics.MODULE_NAME);
            analyticsModule.appOnCreate(context,moduleConfig==null?"":moduleConfig.toString());
            mModuleCashe.put(JMConstant.analytics.MODULE_NAME, analyticsModule);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("install_time", getFirstInstallTime(context));
            ReportUtils.trace("life_init_install", params);
        }


        for (JSONObject jsonObject: moduleMap.values()) {
            String moduleName = jsonObject.optString(JMConstant.MODULE_NAME);
            String classPath = jsonObject.optString(JMConstant.CLASS_NAME);
            JMCoreLog.i(BaseModuleManager.class,"module: " + moduleName);

            // The analytics entry is skipped even when the fixed class failed to load above, so a
            // class path configured under that name is never tried.
            if (JMConstant.analytics.MODULE_NAME.equals(moduleName)) {
                continue;
            }
            BaseCoreModule module = ClassUtils.classLoading(classPath);
            if (module != null) {
                // Other modules are cached before their appOnCreate, the reverse of the analytics
                // order. The whole entry JSON, including module_name and module_class_name, is
                // passed as the config string.
                mModuleCashe.put(moduleName, module);
                module.appOnCreate(context, jsonObject.toString());
                JMCoreLog.i(BaseModuleManager.class,"module: " + moduleName +"_v:"+module.getModuleVersion() + " load success");
            }else{
                JMCoreLog.w(BaseModuleManager.class,"module: " + moduleName + " load failed");

            }
        }

    }

    /**
     * Returns PackageInfo.firstInstallTime in milliseconds since the epoch. It returns 0 for a
     * null context or a failed package lookup, so 0 in the life_init_install trace means unknown.
     */
    private long getFirstInstallTime(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(),0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            JMCoreLog.e(BaseModuleManager.class,"getFirstInstallTime error: " + e.getMessage());
            return 0;
        }
    }


    /**
     * SDK初始化
     *
     * @param initListener
     */
    public void init(Map<String, String> extra,
                     OnModuleListener initListener) {


        // With an empty cache the listener is still stored so that it hears the failure:
        // moduleCallback sends platform/init with {"code":-999,"msg":"load module file failed,
        // file is empty","data":""}.
        if (mModuleCashe.isEmpty()) {
            JMCoreLog.e(BaseModuleManager.class,"load module file failed, file is empty");

            baseModuleCallback = initListener;
            BaseModuleManager.getInstance().moduleCallback(
                    JMConstant.platform.MODULE_NAME,
                    JMConstant.platform.FUNC_INIT,
                    JMCode.INIT_FAILED,
                    "load module file failed, file is empty",
                    null);
            return;
        }
        ReportUtils.trace("life_init_start");

        // The listener is stored before the modules init, so a module that calls moduleCallback
        // during its own init already reaches it; each module also keeps the same listener in
        // mBaseListener.
        baseModuleCallback = initListener;
        for (BaseCoreModule module : mModuleCashe.values()) {
            module.init(extra, initListener);
        }
    }

    public void attachBaseContext(Application application, Context base) {
        for (BaseCoreModule iModule : mModuleCashe.values()) {
            iModule.attachBaseContext(application, base);
        }
    }


    public void onCreate(Activity activity, Bundle savedInstanceState) {
        for (BaseCoreModule iModule : mModuleCashe.values()) {
            iModule.onCreate(activity, savedInstanceState);
        }
    }

    /**
     * 调用指定模块的指定方法
     *
     * @param moduleName
     * @param key
     * @param paramMap
     * @return
     */
    public Object call(String moduleName, String key, Map<String, Object> paramMap) {

        JMCoreLog.i(BaseModuleManager.class, "call moduleName: " + moduleName +
                " funcName: " + key + " params: " + paramMap.toString());

        // Lookup is by exact module name. An unknown name is handed to the common module with the
        // requested name as the type: for example, call("push","x",m) with no push module becomes
        // common.callByType("push","x",m). The result is null when neither module exists, or when
        // common keeps the base callByType.
        BaseCoreModule iModule = mModuleCashe.get(moduleName);
        if (iModule != null) {
            return iModule.callFunction(key, paramMap);
        } else {
            BaseCoreModule commonModule = mModuleCashe.get(JMConstant.common.MODULE_NAME);
            if(commonModule !=null){
                return commonModule.callByType(moduleName,key,paramMap);
            }else{
                JMCoreLog.w(BaseModuleManager.class,"call failed, module not found and common not loaded: " + moduleName);
                return null;

            }
        }
    }

    /**
     * 底层模块之间互相调用
     *
     * @param from      来源方
     * @param to        去向
     * @param key
     * @param paramMap
     */
    public void sendInner(String from, String to, String key, Map<String, Object> paramMap) {
        JMCoreLog.i(BaseModuleManager.class, "sendInner from: " + from + " to: " + to + " event: " + key);
        // Delivery is a direct synchronous call, and a missing target is only logged, so the
        // sender gets no signal.
        BaseCoreModule toModule = mModuleCashe.get(to);
        if(toModule ==null){
            JMCoreLog.w(BaseModuleManager.class, "sendInner target module not found: " + to);
        }else{
            toModule.innerCommunication(from, key, paramMap);
        }
    }

    /**
     * 将结果以JSON形式回调给全局监听
     *
     * @param wrapperName
     * @param funcName
     * @param code
     * @param msg
     * @param data
     */
    public void moduleCallback(String wrapperName, String funcName, int code, String msg, String data) {
        // Null msg and data become empty strings so the listener always sees all three keys. Any
        // exception, including one thrown inside the listener's onModule, is logged and swallowed.
        try {
            JSONObject json = new JSONObject();
            json.put(JMConstant.callback.CALLBACK_CODE_STR, code);
            json.put(JMConstant.callback.CALLBACK_MSG_STR, msg == null ? "" : msg);
            json.put(JMConstant.callback.CALLBACK_DATA_STR, data == null ? "" : data);
            if (baseModuleCallback != null) {
                JMCoreLog.d("platform callback success wrapperName:"
                        + wrapperName + "  funcName:" + funcName + " result:" + json.toString());
                baseModuleCallback.onModule(wrapperName, funcName, json.toString());
            } else {
                JMCoreLog.w("platform callback fail:must set global listener");
            }

        } catch (JSONException e) {
            JMCoreLog.w("platform callback fail:JSONException");
            JMCoreLog.w(e.getMessage());
        } catch (Exception e) {
            JMCoreLog.w("platform callback fail");
            JMCoreLog.w(e.getMessage());
        }
    }

    /**
     * Each lifecycle forwarder walks the cache in insertion order and calls the matching hook;
     * modules that don't override the hook do nothing.
     */
    public void onStart() {
        for (BaseCoreModule iModule : mModuleCashe.values()) {
            iModule.onStart();
        }
    }

    public void onResume() {
        for (BaseCoreModule iModule : mModuleCashe.values()) {
            iModule.onResume();
        }
    }

    public void onPause() {
        for (BaseCoreModule iModule : mModuleCashe.values()) {
            iModule.onPause();
        }
    }

    public void onNewIntent(Intent intent) {
        for (BaseCoreModule iModule : mModuleCashe.values()) {
            iModule.onNewIntent(intent);
        }
    }

    public void onStop() {
        for (BaseCoreModule iModule : mModuleCashe.values()) {
            iModule.onStop();
        }
    }

    public void onRestart() {
        for (BaseCoreModule iModule : mModuleCashe.values()) {
            iModule.onRestart();
        }
    }

    public void onRestart(int requestCode, int resultCode, Intent data) {
        for (BaseCoreModule iModule : mModuleCashe.values()) {
            iModule.onActivityResult(requestCode, resultCode, data);
        }
    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (BaseCoreModule iModule : mModuleCashe.values()) {
            iModule.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onDestroy() {
        for (BaseCoreModule iModule : mModuleCashe.values()) {
            iModule.onDestroy();
        }
    }
    /**
     * Every module receives every activity result, so each module has to filter by requestCode
     * itself.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseCoreModule iModule : mModuleCashe.values()) {
            iModule.onActivityResult(requestCode, resultCode, data);
        }
    }
}
