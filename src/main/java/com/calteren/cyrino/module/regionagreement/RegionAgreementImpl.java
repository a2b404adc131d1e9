/*
 * Loads region agreement plugins named in a JSON config and routes lifecycle calls, function calls
 * and inner messages to the first one that loads. attachBaseContext has to run before the rest: it
 * walks sdk_list, creates each plugin_class_name as a RegionAgreementTemplate, passes it its extr
 * object, and binds the first that attaches without an exception. The other methods go to that one
 * template, and do nothing or return null if none was bound.
 */
package com.calteren.cyrino.module.regionagreement;

import android.content.Context;

import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.utils.ClassUtils;
import com.calteren.cyrino.core.utils.JsonUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A framework facade for Region Agreement module.
 */
public class RegionAgreementImpl {

    private static final String TAG = "RegionAgreementImpl";

    /**
     * Assigned only in attachBaseContext, to the first plugin whose attach succeeds; later entries
     * never replace it.
     */
    private RegionAgreementTemplate mTemplate;
    private Context mContext;

    private static class InstanceImpl {
        private static final RegionAgreementImpl mInstance = new RegionAgreementImpl();
    }

    private RegionAgreementImpl() {
    }

    public static RegionAgreementImpl getInstance() {
        return RegionAgreementImpl.InstanceImpl.mInstance;
    }

    void attachBaseContext(Context context, String extra) {
        mContext = context;

        JSONObject data = JsonUtils.parseObject(extra);
        // A config with no keys ends setup with no plugin bound, though the context is already
        // stored.
        if (data.length() == 0) {
            JMLog.e(TAG, "region agreement module init failed, please check config file");
            return;
        }

        JSONArray agreements = data.optJSONArray("sdk_list");
        if (agreements == null || agreements.length() <= 0) {
            JMLog.e(TAG, "region agreement module init failed, sdk_list is empty");
            return;
        }

        JMLog.i(TAG, "region agreement module init: " + extra);

        // Entries that are not objects, or for which getInstance gives null, are skipped; for [A,
        // B] with both attaching, A is bound and B is only logged.
        for (int i = 0; i < agreements.length(); i++) {
            JSONObject agreement = agreements.optJSONObject(i);
            if (agreement == null) {
                continue;
            }

            String className = agreement.optString("plugin_class_name");
            RegionAgreementTemplate instance = ClassUtils.getInstance(className, RegionAgreementTemplate.class);
            if (instance == null) {
                continue;
            }

            try {
                JSONObject extra2 = agreement.optJSONObject("extr");
                // A missing extr is sent as "{}"; an exception skips this entry so the next one
                // can still bind.
                instance.attachBaseContext(context, extra2 != null ? extra2.toString() : "{}");
            } catch (Exception e) {
                JMLog.e(TAG, "channel attachBaseContext failed: " + className + ", " + e);
                continue;
            }

            if (mTemplate == null) {
                mTemplate = instance;
                JMLog.i(TAG, "channel loaded: " + className);
            } else {
                JMLog.w(TAG, "agreement slot already bound, ignore: " + className);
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
        // The field is read once into a local, so the null check and the call use the same
        // reference.
        RegionAgreementTemplate template = mTemplate;
        if (template == null) {
            JMLog.e(TAG, "no agreement target for func: " + funcName);
            return null;
        }

        // Unlike push, names are not filtered: any name, such as check, is passed with the label
        // regionAgreement and the params.
        return ClassUtils.invoke(template, "regionAgreement", funcName, params);
    }

    void dispatchInner(String source, String funcName, Map<String, Object> params) {
        if (mTemplate != null) {
            mTemplate.innerCommunication(source, funcName, params);
        }
    }
}
