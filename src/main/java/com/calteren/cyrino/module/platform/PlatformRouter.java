/*
 * Combines up to three channel templates behind one PlatformTemplate: a Both template that covers
 * login and pay, plus optional LoginOnly and PayOnly templates that take precedence for their own
 * side. bind fills the slots, and getAccountTemplate and getPayTemplate pick the template for each
 * side. The lifecycle overrides fan each call out to every distinct bound template through
 * channels(). channels() reads the slots at each call, so a template bound after init misses the
 * calls made before it was bound.
 */
package com.calteren.cyrino.module.platform;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.calteren.jm.base.utils.JMLog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 两个插件合一
 */
public class PlatformRouter extends PlatformTemplate {

    /**
     * Slots filled by bind; each stays null until bound.
     */
    private PlatformTemplate mAccountTemplate;
    private PlatformTemplate mPlatformTemplate;
    private PlatformTemplate mPayTemplate;

    /**
     * The first template bound to a slot keeps it, and later binds for that slot are logged and
     * ignored. Example: bind(A,"Both") then bind(B,"PayOnly") makes A handle login, B handle pay,
     * and channels() return [A, B].
     */
    void bind(PlatformTemplate platform, String type){
        if (platform == null || type == null){
            JMLog.e("bind failed, channel or sdkType is null");
            return;
        }
        switch (type){
            case "Both":
                if (mPlatformTemplate != null){
                    JMLog.e("Both slot already bound, ignore: " + platform.getPlatformName());
                    return;
                }
                mPlatformTemplate = platform;
                break;
            case "LoginOnly":
                if (mAccountTemplate != null){
                    JMLog.e( "LoginOnly slot already bound, ignore: " + platform.getPlatformName());
                    return;
                }
                mAccountTemplate = platform;
                break;
            case "PayOnly":
                if (mPayTemplate != null){
                    JMLog.e("PayOnly slot already bound, ignore: " + platform.getPlatformName());
                    return;
                }
                mPayTemplate = platform;
                break;
                // The switch is case-sensitive, so an unknown type, or a differently cased one
                // such as "both", is logged and dropped.
                default:
                    JMLog.e("unknown sdkType: " + type + ", channel: " + platform.getPlatformName());
                    break;
        }
    }

    public PlatformTemplate getAccountTemplate() {
        // Returns null only when neither LoginOnly nor Both is bound; getPayTemplate falls back to
        // Both in the same way.
        return mAccountTemplate != null ? mAccountTemplate : mPlatformTemplate;
    }

    public PlatformTemplate getPayTemplate() {
        return mPayTemplate != null ? mPayTemplate : mPlatformTemplate;
    }

    public List<PlatformTemplate> channels() {
        // The LinkedHashSet keeps slot order Both, LoginOnly, PayOnly and drops a template bound
        // to more than one slot, so that template receives each lifecycle call once. A new list is
        // built on every call.
        Set<PlatformTemplate> platformTemplates = new LinkedHashSet<>();
        if (mPlatformTemplate != null) {
            platformTemplates.add(mPlatformTemplate);
        }

        if (mAccountTemplate != null) {
            platformTemplates.add(mAccountTemplate);
        }

        if (mPayTemplate != null) {
            platformTemplates.add(mPayTemplate);
        }

        return new ArrayList<>(platformTemplates);
    }

    /**
     * Does nothing and does not forward, so bound templates get no attachBaseContext through the
     * router.
     */
    @Override
    public void attachBaseContext(Context context, String configuration) {
    }

    @Override
    public void init() {
        // super.init is PlatformTemplate's no-op default; each channel is then initialised in
        // channels() order.
        super.init();
        for (PlatformTemplate platformTemplate : channels()) {
            platformTemplate.init();
        }
    }

    @Override
    public void onStart() {
        // Each lifecycle override from here on makes one call per distinct bound template, and
        // none when no slot is bound.
        for (PlatformTemplate platformTemplate : channels()) {
            platformTemplate.onStart();
        }
    }

    @Override
    public void onResume() {
        for (PlatformTemplate platformTemplate : channels()) {
            platformTemplate.onResume();
        }
    }

    @Override
    public void onPause() {
        for (PlatformTemplate platformTemplate : channels()) {
            platformTemplate.onPause();
        }
    }

    @Override
    public void onStop() {
        for (PlatformTemplate platformTemplate : channels()) {
            platformTemplate.onStop();
        }
    }

    @Override
    public void onRestart() {
        for (PlatformTemplate platformTemplate : channels()) {
            platformTemplate.onRestart();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        for (PlatformTemplate platformTemplate : channels()) {
            platformTemplate.onNewIntent(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PlatformTemplate platformTemplate : channels()) {
            platformTemplate.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PlatformTemplate platformTemplate : channels()) {
            platformTemplate.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        for (PlatformTemplate platformTemplate : channels()) {
            platformTemplate.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDestroy() {
        for (PlatformTemplate platformTemplate : channels()) {
            platformTemplate.onDestroy();
        }
    }

    @Override
    public String getPlatformName() {
        return "PlatformRouter";
    }

    @Override
    public String getPlatformVersion() {
        return "1.0.1";
    }
}
