/*
 * Wraps the AppsFlyer SDK behind one lazily created shared instance. attachBaseContext stores the
 * app key and initializes the library with a conversion listener that only logs. init then sets
 * Android ID and device ID data and starts tracking with that stored key, so attachBaseContext
 * must run first. The purchase, login and enter-game handlers map caller fields onto AppsFlyer
 * events or into mAdditionalData, which builds up device_id, open_id and role_id across calls.
 * Each change to that map is pushed to the library as a fresh copy.
 */
package com.calteren.jm.appsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerImpl {
  private static final String TAG = "AppsFlyer";

  public static final String CHANNEL_NAME = "jm-appsflyer";
  public static final String CHANNEL_VERSION = "1.5.0";

  /**
   * Set by attachBaseContext and passed to start in init; it is null if init runs before
   * attachBaseContext.
   */
  private String appKey;
  /**
   * Keys are only added or overwritten, never removed, so a later login replaces open_id and a
   * later enter-game replaces role_id.
   */
  private final Map<String, Object> mAdditionalData = new HashMap<>();

  private static volatile AppsFlyerImpl mInstance;

  /**
   * Double-checked locking: the volatile field lets the unlocked first check see a fully built
   * instance, and the second check inside the lock stops two threads from each creating one.
   */
  public static AppsFlyerImpl getInstance() {
    if (mInstance == null) {
      synchronized (AppsFlyerImpl.class) {
        if (mInstance == null) {
          mInstance = new AppsFlyerImpl();
        }
      }
    }
    return mInstance;
  }

  /**
   * Read only inside init, so a listener set after init has run is not called unless init runs
   * again.
   */
  private OnAppsFlyerIdListener mIdListener;

  public interface OnAppsFlyerIdListener {
    void onAppsFlyerIdReady(String id);
  }

  public void setOnAppsFlyerIdListener(OnAppsFlyerIdListener listener) {
    this.mIdListener = listener;
  }

  /**
   * Shared by the purchase and login logEvent calls; it only logs each outcome.
   */
  private AppsFlyerRequestListener listener = new AppsFlyerRequestListener() {
    @Override
    public void onSuccess() {
      JMLog.i(TAG, "AppsFlyerRequestListener onSuccess");
    }

    @Override
    public void onError(int code, String message) {
      JMLog.e(TAG, "AppsFlyerRequestListener onError() code:" + code + " msg:" + message);
    }
  };

  public void attachBaseContext(Context context, String key) {
    this.appKey = key;

    AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
      @Override
      public void onConversionDataSuccess(Map<String, Object> conversionData) {
        JMLog.i(TAG, "onConversionDataSuccess()");
      }

      @Override
      public void onConversionDataFail(String errorMessage) {
        JMLog.i(TAG, "onConversionDataFail() :" + errorMessage);
      }

      @Override
      public void onAppOpenAttribution(Map<String, String> attributionData) {
        JMLog.i(TAG, "onAppOpenAttribution()");
      }

      @Override
      public void onAttributionFailure(String errorMessage) {
        JMLog.i(TAG, "onAttributionFailure() :" + errorMessage);
      }
    };

    AppsFlyerLib.getInstance().setDebugLog(false);
    AppsFlyerLib.getInstance().init(key, conversionListener, context);
  }

  public void init() {
    AppsFlyerLib.getInstance().setCollectAndroidID(true);
    // Uses the current activity when one is available and falls back to the application context.
    Context context = JMBase.isActivityAvailable() ? JMBase.getActivity() : JMBase.getAppContext();
    AppsFlyerLib.getInstance().setAndroidIdData(DevicesUtil.getAndroidID(context));
    // device_id is stored and applied through applyAdditionalData before start is called.
    mAdditionalData.put("device_id", DevicesUtil.getDeviceID(context));
    applyAdditionalData();
    AppsFlyerLib.getInstance().start(context, appKey, new AppsFlyerRequestListener() {
      @Override
      public void onSuccess() {
        JMLog.i(TAG, "Launch sent successfully, got 200 response code from server");
      }

      @Override
      public void onError(int code, String message) {
        JMLog.i(TAG, "Launch failed to be sent:\n" +
            "Error code: " + code + "\n"
            + "Error description: " + message);
      }
    });

    try {
      // The ID is read right after start is called, not inside its success callback. The listener
      // is notified only for a non-empty ID, and any exception is logged instead of thrown.
      String id = AppsFlyerLib.getInstance().getAppsFlyerUID(JMBase.getAppContext());
      if (id != null && !id.isEmpty()) {
        JMLog.i(TAG, "[init] appsflyer id: " + id);
        // Copies the field once so the null check and the call use the same listener, even if it
        // is replaced in between.
        OnAppsFlyerIdListener l = mIdListener;
        if (l != null) {
          l.onAppsFlyerIdReady(id);
        }
      }
    } catch (Exception e) {
      JMLog.e(TAG, "[init] get appsflyer id failed: " + e.getMessage());
    }
  }

  public void onEventPurchase(Map<String, Object> map) {
    JMLog.i(TAG, "onEventPurchase()");
    if (map == null) return;
    // Changes the caller's map in place and keeps the original keys. For example,
    // {client_currency: USD, client_amount: 9.99} is logged with af_currency USD and af_revenue
    // 9.99 added.
    if (map.containsKey("client_currency")) {
      map.put("af_currency", map.get("client_currency"));
    }
    if (map.containsKey("client_amount")) {
      map.put("af_revenue", map.get("client_amount"));
    }
    AppsFlyerLib.getInstance().logEvent(JMBase.getAppContext(), "af_purchase", map, listener);
  }

  public void onEventLogin(Map<String, Object> map) {
    JMLog.i(TAG, "onEventLogin()");
    if (map == null) return;
    // Overwrites any device_id the caller put in the map before af_login is logged.
    map.put("device_id", DevicesUtil.getDeviceID(JMBase.getAppContext()));
    AppsFlyerLib.getInstance().logEvent(JMBase.getAppContext(), "af_login", map, listener);

    // af_login has already been logged by this point. A missing or blank account_id skips only the
    // open_id and customer ID steps. For example, " 42 " is trimmed to "42".
    Object obj = map.get("account_id");
    if (obj == null) return;
    String accountId = obj.toString().trim();
    if (accountId.isEmpty()) return;
    mAdditionalData.put("open_id", accountId);
    applyAdditionalData();
    Context ctx = JMBase.isActivityAvailable() ? JMBase.getActivity() : JMBase.getAppContext();
    AppsFlyerLib.getInstance().setCustomerIdAndLogSession(accountId, ctx);

  }

  //开始游戏
  public void onEventEnterGames(Map<String, Object> map) {
    JMLog.i(TAG, "onEventEnterGames()");
    if (map == null) return;
    // Same guard as login: a null, missing or whitespace-only role_id leaves the stored extra data
    // unchanged.
    Object obj = map.get("role_id");
    if (obj == null) return;
    String roleId = obj.toString().trim();
    if (roleId.isEmpty()) return;
    mAdditionalData.put("role_id", roleId);
    applyAdditionalData();
  }

  private void applyAdditionalData() {
    // Passes a snapshot, so the library never holds a reference to mAdditionalData itself.
    AppsFlyerLib.getInstance().setAdditionalData(new HashMap<>(mAdditionalData));
  }
}
