/*
 * Loads advert channel plugins named in a JSON config and fans module calls out to them.
 * attachBaseContext parses the config, builds each channel by reflection through createChannel,
 * hands it its own "extr" settings and keeps it in mChannels. Every later call (init,
 * callFunction, inner events, activity lifecycle) loops over that list in config order. Channels
 * are only added in attachBaseContext, so it must run first or the other calls reach nothing. The
 * class is a process-wide singleton used by AdvertModule, so the list and context are shared by
 * every caller.
 */
package com.calteren.cyrino.module.advert;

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

public class AdvertImpl {

    /**
     * Channels in sdk_list order; the list is never cleared, so a second attachBaseContext adds to
     * the channels already held.
     */
    private final List<AdvertTemplate> mChannels = new ArrayList<>();
    private Context mContext;

    private static class InstanceImpl {
        private static final AdvertImpl mInstance = new AdvertImpl();
    }

    public static AdvertImpl getInstance() {
        return InstanceImpl.mInstance;
    }

    private AdvertImpl() {
    }

    /**
     * Expects a config like {"sdk_list":[{"plugin_class_name":"...","extr":{...}}]}; an empty
     * object, or a missing or empty sdk_list, logs an error and loads nothing.
     */
    void attachBaseContext(Context context, final String config) {
        // Stored before validation, so getContext returns this context even when the config is
        // rejected.
        mContext = context;
        JSONObject configObj = JsonUtils.parseObject(config);

        if (configObj.length() == 0) {
            JMLog.e("advert module init failed, please check config file");
            return;
        }
        JSONArray sdkList = configObj.optJSONArray("sdk_list");
        if (sdkList == null || sdkList.length() <= 0) {
            JMLog.e("advert module init failed, sdk_list is empty");
            return;
        }
        JMLog.i("advert module init: " + config);
        for (int i = 0; i < sdkList.length(); i++) {
            JSONObject channelObj = sdkList.optJSONObject(i);
            if (channelObj != null) {
                // A missing key yields an empty string, which createChannel rejects and skips.
                String channelName = channelObj.optString("plugin_class_name");
                AdvertTemplate channel = createChannel(channelName);
                if (channel == null) continue;
                // A channel whose attachBaseContext throws is logged and left out of mChannels, so
                // it gets none of the later calls.
                try {
                    JSONObject extr = channelObj.optJSONObject("extr");
                    // A channel with no "extr" entry, or a non-object value there, receives "{}"
                    // rather than null.
                    String params = (extr == null ? "{}" : extr.toString());
                    channel.attachBaseContext(context, params);
                } catch (Exception e) {
                    JMLog.e("advert channel attachBaseContext failed: " + channelName + ", " + e);
                    continue;
                }
                if (!mChannels.contains(channel)) {
                    mChannels.add(channel);
                }
                JMLog.i("advert channel loaded: " + channelName);
            }
        }
    }

    /**
     * The class must be an AdvertTemplate with a public no-argument constructor; any failure,
     * including the constructor itself throwing, is logged and yields null.
     */
    private AdvertTemplate createChannel(String pluginClassName) {
        if (pluginClassName == null || pluginClassName.isEmpty()) {
            JMLog.e("plugin_class_name is empty, skip");
            return null;
        }

        AdvertTemplate channel = null;
        try {
            Class<?> cls = Class.forName(pluginClassName);
            Constructor<?> constructor = cls.getConstructor();
            Object object = constructor.newInstance();
            if (object instanceof AdvertTemplate) {
                channel = (AdvertTemplate) object;
            } else {
                JMLog.e(pluginClassName + " is not an AdvertTemplate, skip");
            }
        } catch (Exception e) {
            JMLog.e("create advert channel failed: " + pluginClassName + ", " + e);
        }

        return channel;
    }

    public Context getContext() {
        return mContext;
    }

    void init() {
        for (AdvertTemplate channel : mChannels) {
            channel.init();
        }
    }

    /**
     * Every channel is asked and the last non-null answer wins: with channels A returning "a", B
     * returning null and C returning "c", the result is "c"; if all return null, so does this.
     */
    Object callFunction(String function, final Map<String, Object> params) {
        Object result = null;
        for (AdvertTemplate channel : mChannels) {
            Object ret = ClassUtils.invoke(channel, "advert", function, params);
            if (ret != null) result = ret;
        }
        return result;
    }

    /**
     * None of these loops catches exceptions, so a channel that throws stops the remaining
     * channels from being reached.
     */
    void dispatchInner(String source, final String event, final Map<String, Object> params) {
        for (AdvertTemplate channel : mChannels) {
            channel.innerCommunication(source, event, params);
        }
    }

    void dispatchOnStart() {
        for (AdvertTemplate channel : mChannels) {
            channel.onStart();
        }
    }

    void dispatchOnResume() {
        for (AdvertTemplate channel : mChannels) {
            channel.onResume();
        }
    }

    void dispatchOnPause() {
        for (AdvertTemplate channel : mChannels) {
            channel.onPause();
        }
    }

    void dispatchOnStop() {
        for (AdvertTemplate channel : mChannels) {
            channel.onStop();
        }
    }

    void dispatchOnRestart() {
        for (AdvertTemplate channel : mChannels) {
            channel.onRestart();
        }
    }

    void dispatchOnNewIntent(Intent intent) {
        for (AdvertTemplate channel : mChannels) {
            channel.onNewIntent(intent);
        }
    }

    void dispatchOnActivityResult(int requestCode, int resultCode, Intent data) {
        for (AdvertTemplate channel : mChannels) {
            channel.onActivityResult(requestCode, resultCode, data);
        }
    }

    void dispatchOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (AdvertTemplate channel : mChannels) {
            channel.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    void dispatchOnConfigurationChanged(Configuration newConfig) {
        for (AdvertTemplate channel : mChannels) {
            channel.onConfigurationChanged(newConfig);
        }
    }

    void dispatchOnDestroy() {
        for (AdvertTemplate channel : mChannels) {
            channel.onDestroy();
        }
    }
}
