/*
 * Loads share channels from a JSON config, binds them into a ShareRouter, and routes business
 * calls and lifecycle events to them. attachBaseContext must run first: it builds each channel by
 * reflection, hands it its own extr settings and binds it by sdk_type. callFunction then maps a
 * function name to a channel method and invokes the bound channel. It reports a missing channel or
 * an unknown name through ShareCallback with code 1. The lifecycle dispatch methods only forward
 * to the router, which relays each event to the bound channel.
 */
package com.calteren.cyrino.module.share;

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
 * share 业务分发入口，单实例。
 *
 */
public class ShareImpl {

    /** 日志标签 */
    private static final String TAG = "ShareImpl";

    /**
     * Stored before the config is checked, so getContext returns the context even when loading
     * fails.
     */
    private Context mContext;

    /**
     * Created once in the constructor; every later channel lookup and lifecycle relay goes through
     * it.
     */
    private final ShareRouter mRouter;

    /* ========================= 单例 ========================= */

    private static class InstanceImpl {
        private static final ShareImpl mInstance = new ShareImpl();
    }

    private ShareImpl() {
        mRouter = new ShareRouter();
    }

    public static ShareImpl getInstance() {
        return InstanceImpl.mInstance;
    }

    /**
     * 解析配置并按 {@code sdk_type} 分槽实例化渠道。
     * <p>配置格式：
     * <pre>{@code
     * {
     *   "sdk_list": [
     *     {"sdk_type": "Share", "plugin_class_name": "com.xxx.ShareDefault", "extr": {}}
     *   ]
     * }
     * }</pre></p>
     */
    void attachBaseContext(Context context, String config) {
        mContext = context;
        JSONObject configObj = JsonUtils.parseObject(config);
        // An empty config leaves the router empty, so every later callFunction reports "share
        // module not configured".
        if (configObj.length() == 0) {
            JMLog.e(TAG, "share module init failed, please check config file");
            return;
        }
        JSONArray sdkList = configObj.optJSONArray("sdk_list");
        if (sdkList == null || sdkList.length() <= 0) {
            JMLog.e(TAG, "share module init, sdk_list is empty");
            return;
        }
        JMLog.i(TAG, "share module init: " + config);
        // A failing entry is skipped instead of stopping the loop, so an entry that names an
        // unknown class does not keep a later valid entry from binding.
        for (int i = 0; i < sdkList.length(); i++) {
            JSONObject sdk = sdkList.optJSONObject(i);
            if (sdk == null) {
                continue;
            }
            // optString yields "" for a missing key. A missing plugin_class_name is therefore
            // caught by createChannel, and a missing sdk_type reaches bind as "" and is logged as
            // unknown.
            String className = sdk.optString("plugin_class_name");
            String sdkType = sdk.optString("sdk_type");
            ShareTemplate channel = createChannel(className);
            if (channel == null) {
                continue;
            }
            try {
                JSONObject extr = sdk.optJSONObject("extr");
                // A missing or non-object extr is passed as "{}", so the channel always receives
                // JSON object text.
                channel.attachBaseContext(mContext, extr != null ? extr.toString() : "{}");
            } catch (Exception e) {
                JMLog.e(TAG, "channel attachBaseContext failed: " + className + ", " + e);
                // A channel whose attachBaseContext throws is never bound, so it receives no calls
                // or lifecycle events.
                continue;
            }
            mRouter.bind(channel, sdkType);
            JMLog.i(TAG, "channel loaded: " + className + ", type: " + sdkType);
        }
    }

    /**
     * 反射创建渠道实例
     */
    private ShareTemplate createChannel(String className) {
        if (className == null || className.isEmpty()) {
            JMLog.e(TAG, "plugin_class_name is empty, skip");
            return null;
        }
        try {
            // Needs a public no-argument constructor; a class that is missing, lacks one, or
            // throws in its constructor ends up in the catch and yields null.
            Object instance = Class.forName(className).getConstructor().newInstance();
            // A class that loads but does not extend ShareTemplate is also rejected with null.
            if (instance instanceof ShareTemplate) {
                return (ShareTemplate) instance;
            }
            JMLog.e(TAG, className + " is not a ShareTemplate, skip");
        } catch (Exception e) {
            JMLog.e(TAG, "create channel failed: " + className + ", " + e);
        }
        return null;
    }

    public Context getContext() {
        return mContext;
    }

    /* ========================= 初始化 ========================= */

    void init() {
        mRouter.init();
    }

    /* ========================= 业务入口 ========================= */

    /**
     * 业务函数入口，由对外 API 同步调用，通过 {@link ClassUtils#invoke} 调用已绑定渠道。
     *
     * @param funcName feature 名常量（{@link JMShareFunc#SHARE_TEXT} /
     *                 {@link JMShareFunc#SHARE_IMAGE} /
     *                 {@link JMShareFunc#SHARE_TEXT_TO_CHANNEL} /
     *                 {@link JMShareFunc#SHARE_IMAGE_TO_CHANNEL}），由
     *                 {@link ShareModule#callFunction(String, Map)} 透传
     * @param args     调用参数
     * @return 渠道调用结果；未配置渠道或不支持的方法返回 null
     */
    Object callFunction(String funcName, Map<String, Object> args) {
        // Only the single Share slot is consulted; with nothing bound, the caller gets null plus
        // an error callback.
        ShareTemplate channel = mRouter.getShareTemplate();
        if (channel == null) {
            JMLog.e(TAG, "no share adapter for func: " + funcName);
            ShareCallback.getInstance().shareCallback(funcName, 1,
                    "share module not configured", null);
            return null;
        }
        String method;
        // Each accepted name maps to the ShareTemplate method of the same name. For example,
        // "shareImage" selects shareImage, whose default implementation falls back to share(args).
        if (JMShareFunc.SHARE_TEXT.equals(funcName)) {
            method = "shareText";
        } else if (JMShareFunc.SHARE_IMAGE.equals(funcName)) {
            method = "shareImage";
        } else if (JMShareFunc.SHARE_TEXT_TO_CHANNEL.equals(funcName)) {
            method = "shareTextToChannel";
        } else if (JMShareFunc.SHARE_IMAGE_TO_CHANNEL.equals(funcName)) {
            method = "shareImageToChannel";
        } else {
            JMLog.e(TAG, "unsupported share function: " + funcName);
            ShareCallback.getInstance().shareCallback(funcName, 1,
                    "unsupported share function: " + funcName, null);
            return null;
        }
        // Passes the channel, the module name "share", the chosen method name and args to
        // ClassUtils.invoke, and returns its result unchanged; no success callback is sent from
        // here.
        return ClassUtils.invoke(channel, "share", method, args);
    }

    /* ========================= innerCommunication 分发 ========================= */

    /**
     * 逐个渠道分发内部通信，由各渠道自行判断 source 是否匹配。
     *
     * @param source 发送消息的模块名
     */
    void dispatchInner(String source, String event, Map<String, Object> args) {
        // Every bound channel gets the message, whatever the source, and each channel checks the
        // source itself.
        for (ShareTemplate channel : mRouter.channels()) {
            channel.innerCommunication(source, event, args);
        }
    }

    /* ========================= 生命周期透传 ========================= */

    void dispatchOnStart() {
        // Each dispatch method below forwards one event to the router, which relays it to the
        // bound channel; with no channel bound, these calls do nothing.
        mRouter.onStart();
    }

    void dispatchOnResume() {
        mRouter.onResume();
    }

    void dispatchOnPause() {
        mRouter.onPause();
    }

    void dispatchOnStop() {
        mRouter.onStop();
    }

    void dispatchOnRestart() {
        mRouter.onRestart();
    }

    void dispatchOnNewIntent(Intent intent) {
        mRouter.onNewIntent(intent);
    }

    void dispatchOnActivityResult(int requestCode, int resultCode, Intent data) {
        mRouter.onActivityResult(requestCode, resultCode, data);
    }

    void dispatchOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mRouter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    void dispatchOnConfigurationChanged(Configuration newConfig) {
        mRouter.onConfigurationChanged(newConfig);
    }

    void dispatchOnDestroy() {
        mRouter.onDestroy();
    }
}
