/*
 * Holds the single page channel for this module and forwards lifecycle calls, function calls and
 * cross-module actions to it. attachBaseContext reads the sdk_list entries from the config,
 * creates each named class as a WebViewPageTemplate, attaches it, and binds the first channel
 * whose attach does not throw into mTemplate. init, onDestroy, callFunction and dispatchInner act
 * only on that bound channel. Each does nothing when no channel is bound, and callFunction then
 * returns null, so attachBaseContext has to run before them.
 */
package com.calteren.cyrino.module.webviewpage;

import android.content.Context;

import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.utils.ClassUtils;
import com.calteren.cyrino.core.utils.JsonUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * [webviewPage 模块实现]
 * [渠道侧通过 WebViewPageTemplate 接入：openQuestionnaire 等页面能力]
 */
public class WebViewPageImpl {
    private static final String TAG = "WebViewPageImpl";

    /**
     * Holder idiom: the instance is created once, when getInstance first touches this class, with
     * no explicit lock.
     */
    private static class InstanceImpl {
        private final static WebViewPageImpl mInstance = new WebViewPageImpl();
    }

    public static WebViewPageImpl getInstance() {
        return InstanceImpl.mInstance;
    }

    /**
     * Set by attachBaseContext and null before it.
     */
    private Context mContext;
    /**
     * 渠道侧实现（按渠道"唯一槽"绑定：同一时刻只允许接入一个页面渠道，多了告警忽略）。
     */
    private WebViewPageTemplate mTemplate;

    private WebViewPageImpl() {
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * 初始化
     *
     * @param context
     * @param sdkConfig
     */
    void attachBaseContext(Context context, String sdkConfig) {
        mContext = context;
        JSONObject config = JsonUtils.parseObject(sdkConfig);
        if (config.length() > 0) {
            JSONArray sdkList = config.optJSONArray("sdk_list");
            if (sdkList != null && sdkList.length() > 0) {
                JMLog.i(TAG, "webviewpage module init: " + sdkConfig);
                for (int i = 0; i < sdkList.length(); i++) {
                    JSONObject obj = sdkList.optJSONObject(i);
                    if (obj != null) {
                        String className = obj.optString("plugin_class_name");
                        // An entry whose class cannot be produced as a WebViewPageTemplate comes
                        // back null and is skipped, with no log line in this method.
                        WebViewPageTemplate channel = ClassUtils.getInstance(className, WebViewPageTemplate.class);
                        if (channel != null) {
                            try {
                                JSONObject extr = obj.optJSONObject("extr");
                                // Each channel gets only its own extr object as a string, or "{}"
                                // when absent, not the whole module config. Attach happens before
                                // the slot check, so a second channel is still attached and only
                                // then dropped.
                                channel.attachBaseContext(context, extr != null ? extr.toString() : "{}");
                            } catch (Exception e) {
                                JMLog.e(TAG, "channel attachBaseContext failed: " + className + ", " + e);
                                // A channel whose attach throws never takes the slot. With entries
                                // A (throws) and B, B is the one bound.
                                continue;
                            }
                            if (mTemplate == null) {
                                mTemplate = channel;
                                JMLog.i(TAG, "channel loaded: " + className);
                            } else {
                                JMLog.w(TAG, "webviewpage slot already bound, ignore: " + className);
                            }
                        }
                    }
                }
            } else {
                JMLog.e(TAG, "webviewpage module init failed, sdk_list is empty");
            }
        } else {
            JMLog.e(TAG, "webviewpage module init failed, please check config file");
        }
    }

    void init() {
        if (mTemplate != null) mTemplate.init();
    }

    void onDestroy() {
        if (mTemplate != null) mTemplate.onDestroy();
    }

    /**
     * 调用插件所提供的接口
     */
    Object callFunction(String funcName, Map<String, Object> data) {
        if (mTemplate == null) {
            JMLog.e(TAG, "no webviewpage target for func: " + funcName);
            return null;
        }
        if (JMWebViewPageFunc.OPEN_QUESTIONNAIRE.equals(funcName)) {
            // Only openQuestionnaire is forwarded, through ClassUtils.invoke with the module name
            // and the method name rather than a direct call on mTemplate.
            return ClassUtils.invoke(mTemplate, "webviewPage", JMWebViewPageFunc.OPEN_QUESTIONNAIRE, data);
        }
        JMLog.e(TAG, "unsupported webviewpage function: " + funcName);
        return null;
    }

    // ========== 跨模块通信（webviewPage:xxx） ==========

    /**
     * 分发到本模块 slot。
     */
    void dispatchInner(String fromModule, String action, Map<String, Object> data) {
        // Actions pass through unchanged and are dropped silently when no channel is bound.
        if (mTemplate != null) mTemplate.innerCommunication(fromModule, action, data);
    }
}
