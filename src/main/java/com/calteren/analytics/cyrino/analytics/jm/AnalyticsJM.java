/*
 * Bridges analytics calls from the module template to the JMAnalytics singleton and adds a
 * heartbeat that follows the app's foreground state. attachBaseContext configures the library, and
 * init then initializes it, arms the heartbeat flag, registers the foreground listener and starts
 * the first heartbeat. While the flag is set, later foreground and background transitions start
 * and stop the heartbeat through the listener. onDestroy clears the flag and unregisters the
 * listener. innerCommunication routes named events from other modules to the matching library
 * calls.
 */
package com.calteren.analytics.cyrino.analytics.jm;

import android.content.Context;

import com.calteren.jm.analytics.JMAnalytics;
import com.calteren.jm.base.utils.AppForegroundStateManager;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.Base.JMBaseConfig;
import com.calteren.cyrino.core.Base.ServerConfig;
import com.calteren.cyrino.module.analytics.AnalyticsTemplate;

import java.util.Map;

public class AnalyticsJM extends AnalyticsTemplate
{
    private static final String TAG = "AnalyticsJM";
    /**
     * Gates the listener so it acts only between init and onDestroy. It is volatile so that a
     * write in init or onDestroy is seen by whichever thread delivers the state callbacks.
     */
    private volatile boolean mHeartbeatEnabled = false;
    /**
     * Kept in a field so that the same instance can be passed to removeListener in onDestroy.
     */
    private final AppForegroundStateManager.OnAppStateChangeListener mForegroundListener =
            new AppForegroundStateManager.OnAppStateChangeListener() {
                @Override
                public void onAppForeground() {
                    if (mHeartbeatEnabled) {
                        JMAnalytics.getInstance().startHeartbeat();
                    }
                }

                @Override
                public void onAppBackground() {
                    if (mHeartbeatEnabled) {
                        JMAnalytics.getInstance().stopHeartbeat();
                    }
                }
            };

    @Override
    public void attachBaseContext(Context base, String configJson) {
        JMLog.i(TAG, "[attachBaseContext]");
        // Settings come from JMBaseConfig rather than from configJson: domain and configs from its
        // "analytics" server entry, plus the shared game code, package, channel and environment
        // values.
        ServerConfig analyticsConfig = JMBaseConfig.getInstance().getServerConfig("analytics");
        JMAnalytics.getInstance().attachBaseContext(base, analyticsConfig.domain, analyticsConfig.configs, JMBaseConfig.getInstance().getGameCode(), JMBaseConfig.getInstance().getPackageId(), JMBaseConfig.getInstance().getChannelId(), JMBaseConfig.getInstance().getEnv());
    }
    @Override
    public void init() {
        super.init();

        // analytics
        JMAnalytics.getInstance().init();
        // Set before the listener is registered, so a foreground callback that arrives right after
        // registration already sees the flag and starts the heartbeat.
        mHeartbeatEnabled = true;
        AppForegroundStateManager.getInstance().addListener(mForegroundListener);
        // Starts the heartbeat at once instead of waiting for the listener to report a foreground
        // transition.
        JMAnalytics.getInstance().startHeartbeat();
    }

    @Override
    public void trackEvent(Map<String, Object> arguments) {
        JMAnalytics.getInstance().trackEvent(arguments);
    }

    @Override
    public String getAnalyticEntityJson(Map<String, Object> arguments) {
        return JMAnalytics.getInstance().getAnalyticEntityJson();
    }

    @Override
    public String getIdInfoJson(Map<String, Object> arguments) {
        return JMAnalytics.getInstance().getIdInfoJson();
    }

    @Override
    public String getEnvJson(Map<String, Object> arguments) {
        return JMAnalytics.getInstance().getEnvJson();
    }

    @Override
    public String getAdInfoJson(Map<String, Object> arguments) {
        return JMAnalytics.getInstance().getAdInfoJson();
    }

    @Override
    public void innerCommunication(String from, String type, Map<String, Object> arguments) {
        JMLog.i(TAG, "[innerCommunication] from: " + from + ", event: " + type);
        // A switch on a null String throws NullPointerException, so a null type is dropped here. A
        // type that matches no case falls through the switch with no effect.
        if (type == null) {
            return;
        }
        switch (type) {
            case "createRoleEvent":
                JMAnalytics.getInstance().createRoleEvent(arguments);
                break;
            case "loginEvent":
                JMAnalytics.getInstance().loginEvent(arguments);
                break;
            case "logoutEvent":
                JMAnalytics.getInstance().logoutEvent(arguments);
                break;
            case "setCalterenAccount":
                JMAnalytics.getInstance().setCalterenAccount(arguments);
                break;
            case "setFirebaseId":
                // Only a String stored under "firebase_id" is forwarded. A null map, a missing key
                // or another value type is ignored without logging.
                if (arguments != null) {
                    Object firebaseId = arguments.get("firebase_id");
                    if (firebaseId instanceof String) {
                        JMAnalytics.getInstance().setFirebaseId((String) firebaseId);
                    }
                }
                break;
            case "setAppsFlyerId":
                // Follows the same rule as above for the "appsflyer_id" key.
                if (arguments != null) {
                    Object appsFlyerId = arguments.get("appsflyer_id");
                    if (appsFlyerId instanceof String) {
                        JMAnalytics.getInstance().setAppsFlyerId((String) appsFlyerId);
                    }
                }
                break;
            case "roleLevelUpEvent":
                JMAnalytics.getInstance().roleLevelUpEvent(arguments);
                break;
            case "enterGameEvent":
                JMAnalytics.getInstance().enterGameEvent(arguments);
                break;
            case "trackEvent":
                // Goes through this class's own trackEvent, so a subclass override also handles
                // events routed this way.
                trackEvent(arguments);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before the listener is removed, so a callback already running stops acting on
        // the heartbeat.
        mHeartbeatEnabled = false;
        AppForegroundStateManager.getInstance().removeListener(mForegroundListener);
        JMAnalytics.getInstance().onDestroy();
    }

    @Override
    public String getAnalyticsChannelName() {
        return "jm_analytics";
    }

    @Override
    public String getAnalyticsChannelVersion() {
        return "1.2.0";
    }
}
