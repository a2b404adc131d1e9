/*
 * Plugs the analytics feature into the core module framework as the "analytics" module. Each
 * override forwards straight to the AnalyticsImpl singleton: appOnCreate loads channels from
 * config, and init, function calls, inner messages, event tracking and activity lifecycle events
 * are then relayed to every loaded channel. Channels exist only after appOnCreate, so calls made
 * before it reach none.
 */
package com.calteren.cyrino.module.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.calteren.cyrino.core.Base.BaseCoreModule;
import com.calteren.cyrino.core.callback.OnModuleListener;

import java.util.Map;

public class AnalyticsModule extends BaseCoreModule {

    @Override
    public void appOnCreate(Context context, String config) {
        AnalyticsImpl.getInstance().attachBaseContext(context, config);
    }

    @Override
    public void init(Map<String, String> params, OnModuleListener listener) {
        // Base class setup runs before the channels' own init hooks; the params map and listener
        // are not passed on to channels.
        super.init(params, listener);
        AnalyticsImpl.getInstance().init();
    }

    @Override
    public Object callFunction(String function, Map<String, Object> params) {
        // Returns the last non-null result any channel gave; channels that return null leave an
        // earlier answer in place.
        return AnalyticsImpl.getInstance().callFunction(function, params);
    }

    @Override
    public void innerCommunication(String source, String event, Map<String, Object> params) {
        AnalyticsImpl.getInstance().dispatchInner(source, event, params);
    }

    /**
     * Not an override: an extra public entry that sends the event to each channel's
     * trackEvent(String, Map).
     */
    public void trackEvent(String event, Map<String, Object> params) {
        AnalyticsImpl.getInstance().trackEvent(event, params);
    }

    @Override
    public String getModuleName() {
        // The same name AnalyticsImpl passes to ClassUtils.invoke and AnalyticsTemplate uses as
        // the sender in postInner.
        return "analytics";
    }

    @Override
    public String getModuleVersion() {
        return "1.1.1";
    }

    @Override
    public void onStart() {
        AnalyticsImpl.getInstance().dispatchOnStart();
    }

    @Override
    public void onResume() {
        AnalyticsImpl.getInstance().dispatchOnResume();
    }

    @Override
    public void onPause() {
        AnalyticsImpl.getInstance().dispatchOnPause();
    }

    @Override
    public void onStop() {
        AnalyticsImpl.getInstance().dispatchOnStop();
    }

    @Override
    public void onRestart() {
        AnalyticsImpl.getInstance().dispatchOnRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        AnalyticsImpl.getInstance().dispatchOnNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AnalyticsImpl.getInstance().dispatchOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AnalyticsImpl.getInstance().dispatchOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AnalyticsImpl.getInstance().dispatchOnConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        AnalyticsImpl.getInstance().dispatchOnDestroy();
    }
}
