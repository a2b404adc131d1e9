/*
 * Base class that each analytics channel plugin extends. AnalyticsImpl creates subclasses by
 * reflection, calls attachBaseContext with the channel's "extr" JSON, later init, and forwards
 * events, function calls and lifecycle callbacks; every hook except the abstract methods does
 * nothing or returns null by default. trackEvent(String, Map) folds the event name into the map
 * and hands it to trackEvent(Map), which channels override to report it.
 */
package com.calteren.cyrino.module.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.calteren.cyrino.core.Base.BaseModuleManager;

import java.util.HashMap;
import java.util.Map;

public abstract class AnalyticsTemplate {

    public void appOnCreate(Context context) {
    }

    public void init() {
    }

    /**
     * 绑定上下文&&实体初始化操作
     *
     * @param context 广告端应用上下文
     * @param config  配置信息
     */
    public abstract void attachBaseContext(Context context, final String config);

    /**
     * 统计追踪事件
     *
     * @param eventName 事件名
     * @param params    事件数据
     */
    public void trackEvent(final String eventName, Map<String, Object> params) {
        // A null map is replaced with a new HashMap so the event name always has a map to go into.
        if (null == params) {
            params = new HashMap<>();
        }
        // Writes into the caller's map, replacing any existing "event_name", and an unmodifiable
        // map makes put throw; ("login", {uid=7}) becomes trackEvent({uid=7, event_name=login}).
        params.put("event_name", eventName);
        trackEvent(params);
    }

    /**
     * 统计追踪事件
     *
     * @param params 事件数据
     */
    public void trackEvent(Map<String, Object> params) {

    }

    public abstract String getAnalyticsChannelName();

    public abstract String getAnalyticsChannelVersion();

    /**
     * 获取用户属性-ID类
     *
     * @return 用户属性ID
     */
    public String getIdInfoJson(Map<String, Object> params) {
        // Null means no answer, so AnalyticsImpl.callFunction keeps another channel's non-null
        // result.
        return null;
    }

    /**
     * 获取用户广告属性数据
     *
     * @return 用户广告属性数据
     */
    public String getAdInfoJson(Map<String, Object> params) {
        return null;
    }

    /**
     * 获取参数要求的运行环境
     *
     * @return 运行环境
     */
    public String getEnvJson(Map<String, Object> params) {
        return null;
    }

    /**
     * 获取AnalyticEntity对象
     *
     * @param params 参数(箭头url等等)
     * @return AnalyticEntity对象
     */
    public String getAnalyticEntityJson(Map<String, Object> params) {
        return null;
    }

    /**
     * 发送内部消息
     *
     * @param target 目标模块
     * @param event  消息
     * @param params 携带数据
     */
    protected void postInner(String target, String event, Map<String, Object> params) {
        // The sender is always "analytics", whichever channel posts.
        BaseModuleManager.getInstance().sendInner("analytics", target, event, params);
    }

    public void innerCommunication(final String source, String event, Map<String, Object> params) {

    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onDestroy() {
    }
}
