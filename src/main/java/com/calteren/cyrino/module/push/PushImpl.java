/*
 * Loads push plugins named in a JSON config and forwards lifecycle calls, function calls and inner
 * messages to the first one that loads. attachBaseContext has to run first: it reads the sdk_list
 * array, creates each plugin_class_name as a PushTemplate, gives it its extr object as JSON text,
 * and binds the first one that attaches without throwing. init, onDestroy, callFunction and
 * dispatchInner then reach that single template, and do nothing or return null when none was
 * bound. The holder class builds the singleton on the first getInstance call.
 */
package com.calteren.cyrino.module.push;

import android.content.Context;

import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.utils.ClassUtils;
import com.calteren.cyrino.core.utils.JsonUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A framework facade for Push module.
 */
public class PushImpl {

    private static final String TAG = "PushImpl";

    /**
     * Set only inside attachBaseContext, to the first plugin that attaches; later candidates are
     * logged and dropped, and it stays null if none load.
     */
    private PushTemplate mTemplate;
    private Context mContext;

    private static class InstanceImpl {
        private static final PushImpl mInstance = new PushImpl();
    }

    private PushImpl() {
    }

    public static PushImpl getInstance() {
        return InstanceImpl.mInstance;
    }

    void attachBaseContext(Context context, String extra) {
        // The context is stored before any check, so getContext returns it even when the config is
        // empty.
        mContext = context;

        JSONObject data = JsonUtils.parseObject(extra);
        // A config object with no keys ends setup before any plugin is looked at.
        if (data.length() == 0) {
            JMLog.e(TAG, "push module init failed, please check config file");
            return;
        }

        JSONArray pushs = data.optJSONArray("sdk_list");
        if (pushs == null || pushs.length() <= 0) {
            JMLog.e(TAG, "push module init failed, sdk_list is empty");
            return;
        }

        JMLog.i(TAG, "push module init: " + extra);

        // With sdk_list [A, B], where getInstance returns null for A and B attaches, B is bound;
        // if both attach, A is bound and B is only logged.
        for (int i = 0; i < pushs.length(); i++) {
            JSONObject push = pushs.optJSONObject(i);
            if (push == null) {
                continue;
            }

            String className = push.optString("plugin_class_name");
            PushTemplate instance = ClassUtils.getInstance(className, PushTemplate.class);
            if (instance == null) {
                continue;
            }

            try {
                JSONObject extra2 = push.optJSONObject("extr");
                // A missing extr object is sent as "{}", so the plugin always receives JSON object
                // text.
                instance.attachBaseContext(context, extra2 != null ? extra2.toString() : "{}");
            } catch (Exception e) {
                JMLog.e(TAG, "channel attachBaseContext failed: " + className + ", " + e);
                // A plugin that throws is skipped before binding, so a later entry can still take
                // the slot.
                continue;
            }

            if (mTemplate == null) {
                mTemplate = instance;
                JMLog.i(TAG, "channel loaded: " + className);
            } else {
                JMLog.w(TAG, "push slot already bound, ignore: " + className);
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

    Object callFunction(String funcName, Map<String, Object> params) {
        if (mTemplate == null) {
            JMLog.e(TAG, "no push target for func: " + funcName);
            return null;
        }

        String target;
        // Only the two JMPushFunc names get through; any other name is logged and gives null
        // without reaching the plugin.
        if (JMPushFunc.ON_LOGIN_SUCCESS.equals(funcName)) {
            target = JMPushFunc.ON_LOGIN_SUCCESS;
        } else if (JMPushFunc.ON_LOGOUT.equals(funcName)) {
            target = JMPushFunc.ON_LOGOUT;
        } else {
            JMLog.e(TAG, "unsupported push function: " + funcName);
            return null;
        }

        // The template, the label "push", the checked name and the params go to ClassUtils.invoke,
        // and its result is returned unchanged.
        return ClassUtils.invoke(mTemplate, "push", target, params);
    }

    void dispatchInner(String source, String funcName, Map<String, Object> params) {
        if (mTemplate != null) {
            mTemplate.innerCommunication(source, funcName, params);
        }
    }
}
