/*
 * Holds the bound adapters in two views kept in step: a list in binding order for broadcasting and
 * a map from sdk_type for lookup. The router extends CommonTemplate itself, so it takes the same
 * init and lifecycle calls as an adapter and relays each one to every child in list order. Only
 * bind adds entries, and nothing removes them, so the set of adapters is fixed once setup ends.
 */
package com.calteren.cyrino.module.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.calteren.jm.base.utils.JMLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * CommonRouter：模块内的适配器容器 + 分发实现。
 *
 * <p>按 sdk_type 保存已绑定的子 CommonTemplate，支持精确查找；
 * 生命周期事件遍历全部已绑定的子 CommonTemplate 回调。
 *
 * <p>子 CommonTemplate 由 {@link CommonImpl#attachBaseContext} 绑定。
 *
 */
public class CommonRouter extends CommonTemplate {

    /**
     * Returned by getChannelVersion.
     */
    private static final String VERSION = "1.0.1";

    /**
     * Order equals bind order, and every broadcast loop follows it.
     */
    private final List<CommonTemplate>          mAdapters = new ArrayList<>();
    /**
     * Holds the same adapters as mAdapters. Each key maps to the adapter added to the list in the
     * same bind call.
     */
    private final Map<String, CommonTemplate>   mByType   = new LinkedHashMap<>();

    /**
     * 绑定一个子 CommonTemplate，以 sdk_type 作为精确分发键；同一 sdk_type 保留先绑定的。
     *
     * @param sdkType config.sdk_list[].sdk_type
     * @param adapter 已反射实例化且 {@code attachBaseContext} 完成的适配器
     */
    void bind(String sdkType, CommonTemplate adapter) {
        // Rejecting bad input before touching either collection keeps the list and the map the
        // same size.
        if (adapter == null) {
            JMLog.e("bind failed, adapter is null");
            return;
        }
        // TextUtils.isEmpty is true for both null and "".
        if (TextUtils.isEmpty(sdkType)) {
            JMLog.e("bind failed, sdk_type is empty: " + adapter.getChannelName());
            return;
        }
        // The first adapter bound under a type wins. If entries X and then Y both declare "a", Y
        // is dropped and findByType("a") returns X, even though Y's attachBaseContext already ran.
        if (mByType.containsKey(sdkType)) {
            JMLog.w("adapter already bound for sdk_type: " + sdkType
                    + ", keep first, ignore: " + adapter.getChannelName());
            return;
        }
        // Both collections are updated together so broadcast and lookup see the same adapters.
        mAdapters.add(adapter);
        mByType.put(sdkType, adapter);
    }

    /**
     * 按 sdk_type 精确查找适配器（供精确分发 call 入口使用）。
     */
    public CommonTemplate findByType(String sdkType) {
        // An empty or null type gives null, the same as an unknown one.
        if (TextUtils.isEmpty(sdkType)) return null;
        return mByType.get(sdkType);
    }

    /**
     * 返回全部子 CommonTemplate（返回内部列表，调用方只读遍历）。
     */
    public List<CommonTemplate> adapters() {
        // This is the live list; adding to it from outside would send events to an adapter that
        // findByType cannot find.
        return mAdapters;
    }

    @Override
    public String getChannelName() {
        return "CommonRouter";
    }

    @Override
    public String getChannelVersion() {
        return VERSION;
    }

    /**
     * 本类为容器角色，不持有配置，此处为 no-op。
     */
    @Override
    public void attachBaseContext(Context context, String config) {
        // no-op
    }

    @Override
    public void init() {
        // super.init is CommonTemplate's empty default; the children are then initialized in bind
        // order.
        super.init();
        for (CommonTemplate adapter : mAdapters) {
            adapter.init();
        }
    }

    @Override
    public void onStart() {
        // An exception from one adapter leaves the loop, so adapters later in the list miss that
        // event.
        for (CommonTemplate adapter : mAdapters) {
            adapter.onStart();
        }
    }

    @Override
    public void onResume() {
        for (CommonTemplate adapter : mAdapters) {
            adapter.onResume();
        }
    }

    @Override
    public void onPause() {
        for (CommonTemplate adapter : mAdapters) {
            adapter.onPause();
        }
    }

    @Override
    public void onStop() {
        for (CommonTemplate adapter : mAdapters) {
            adapter.onStop();
        }
    }

    @Override
    public void onRestart() {
        for (CommonTemplate adapter : mAdapters) {
            adapter.onRestart();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        for (CommonTemplate adapter : mAdapters) {
            adapter.onNewIntent(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (CommonTemplate adapter : mAdapters) {
            adapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (CommonTemplate adapter : mAdapters) {
            // No request-code check is made here; each adapter decides for itself which results
            // concern it.
            adapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        for (CommonTemplate adapter : mAdapters) {
            adapter.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDestroy() {
        for (CommonTemplate adapter : mAdapters) {
            adapter.onDestroy();
        }
    }

}
