/*
 * Loads analytics channel plugins named in a JSON config and fans module calls out to them.
 * attachBaseContext parses the config, builds each channel by reflection through createChannel,
 * passes it its "extr" settings and keeps it in mChannels. Init, callFunction, trackEvent, inner
 * events and activity lifecycle calls then loop over that list in config order. Channels are only
 * added in attachBaseContext, so it must run first or the other calls reach nothing. The singleton
 * is shared by AnalyticsModule, so the list and context are common to every caller.
 */
package com.calteren.cyrino.module.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.utils.ClassUtils;
import com.calteren.cyrino.core.utils.JsonUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsImpl {

    /**
     * Channels in sdk_list order; never cleared, so a second attachBaseContext adds to the ones
     * already held.
     */
    private final List<AnalyticsTemplate> mChannels = new ArrayList<>();
    private Context mContext;

    private static class InstanceImpl {
        private static final AnalyticsImpl mInstance = new AnalyticsImpl();
    }

    public static AnalyticsImpl getInstance() {
        return InstanceImpl.mInstance;
    }

    private AnalyticsImpl() {
    }

    /**
     * Expects {"sdk_list":[{"plugin_class_name":"...","extr":{...}}]}; an empty object, or a
     * missing or empty sdk_list, logs an error and loads nothing.
     */
    void attachBaseContext(Context context, final String config) {
        // Stored before validation, so getContext returns this context even when the config is
        // rejected.
        mContext = context;
        JSONObject configObj = JsonUtils.parseObject(config);

        if (configObj.length() == 0) {
            JMLog.e("analytics module init failed, please check config file");
            return;
        }
        JSONArray sdkList = configObj.optJSONArray("sdk_list");
        if (sdkList == null || sdkList.length() <= 0) {
            JMLog.e("analytics module init failed, sdk_list is empty");
            return;
        }
        JMLog.i("analytics module init: " + config);
        for (int i = 0; i < sdkList.length(); i++) {
            JSONObject channelObj = sdkList.optJSONObject(i);
            if (channelObj != null) {
                // A missing key yields an empty string, which createChannel rejects and skips.
                String channelName = channelObj.optString("plugin_class_name");
                AnalyticsTemplate channel = createChannel(channelName);
                if (channel == null) continue;
                // A channel whose attachBaseContext throws is logged and left out of mChannels, so
                // it receives no later calls.
                try {
                    JSONObject extr = channelObj.optJSONObject("extr");
                    // A channel with no "extr" object, or a non-object value there, receives "{}"
                    // rather than null.
                    String params = (extr == null ? "{}" : extr.toString());
                    channel.attachBaseContext(context, params);
                } catch (Exception e) {
                    JMLog.e("analytics channel attachBaseContext failed: " + channelName + ", " + e);
                    continue;
                }
                if (!mChannels.contains(channel)) {
                    mChannels.add(channel);
                }
                JMLog.i("analytics channel loaded: " + channelName);
            }
        }
    }

    /**
     * The class must be an AnalyticsTemplate with a public no-argument constructor; any failure,
     * including the constructor throwing, is logged and yields null.
     */
    private AnalyticsTemplate createChannel(String pluginClassName) {
        if (pluginClassName == null || pluginClassName.isEmpty()) {
            JMLog.e("plugin_class_name is empty, skip");
            return null;
        }

        AnalyticsTemplate channel = null;
        try {
            Class<?> cls = Class.forName(pluginClassName);
            Constructor<?> constructor = cls.getConstructor();
            Object object = constructor.newInstance();
            if (object instanceof AnalyticsTemplate) {
                channel = (AnalyticsTemplate) object;
            } else {
                JMLog.e(pluginClassName + " is not an AnalyticsTemplate, skip");
            }
        } catch (Exception e) {
            JMLog.e("create analytics channel failed: " + pluginClassName + ", " + e);
        }

        return channel;
    }

    public Context getContext() {
        return mContext;
    }

    void init() {
        for (AnalyticsTemplate channel : mChannels) {
            channel.init();
        }
    }

    /**
     * Every channel is asked and the last non-null result wins: A returning "a", B null, C "c"
     * gives "c". Because the template's get*Json defaults return null, a channel that does not
     * override one never overwrites another channel's answer.
     */
    Object callFunction(String function, final Map<String, Object> params) {
        Object result = null;
        for (AnalyticsTemplate channel : mChannels) {
            Object temp = ClassUtils.invoke(channel, "analytics", function, params);
            if (temp != null) {
                result = temp;
            }
        }
        return result;
    }

    /**
     * None of these loops catches exceptions, so one throwing channel keeps the rest from being
     * called.
     */
    void dispatchInner(String source, final String event, final Map<String, Object> params) {
        for (AnalyticsTemplate channel : mChannels) {
            channel.innerCommunication(source, event, params);
        }
    }

    /**
     * The same params map goes to every channel, and each default trackEvent puts "event_name"
     * into it, so the caller's map is changed; a null map makes each channel build its own.
     */
    void trackEvent(final String eventName, Map<String, Object> params) {
        for (AnalyticsTemplate channel : mChannels) {
            channel.trackEvent(eventName, params);
        }
    }

    void dispatchOnStart() {
        for (AnalyticsTemplate channel : mChannels) {
            channel.onStart();
        }
    }

    void dispatchOnResume() {
        for (AnalyticsTemplate channel : mChannels) {
            channel.onResume();
        }
    }

    void dispatchOnPause() {
        for (AnalyticsTemplate channel : mChannels) {
            channel.onPause();
        }
    }

    void dispatchOnStop() {
        for (AnalyticsTemplate channel : mChannels) {
            channel.onStop();
        }
    }

    void dispatchOnRestart() {
        for (AnalyticsTemplate channel : mChannels) {
            channel.onRestart();
        }
    }

    void dispatchOnNewIntent(Intent intent) {
        for (AnalyticsTemplate channel : mChannels) {
            channel.onNewIntent(intent);
        }
    }

    void dispatchOnActivityResult(int requestCode, int resultCode, Intent data) {
        for (AnalyticsTemplate channel : mChannels) {
            channel.onActivityResult(requestCode, resultCode, data);
        }
    }

    void dispatchOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (AnalyticsTemplate channel : mChannels) {
            channel.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    void dispatchOnConfigurationChanged(Configuration newConfig) {
        for (AnalyticsTemplate channel : mChannels) {
            channel.onConfigurationChanged(newConfig);
        }
    }

    void dispatchOnDestroy() {
        for (AnalyticsTemplate channel : mChannels) {
            channel.onDestroy();
        }
    }
}
