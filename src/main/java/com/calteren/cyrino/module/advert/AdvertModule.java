/*
 * Plugs the advert feature into the core module framework as the "advert" module. Each override
 * forwards straight to the AdvertImpl singleton: appOnCreate loads the channels from config, and
 * init, function calls, inner messages and activity lifecycle events are then relayed to every
 * loaded channel. Channels exist only after appOnCreate, so calls made before it reach none.
 */
package com.calteren.cyrino.module.advert;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.calteren.cyrino.core.Base.BaseCoreModule;
import com.calteren.cyrino.core.callback.OnModuleListener;

import java.util.Map;

public class AdvertModule extends BaseCoreModule {

    @Override
    public void appOnCreate(Context context, String config) {
        AdvertImpl.getInstance().attachBaseContext(context, config);
    }

    @Override
    public void init(Map<String, String> params, OnModuleListener listener) {
        // Base class setup runs before the channels' own init hooks; the params map and listener
        // are not passed on to channels.
        super.init(params, listener);
        AdvertImpl.getInstance().init();
    }

    @Override
    public Object callFunction(String function, Map<String, Object> params) {
        // Returns the last non-null result any channel gave, or null when none did.
        return AdvertImpl.getInstance().callFunction(function, params);
    }

    @Override
    public void innerCommunication(String source, String event, Map<String, Object> params) {
        // Every channel receives the event; AdvertTemplate routes the known event names to its
        // report hooks.
        AdvertImpl.getInstance().dispatchInner(source, event, params);
    }

    @Override
    public String getModuleName() {
        // The same name AdvertImpl passes to ClassUtils.invoke and AdvertTemplate uses as the
        // sender in postInner.
        return "advert";
    }

    @Override
    public String getModuleVersion() {
        return "1.1.2";
    }

    @Override
    public void onStart() {
        AdvertImpl.getInstance().dispatchOnStart();
    }

    @Override
    public void onResume() {
        AdvertImpl.getInstance().dispatchOnResume();
    }

    @Override
    public void onPause() {
        AdvertImpl.getInstance().dispatchOnPause();
    }

    @Override
    public void onStop() {
        AdvertImpl.getInstance().dispatchOnStop();
    }

    @Override
    public void onRestart() {
        AdvertImpl.getInstance().dispatchOnRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        AdvertImpl.getInstance().dispatchOnNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AdvertImpl.getInstance().dispatchOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AdvertImpl.getInstance().dispatchOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AdvertImpl.getInstance().dispatchOnConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        AdvertImpl.getInstance().dispatchOnDestroy();
    }

}
