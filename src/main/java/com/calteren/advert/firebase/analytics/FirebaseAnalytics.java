/*
 * Forwards the advert template's lifecycle to the FirebaseAnalyticsImpl singleton, along with its
 * login and purchase reports. It overrides no enter-game hook, so that event gets only the
 * template's handling. attachBaseContext reads nothing, and init registers a Firebase id listener
 * before starting the SDK.
 */
package com.calteren.advert.firebase.analytics;

import android.content.Context;

import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.firebase.analytics.FirebaseAnalyticsImpl;
import com.calteren.cyrino.module.advert.AdvertTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * Firebase Analytics 广告平台模块
 * <p>
 * 职责：
 * - 在 init 阶段注册 firebase_id 回调并初始化 SDK
 * - 登录、购买事件上报
 * </p>
 */
public class FirebaseAnalytics extends AdvertTemplate {

    private static final String TAG = "AdvertFirebaseAnalytics";

    @Override
    public void attachBaseContext(Context context, String advertConfigJson) {
        // 无需额外配置
    }

    @Override
    public void init() {
        super.init();
        // Each firebase id is wrapped in a one-entry map and posted to the analytics module as
        // setFirebaseId. Registering the listener before init puts it in place by the time the SDK
        // starts.
        FirebaseAnalyticsImpl.getInstance().setOnFirebaseIdListener(firebaseId -> {
            Map<String, Object> data = new HashMap<>();
            data.put("firebase_id", firebaseId);
            postInner("analytics", "setFirebaseId", data);
            JMLog.i(TAG, "[init] firebase_id sent via innerCommunication: " + firebaseId);
        });
        FirebaseAnalyticsImpl.getInstance().init();
    }

    @Override
    protected void reportAdvertLogin(Map<String, Object> data) {
        super.reportAdvertLogin(data);
        FirebaseAnalyticsImpl.getInstance().onEventLogin(data);
    }

    @Override
    protected void reportAdvertPurchase(Map<String, Object> data) {
        super.reportAdvertPurchase(data);
        FirebaseAnalyticsImpl.getInstance().onEventPurchase(data);
    }

    @Override
    public String getAdvertChannelName() {
        return "jm-firebase-analytics";
    }

    @Override
    public String getAdvertChannelVersion() {
        return "1.4.0";
    }
}
