/*
 * Base for the cashier pay tests: it logs a player in and drives one pay call from start to end.
 * payThroughTheCashier marks the UnityPlayer message log, calls the platform func with ORDER, and
 * waits for the server to record the order. It then checks the browser intent and the tip, presses
 * OK, and reads the pay result sent back after the mark. It asserts the order map holds exactly
 * one order, so it only passes when no earlier order is in the map.
 */
package com.calteren.platform.cashierpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calteren.cyrino.bridge.Host;
import com.calteren.platform.cyrino.joymakerglobal.LoginGame;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import standin.server.OrderEndpoints;

/** A logged-in player in the game, paying through the web cashier. */
public abstract class CashierGame extends LoginGame {
    /**
     * role_id 1001 is what payThroughTheCashier expects on the recorded order, so enterGames must
     * be called with ROLE first.
     */
    protected static final String ROLE = "{\"role_id\":\"1001\",\"area_id\":\"1\",\"partition\":\"2\",\"plat_id\":\"1\",\"big_area\":\"a\",\"idip\":\"x\"}";
    protected static final String ORDER = "{\"product_id\":\"gem_60\",\"product_name\":\"60 gems\",\"amount\":\"0.99\","
            + "\"currency\":\"USD\",\"base_amount\":\"0.99\",\"base_currency\":\"USD\",\"client_amount\":\"0.99\","
            + "\"client_currency\":\"USD\",\"game_order_id\":\"G1\"}";

    protected void login() throws Exception {
        int from = call("login");
        // Waits up to 5 s for the login screen before signing in by email.
        for (int i = 0; i < 50 && !shown("Guest sign-in"); i++) {
            host.idle(100);
        }
        assertCode(0, emailLogin(from, "payer@example.com"));
    }

    /** Sends the order by func; checks the order, the browser on the cashier and the tip; OK gives 3. */
    protected JsonObject payThroughTheCashier(String func) throws Exception {
        int from = Host.mark();
        game().call("platform", func, ORDER);
        // Waits up to 5 s for the first order, then 300 ms more so that a second order would show
        // up in the size check.
        for (int i = 0; i < 50 && OrderEndpoints.ORDERS.isEmpty(); i++) {
            host.idle(100);
        }
        host.idle(300);
        assertEquals(1, OrderEndpoints.ORDERS.size());
        String orderId = OrderEndpoints.ORDERS.keySet().iterator().next();
        JsonObject order = OrderEndpoints.ORDERS.get(orderId);
        assertEquals(1001, order.get("role_id").getAsLong());
        host.top();
        // The last started intent is taken as the browser launch.
        Intent browser = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://localhost:8443/cashier?order_id=" + orderId, browser.getDataString());
        assertTrue(shown("Please finish the payment in your browser, then come back to the game."));
        assertTrue(host.click("OK"));
        JSONObject pay = awaitCallback(from, "platform", "pay");
        // Code 3 with "pay unknown": pressing OK does not confirm the payment.
        assertCode(3, pay);
        assertEquals("pay unknown", pay.getString("msg"));
        assertEquals(orderId, data(pay).getString("order_id"));
        return order;
    }
}
