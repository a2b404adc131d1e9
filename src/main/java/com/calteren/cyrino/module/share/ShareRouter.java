/*
 * Holds the one channel bound to the Share slot and relays every lifecycle event to it. It extends
 * ShareTemplate so that ShareImpl can drive it with the same init and lifecycle calls as a
 * channel. Each relay goes through channels(), which builds a fresh list from the slot. bind must
 * run before init for the channel to be initialized, and events that arrive while the slot is
 * empty reach nobody.
 */
package com.calteren.cyrino.module.share;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.calteren.jm.base.utils.JMLog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * share模块路由。share 为单槽设计：业务调用通过 sdk_type 路由到唯一渠道实现 {@link #mShareTemplate}，
 * 全部生命周期与通信入口逐一广播到所有已绑定渠道。
 *
 */
public class ShareRouter extends ShareTemplate {

    private static final String TAG = "ShareRouter";

    /** SHARE 槽位渠道，业务 API 通过反射调用其 share 方法 */
    private ShareTemplate mShareTemplate;

    /**
     * Null until bind accepts a channel whose sdk_type is "Share".
     */
    public ShareTemplate getShareTemplate() {
        return mShareTemplate;
    }

    /* ========================= 槽位绑定 ========================= */

    /**
     * 按 sdk_type 绑定渠道到对应槽位。未声明的 sdk_type 记录日志后忽略。
     *
     */
    void bind(ShareTemplate channel, String sdkType) {
        // The compare is case-sensitive: an sdk_type of "share" or "SHARE" falls through to the
        // unknown-type log, and the channel is not bound.
        if (channel == null || sdkType == null) {
            JMLog.e(TAG, "bind failed, channel or sdkType is null");
            return;
        }
        if (JMShareFunc.MODEL_SHARE.equals(sdkType)) {
            // The first Share channel keeps the slot; a later one is dropped here, after ShareImpl
            // has already created and attached it.
            if (mShareTemplate != null) {
                JMLog.e(TAG, "Share slot already bound, ignore: " + channel.getShareName());
                return;
            }
            mShareTemplate = channel;
            return;
        }
        JMLog.e(TAG, "unknown sdkType: " + sdkType + ", channel: " + channel.getShareName());
    }

    /**
     * 返回已绑定的渠道列表，按绑定顺序、去重。用于生命周期与通信广播。
     */
    public List<ShareTemplate> channels() {
        // The set holds at most the one slotted channel. A new list is returned on each call, so
        // callers that iterate over it or change it cannot alter the slot.
        LinkedHashSet<ShareTemplate> all = new LinkedHashSet<>();
        if (mShareTemplate != null) {
            all.add(mShareTemplate);
        }
        return new ArrayList<>(all);
    }

    /* ========================= ShareTemplate 生命周期汇聚 ========================= */

    @Override
    public void init() {
        // super.init is the empty default from ShareTemplate, so only the bound channel's init
        // does any work.
        super.init();
        for (ShareTemplate channel : channels()) {
            channel.init();
        }
    }

    @Override
    public void attachBaseContext(Context context, String config) {
        // ShareRouter 自身不持有渠道 context，仅作为聚合占位；每个渠道的 attachBaseContext
        // 由 ShareImpl 直接调用
    }

    /**
     * Each relay below calls the matching method on the bound channel only; an exception from the
     * channel propagates to the caller.
     */
    @Override
    public void onStart() {
        for (ShareTemplate channel : channels()) {
            channel.onStart();
        }
    }

    @Override
    public void onResume() {
        for (ShareTemplate channel : channels()) {
            channel.onResume();
        }
    }

    @Override
    public void onPause() {
        for (ShareTemplate channel : channels()) {
            channel.onPause();
        }
    }

    @Override
    public void onStop() {
        for (ShareTemplate channel : channels()) {
            channel.onStop();
        }
    }

    @Override
    public void onRestart() {
        for (ShareTemplate channel : channels()) {
            channel.onRestart();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        for (ShareTemplate channel : channels()) {
            channel.onNewIntent(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ShareTemplate channel : channels()) {
            channel.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ShareTemplate channel : channels()) {
            channel.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        for (ShareTemplate channel : channels()) {
            channel.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDestroy() {
        for (ShareTemplate channel : channels()) {
            channel.onDestroy();
        }
    }

    @Override
    public String getShareName() {
        return "ShareRouter";
    }

    @Override
    public String getShareVersion() {
        return "1.0.1";
    }
}
