/*
 * Connects the advert template's lifecycle and event hooks to the FacebookAnalyticsImpl singleton.
 * attachBaseContext reads the app id and client token from the advert config JSON and passes both
 * to the SDK with the Context. init then starts the SDK. The login, purchase and enter-game hooks
 * each run the template's handling first and then forward the same data map to the matching SDK
 * event.
 */
package com.calteren.advert.facebook.analytics;

import android.content.Context;

import com.calteren.jm.facebook.analytics.FacebookAnalyticsImpl;
import com.calteren.cyrino.core.utils.JsonUtils;
import com.calteren.cyrino.module.advert.AdvertTemplate;

import java.util.Map;

import org.json.JSONObject;

/**
 * Facebook Analytics 广告平台模块
 * <p>
 * 职责：
 * - 在 attachBaseContext 读取 facebook_app_id 与 facebook_client_token 并交给 Facebook 实现
 * - 在 init 阶段初始化 SDK
 * - 登录、购买、进入游戏事件上报
 * </p>
 */
public class FacebookAnalytics extends AdvertTemplate {

    @Override
    public void attachBaseContext(Context context, String advertConfigJson) {
        // Both keys are read from one parsed object. A missing key reads as the empty string and
        // is forwarded without any check.
        JSONObject config = JsonUtils.parseObject(advertConfigJson);
        String facebookAppId = config.optString("facebook_app_id");
        String facebookClientToken = config.optString("facebook_client_token");
        FacebookAnalyticsImpl.getInstance().attachBaseContext(context, facebookAppId, facebookClientToken);
    }

    @Override
    public void init() {
        // The template's init runs before the SDK's. Unlike the AppsFlyer and Firebase modules,
        // this module registers no id listener, so nothing is posted back to the analytics module.
        super.init();
        FacebookAnalyticsImpl.getInstance().init();
    }

    @Override
    protected void reportAdvertLogin(Map<String, Object> data) {
        super.reportAdvertLogin(data);
        FacebookAnalyticsImpl.getInstance().onEventLogin(data);
    }

    @Override
    protected void reportAdvertPurchase(Map<String, Object> data) {
        super.reportAdvertPurchase(data);
        FacebookAnalyticsImpl.getInstance().onEventPurchase(data);
    }

    @Override
    protected void enterGames(Map<String, Object> data) {
        super.enterGames(data);
        FacebookAnalyticsImpl.getInstance().onEventEnterGames(data);
    }

    @Override
    public String getAdvertChannelName() {
        return "jm-facebook-analytics";
    }

    @Override
    public String getAdvertChannelVersion() {
        return "1.0.0";
    }
}
