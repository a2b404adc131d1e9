/*
 * Connects the advert template's lifecycle and event hooks to the AppsFlyerImpl singleton.
 * attachBaseContext takes the appKey out of the advert config JSON and passes it on with the
 * Context. init registers an id listener and then starts the SDK. Each report hook runs the
 * template's own handling first, then forwards the same data map to the matching AppsFlyerImpl
 * event.
 */
package com.calteren.advert.appsflyer;

import android.content.Context;

import com.calteren.jm.appsflyer.AppsFlyerImpl;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.utils.JsonUtils;
import com.calteren.cyrino.module.advert.AdvertTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * AppsFlyer 广告平台模块
 * <p>
 * 职责：
 * - 在 attachBaseContext 读取 appKey 并交给 AppsFlyer 实现
 * - 在 init 阶段注册 appsflyer_id 回调并初始化 SDK
 * - 登录、购买、进入游戏事件上报
 * </p>
 */
public class AppsFlyer extends AdvertTemplate {

    private static final String TAG = "AppsFlyer";

    @Override
    public void attachBaseContext(Context context, String advertConfigJson) {
        // If the config has no appKey field, optString returns the empty string rather than null,
        // and that value is passed on as is.
        String appKey = JsonUtils.parseObject(advertConfigJson).optString("appKey");
        AppsFlyerImpl.getInstance().attachBaseContext(context, appKey);
    }

    @Override
    public void init() {
        super.init();
        // The listener is set before AppsFlyerImpl.init, so it is already in place when the SDK
        // starts. Each id it receives is wrapped in a one-entry map and posted to the analytics
        // module as setAppsFlyerId.
        AppsFlyerImpl.getInstance().setOnAppsFlyerIdListener(appsFlyerId -> {
            Map<String, Object> data = new HashMap<>();
            data.put("appsflyer_id", appsFlyerId);
            postInner("analytics", "setAppsFlyerId", data);
            JMLog.i(TAG, "[init] appsflyer_id sent via innerCommunication: " + appsFlyerId);
        });
        AppsFlyerImpl.getInstance().init();
    }

    @Override
    protected void reportAdvertLogin(Map<String, Object> data) {
        super.reportAdvertLogin(data);
        AppsFlyerImpl.getInstance().onEventLogin(data);
    }

    @Override
    protected void reportAdvertPurchase(Map<String, Object> data) {
        super.reportAdvertPurchase(data);
        AppsFlyerImpl.getInstance().onEventPurchase(data);
    }

    @Override
    protected void enterGames(Map<String, Object> data) {
        super.enterGames(data);
        AppsFlyerImpl.getInstance().onEventEnterGames(data);
    }

    @Override
    public String getAdvertChannelName() {
        return "jm-appsflyer";
    }

    @Override
    public String getAdvertChannelVersion() {
        return "1.4.0";
    }
}
