/*
 * Base class that each advert channel plugin extends. AdvertImpl creates subclasses by reflection
 * through a public no-argument constructor, calls attachBaseContext with the channel's "extr"
 * JSON, later init, and forwards lifecycle and inner events; every hook except the three abstract
 * methods does nothing by default. Inner events are routed by name to reportAdvertLogin,
 * reportAdvertPurchase and enterGames, and postInner sends messages out under the "advert" module
 * name.
 */
package com.calteren.cyrino.module.advert;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.calteren.cyrino.core.Base.BaseModuleManager;

import java.util.Map;

public abstract class AdvertTemplate {

    public void appOnCreate(Context context) {
    }

    /**
     * Called by AdvertImpl on each loaded channel in config order, after attachBaseContext.
     */
    public void init() {
    }


    /**
     * 绑定广告段应用上下文
     *
     * @param context 广告端应用上下文
     * @param config  配置信息
     */
    public abstract void attachBaseContext(Context context, final String config);

    /**
     * 获取广告模块名称
     *
     * @return 广告模块名称
     */
    public abstract String getAdvertChannelName();

    /**
     * 获取广告模块版本号
     *
     * @return 广告模块版本
     */
    public abstract String getAdvertChannelVersion();

    /**
     * 发送广告模块内部消息
     *
     * @param target 模块名称
     * @param event  消息
     * @param params 携带数据
     */
    protected void postInner(String target, String event, Map<String, Object> params) {
        // The sender is always "advert", whichever channel posts.
        BaseModuleManager.getInstance().sendInner("advert", target, event, params);
    }

    /**
     * 接受内部消息通知
     *
     * @param source 源模块
     * @param event  消息
     * @param params 消息参数
     */
    public void innerCommunication(final String source, String event, Map<String, Object> params) {
        // Needed because a switch on a null String throws NullPointerException; null events are
        // dropped silently instead.
        if (null == event) {
            return;
        }
        // Matching is exact and case-sensitive, and unknown events are ignored; a subclass that
        // overrides this without calling super loses the routing.
        switch (event) {
            case "reportAdvertLogin": {
                reportAdvertLogin(params);
                break;
            }
            case "reportAdvertPurchase": {
                reportAdvertPurchase(params);
                break;
            }
            case "enterGames": {
                enterGames(params);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 上报广告登录
     *
     * @param params 消息参数
     */
    protected void reportAdvertLogin(Map<String, Object> params) {
    }

    /**
     * 上报广告内购
     *
     * @param params 消息参数
     */
    protected void reportAdvertPurchase(Map<String, Object> params) {
    }

    /**
     * 进入游戏
     *
     * @param params 消息参数
     */
    protected void enterGames(Map<String, Object> params) {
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
