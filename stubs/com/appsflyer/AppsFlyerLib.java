// Stand-in for the AppsFlyer SDK (AppsFlyerLib): keeps this install's AppsFlyer UID and logs launches and events.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps one shared instance that holds the dev key and conversion listener from init, counts
 * launches and keeps a generated UID in app-private preferences, and writes each launch, event and
 * session to Logcat, where the AppsFlyer SDK would send them to its servers.
 */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    /** The SDK's error code for a launch or event without a dev key. */
    private static final int NO_DEV_KEY = 41;
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private boolean collectAndroidId;
    private String androidId;
    private String customerUserId;
    private Map<String, Object> additionalData = new HashMap<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean debug) {
        Log.i(TAG, "debug log " + debug);
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        Log.i(TAG, "init dev key " + (devKey == null || devKey.isEmpty() ? "(none)" : devKey));
        return this;
    }

    public void setCollectAndroidID(boolean collect) {
        collectAndroidId = collect;
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
    }

    public void setAdditionalData(Map<String, Object> data) {
        additionalData = data == null ? new HashMap<>() : data;
        Log.i(TAG, "additional data " + additionalData);
    }

    /** The launch: the first one of an install is attributed as an organic install. */
    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        if (devKey == null || devKey.isEmpty()) devKey = this.devKey;
        if (devKey == null || devKey.isEmpty()) {
            Log.e(TAG, "launch not sent: no dev key");
            if (listener != null) listener.onError(NO_DEV_KEY, "No dev key");
            return;
        }
        SharedPreferences prefs = prefs(context);
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putInt("launches", launches).apply();
        Log.i(TAG, "launch " + launches + " uid=" + getAppsFlyerUID(context)
                + " android_id=" + (collectAndroidId ? androidId : "") + " data=" + additionalData);
        if (listener != null) listener.onSuccess();
        // The conversion data is built locally and is always Organic here, whereas the AppsFlyer
        // SDK delivers attribution it receives from its servers.
        if (conversionListener != null) {
            Map<String, Object> conversion = new HashMap<>();
            conversion.put("af_status", "Organic");
            conversion.put("is_first_launch", launches == 1);
            conversionListener.onConversionDataSuccess(conversion);
        }
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = prefs(context);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getLeastSignificantBits());
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues,
                         AppsFlyerRequestListener listener) {
        if (devKey == null || devKey.isEmpty()) {
            Log.e(TAG, "event " + eventName + " not sent: no dev key");
            if (listener != null) listener.onError(NO_DEV_KEY, "No dev key");
            return;
        }
        Log.i(TAG, "event " + eventName + " " + eventValues + " uid=" + getAppsFlyerUID(context)
                + " customer=" + customerUserId + " data=" + additionalData);
        if (listener != null) listener.onSuccess();
    }

    public void setCustomerIdAndLogSession(String customerUserId, Context context) {
        this.customerUserId = customerUserId;
        Log.i(TAG, "session customer=" + customerUserId + " uid=" + getAppsFlyerUID(context));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("standin_appsflyer", Context.MODE_PRIVATE);
    }
}
