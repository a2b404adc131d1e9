/*
 * Builds platform channels from a JSON config by reflection and binds each one to a PlatformRouter
 * under its sdk_type. init, lifecycle events and inner messages are forwarded to that router.
 * callFunction chooses which object runs a named function: PlatformExternal first, then the pay
 * template, then the account template. Channels are registered only in attachBaseContext, so it
 * must run before init, any dispatch or callFunction can reach a channel.
 */
package com.calteren.cyrino.module.platform;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.utils.ClassUtils;
import com.calteren.cyrino.core.utils.JsonUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PlatformModule implementation layer.
 *
 * Responsibilities:
 * 1. Instantiate all channel implementations via reflection based on configuration
 * 2. Dispatch lifecycle notifications to all channels
 */
public class PlatformImpl {

    public static PlatformImpl getInstance() {
        return InstanceImpl.mInstance;
    }

    private static class InstanceImpl {
        private static final PlatformImpl mInstance = new PlatformImpl();
    }

    private PlatformImpl() {}

    /**
     * Set by attachBaseContext and null before it runs; it is kept even when setup stops early.
     */
    private Context mContext;
    private final PlatformRouter mRouter = new PlatformRouter();

    public Context getContext() {
        return mContext;
    }

    // ============================================================
    // Initialization
    // ============================================================

    /**
     * Create channel instances from configuration, complete attachBaseContext, and register in Router.
     * Configuration format:
     * {
     *   "sdk_list": [
     *     { "plugin_class_name": "...", "sdk_type": "...", "extr": {} }
     *   ]
     * }
     */
    void attachBaseContext(Context context, String config) {
        mContext = context;

        // A config that parses to an object with no keys stops setup and leaves the router with no
        // channels.
        JSONObject configJson = JsonUtils.parseObject(config);
        if (configJson.length() == 0) {
            JMLog.e("platform module init failed, please check config file");
            return;
        }

        JSONArray sdkList = configJson.optJSONArray("sdk_list");
        // A missing or empty sdk_list also stops setup with no channels bound.
        if (sdkList == null || sdkList.length() <= 0) {
            JMLog.e("platform module init failed, sdk_list is empty");
            return;
        }

        JMLog.i("platform module init: " + config);
        for (int i = 0; i < sdkList.length(); i++) {
            JSONObject sdkConfig = sdkList.optJSONObject(i);
            // A non-object entry is skipped and the remaining entries are still processed.
            if (sdkConfig == null) continue;

            String className = sdkConfig.optString("plugin_class_name");
            String sdkType = sdkConfig.optString("sdk_type");

            // A blank, missing or unusable class name yields null, so only that entry is skipped.
            PlatformTemplate channel = createChannel(className);
            if (channel == null) continue;

            // The model is set before attachBaseContext so the channel already holds its sdk_type
            // during attach.
            channel.mPlatformModel = sdkType;
            try {
                JSONObject extr = sdkConfig.optJSONObject("extr");
                // A missing extr block is passed as the text "{}".
                channel.attachBaseContext(mContext, extr != null ? extr.toString() : "{}");
            } catch (Exception e) {
                JMLog.e("channel attachBaseContext failed: " + className + ", " + e);
                // A channel whose attach throws is never bound, so the router does not hold it.
                continue;
            }

            // Binding happens only after a successful attach.
            mRouter.bind(channel, sdkType);
            JMLog.i("channel loaded: " + className + ", type: " + sdkType);
        }
    }

    private PlatformTemplate createChannel(String className) {
        if (className == null || className.isEmpty()) {
            JMLog.e("plugin_class_name is empty, skip");
            return null;
        }
        try {
            // The class must have a public no-argument constructor; an instance that is not a
            // PlatformTemplate is logged and dropped.
            Class<?> clazz = Class.forName(className);
            Object instance = clazz.getConstructor().newInstance();
            if (instance instanceof PlatformTemplate) {
                return (PlatformTemplate) instance;
            }
            JMLog.e(className + " is not a PlatformTemplate, skip");
        } catch (Exception e) {
            JMLog.e("create channel failed: " + className + ", " + e);
        }
        return null;
    }

    /**
     * Call init on all registered channels.
     */
    void init() {
        mRouter.init();
    }

    // ============================================================
    // Reflection Dispatch
    // ============================================================

    /**
     * Dispatch function invocation via reflection.
     * Routes by functionName to the first supporting target.
     */
    Object callFunction(String functionName, Map<String, Object> paramMap) {
        // The first match wins; for example, "createOrder" resolves to
        // PlatformExternal.createOrder even when the pay template declares the same name.
        Object target = null;

        // 1. PlatformExternal exposes business-layer functions
        if (ClassUtils.hasDeclaredMethod(PlatformExternal.getInstance(), functionName)) {
            target = PlatformExternal.getInstance();
        }
        // 2. Pay template
        if (target == null) {
            PlatformTemplate payTemplate = mRouter.getPayTemplate();
            if (ClassUtils.hasDeclaredMethod(payTemplate, functionName)) {
                target = payTemplate;
            }
        }
        // 3. Account template as fallback
        if (target == null) {
            // The account template is taken without checking for the method, so only a missing
            // account template leaves target null.
            target = mRouter.getAccountTemplate();
        }
        if (target == null) {
            JMLog.e("no platform target for func: " + functionName);
            return null;
        }
        // Returns whatever ClassUtils.invoke returns for the chosen target.
        return ClassUtils.invoke(target, "platform", functionName, paramMap);
    }

    /**
     * Get pay template.
     */
    PlatformTemplate payTemplate() {
        // May be null when no pay channel is bound, so callers such as PlatformExternal check it
        // before use.
        return mRouter.getPayTemplate();
    }

    /**
     * Broadcast inner module notifications to all channels.
     */
    void dispatchInner(String module, String function, Map<String, Object> paramMap) {
        // Every channel the router lists receives the same module, function and parameter map.
        for (PlatformTemplate channel : mRouter.channels()) {
            channel.innerCommunication(module, function, paramMap);
        }
    }

    /**
     * Dispatch lifecycle notifications to all registered channels.
     */
    void dispatchOnStart() { mRouter.onStart(); }
    /**
     * Like the other lifecycle methods, this passes the call straight to the router with no work
     * of its own.
     */
    void dispatchOnResume() { mRouter.onResume(); }
    void dispatchOnPause() { mRouter.onPause(); }
    void dispatchOnStop() { mRouter.onStop(); }
    void dispatchOnRestart() { mRouter.onRestart(); }
    void dispatchOnNewIntent(Intent intent) { mRouter.onNewIntent(intent); }
    void dispatchOnActivityResult(int requestCode, int resultCode, Intent data) {
        mRouter.onActivityResult(requestCode, resultCode, data);
    }
    void dispatchOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mRouter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    void dispatchOnConfigurationChanged(Configuration newConfig) {
        mRouter.onConfigurationChanged(newConfig);
    }
    void dispatchOnDestroy() { mRouter.onDestroy(); }
}
