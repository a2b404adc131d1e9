/*
 * Handles game-facing business calls. enterGames caches six role fields for later lookup. Role
 * events are forwarded to the analytics and advert modules through sendInner. createOrder requests
 * a payment order and hands the response to the pay channel chosen by payment_mode. A sequence
 * counter lets only the newest order's response or failure act. Every order failure is reported
 * through PlatformCallback.payCallback with code 1002.
 */
package com.calteren.cyrino.module.platform;

import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.Base.BaseModuleManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * External API for PlatformModule.
 *
 * Provides business logic for game lifecycle, roles and order creation.
 */
public class PlatformExternal {

    private PlatformExternal() {}

    /**
     * Returns the one shared instance, which the nested holder class creates on the first call.
     */
    public static PlatformExternal getInstance() {
        return InstanceImpl.mInstance;
    }

    private static class InstanceImpl {
        private static final PlatformExternal mInstance = new PlatformExternal();
    }

    /**
     * Read by getGameInfo and getGameInfoRaw; values persist across enterGames calls, so a later
     * call overwrites the keys it carries and keeps older keys it lacks.
     */
    private final Map<String, Object> mGameInfo = new HashMap<>();

    /** Session sequence number for createOrder, used to discard stale responses. */
    private int mSessionSeq = 0;


    /**
     * Call after entering the game. Caches game parameters and reports to analytics and advert.
     * @param gameInfo { role_id, area_id, partition, plat_id, big_area, idip }
     */
    public void enterGames(Map<String, Object> gameInfo) {
        // A null map returns at once: nothing is cached, reported or restored.
        if (gameInfo == null) return;
        String[] cachedKeys = {"role_id", "area_id", "partition", "plat_id", "big_area", "idip"};
        for (String key : cachedKeys) {
            if (gameInfo.containsKey(key)) mGameInfo.put(key, gameInfo.get(key));
        }
        JMLog.i("PlatformExternal enterGames, gameInfo=" + mGameInfo);
        // Writes event_name into the caller's own map, and the whole map, not only the cached
        // keys, goes to analytics and advert.
        gameInfo.put("event_name", PlatformEvents.GAME_ROLE_ENTER);
        BaseModuleManager.getInstance().sendInner("platform", "analytics", "enterGameEvent", gameInfo);
        BaseModuleManager.getInstance().sendInner("platform", "advert", "enterGames", gameInfo);

        // Sends a heartbeat with true, then asks the pay channel, if any, to restore unfinished
        // purchases.
        PlatformInternal.getInstance().reportHeartbeat(true);

        // Restore unfinished purchases after entering game
        PlatformTemplate payChannel = PlatformImpl.getInstance().payTemplate();
        if (payChannel != null) {
            payChannel.restorePurchases();
        }
    }

    /**
     * Call when a role is created.
     */
    public void createRole(Map<String, Object> gameInfo) {
        // A null map is replaced, so the event is still sent carrying only event_name.
        if (gameInfo == null) gameInfo = new HashMap<>();
        gameInfo.put("event_name", PlatformEvents.GAME_ROLE_CREATE);
        BaseModuleManager.getInstance().sendInner("platform", "analytics", "createRoleEvent", gameInfo);
    }

    /**
     * Call when a role levels up.
     */
    public void roleLevelUp(Map<String, Object> gameInfo) {
        // Same null handling as createRole.
        if (gameInfo == null) gameInfo = new HashMap<>();
        gameInfo.put("event_name", PlatformEvents.GAME_ROLE_LEVEL_UP);
        BaseModuleManager.getInstance().sendInner("platform", "analytics", "roleLevelUpEvent", gameInfo);
    }

    /**
     * Returns the cached object as stored, or null when the key was never cached.
     */
    public Object getGameInfoRaw(String key) {
        return mGameInfo.get(key);
    }

    /**
     * For example, a cached Integer 1001 under role_id gives "1001"; a missing key gives
     * defaultValue.
     */
    public String getGameInfo(String key, String defaultValue) {
        Object v = mGameInfo.get(key);
        return v != null ? v.toString() : defaultValue;
    }


    /**
     * Create an order and dispatch to the appropriate payment channel based on payment_mode.
     */
    public void createOrder(Map<String, Object> params) {
        JMLog.i("PlatformExternal createOrder, params: " + params);

        // Each call takes the next number: if calls 1 and 2 overlap and response 1 arrives after
        // call 2 started, 1 != 2 and that response is dropped.
        final int seq = ++mSessionSeq;

        String url = PlatformInternal.getInstance().getCreateOrderUrl();
        // Starts the pay session here, so the order's unique_id is the one its pay events carry.
        PlatformInternal.getInstance().beginPaySession();
        JSONObject body = PlatformInternal.getInstance().buildCreateOrderBody(params);

        PlatformInternal.getInstance().createOrder(url, body, params,
                new PlatformInternal.CreateOrderCallback() {
                    @Override
                    public void onSuccess(JSONObject response, Map<String, Object> extra) {
                        // Compares the captured number with the latest one so that only the most
                        // recent createOrder can launch payment.
                        if (seq != mSessionSeq) {
                            JMLog.w("PlatformExternal stale createOrder response, ignore (seq=" + seq + ")");
                            return;
                        }
                        dispatchByPaymentMode(response, extra);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        if (seq != mSessionSeq) {
                            JMLog.w("PlatformExternal stale createOrder failure, ignore (seq=" + seq + ")");
                            return;
                        }
                        // A failure of the current order is reported with no order info.
                        fireCreateOrderFail(errorMsg, null);
                    }
                });
    }

    /**
     * Dispatch to pay channel based on payment_mode from the createOrder response.
     *
     * @param response createOrder response (contains order_id, payment_mode, store_direct, cashier)
     * @param params   Original createOrder parameters
     */
    private void dispatchByPaymentMode(JSONObject response, Map<String, Object> params) {
        try {
            // A missing payment_mode reads as 0, which falls into the unsupported branch.
            int paymentMode = response.optInt("payment_mode", 0);
            JSONObject storeDirect = response.optJSONObject("store_direct");
            JSONObject cashier     = response.optJSONObject("cashier");

            JMLog.i("PlatformExternal createOrder success, orderId=" +
                    response.optString("order_id", "") + " payment_mode=" + paymentMode);

            // Checked after the order exists; without a pay channel the order is reported as
            // failed.
            PlatformTemplate payChannel = PlatformImpl.getInstance().payTemplate();
            if (payChannel == null) {
                JMLog.e("PlatformExternal createOrder: no pay channel to delegate");
                fireCreateOrderFail("no pay channel", null);
                return;
            }

            // Mode 1 needs store_direct and mode 2 needs cashier; both launchers receive the extra
            // map from the callback as params.
            if (paymentMode == 1) {
                if (storeDirect == null) {
                    JMLog.e("PlatformExternal createOrder: payment_mode=1 but store_direct is null");
                    fireCreateOrderFail("store_direct is null", null);
                    return;
                }
                JMLog.i("PlatformExternal delegate launchStorePay, storeDirect=" + storeDirect);
                payChannel.launchStorePay(storeDirect, params);
            } else if (paymentMode == 2) {
                if (cashier == null) {
                    JMLog.e("PlatformExternal createOrder: payment_mode=2 but cashier is null");
                    fireCreateOrderFail("cashier is null", null);
                    return;
                }
                JMLog.i("PlatformExternal delegate launchCashierPay, cashier=" + cashier);
                payChannel.launchCashierPay(cashier, params);
            } else {
                JMLog.e("PlatformExternal createOrder: unsupported payment_mode=" + paymentMode);
                fireCreateOrderFail("unsupported payment_mode: " + paymentMode, null);
            }
        } catch (Exception e) {
            // Any exception thrown while dispatching, including one from a null response, becomes
            // a pay failure whose message starts with "dispatch failed: ".
            JMLog.e("PlatformExternal dispatchByPaymentMode failed: " + e.getMessage());
            fireCreateOrderFail("dispatch failed: " + e.getMessage(), null);
        }
    }


    /** Report a createOrder failure via the pay callback channel. */
    private void fireCreateOrderFail(String errorMsg, JSONObject orderInfo) {
        // All createOrder failures share code 1002; only the message tells the causes apart.
        PlatformCallback.getInstance().payCallback(1002, errorMsg, orderInfo);
    }
}
