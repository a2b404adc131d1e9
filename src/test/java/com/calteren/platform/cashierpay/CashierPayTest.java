package com.calteren.platform.cashierpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calteren.cyrino.bridge.Host;
import com.calteren.cyrino.module.platform.PlatformInternal;
import com.calteren.jm.analytics.database.AnalyticsDatabase;
import com.calteren.jm.base.JMBase;
import com.calteren.platform.cyrino.joymakerglobal.LoginGame;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.server.AgreementEndpoints;
import standin.server.AnalyticsEndpoints;
import standin.server.OrderEndpoints;

/** Jobs 15-18: pay and createOrder through the web cashier, the product list, role events; order failures. */
public class CashierPayTest extends LoginGame {
    private static final String ROLE = "{\"role_id\":\"1001\",\"area_id\":\"1\",\"partition\":\"2\",\"plat_id\":\"1\",\"big_area\":\"a\",\"idip\":\"x\"}";
    private static final String ORDER = "{\"product_id\":\"gem_60\",\"product_name\":\"60 gems\",\"amount\":\"0.99\","
            + "\"currency\":\"USD\",\"base_amount\":\"0.99\",\"base_currency\":\"USD\",\"client_amount\":\"0.99\","
            + "\"client_currency\":\"USD\",\"game_order_id\":\"G1\"}";

    @Before
    public void noAgreementNeeded() {
        AgreementEndpoints.required = false;
    }

    private void loginAndEnterGame() throws Exception {
        init();
        assertCode(0, emailLogin(call("login"), "payer@example.com"));
        game().call("platform", "enterGames", ROLE);
    }

    /** Sends the order by func; checks the order, the browser on the cashier and the tip; Accept gives 3. */
    private JsonObject payThroughTheCashier(String func) throws Exception {
        int from = Host.mark();
        game().call("platform", func, ORDER);
        host.idle(500);
        assertEquals(1, OrderEndpoints.ORDERS.size());
        String orderId = OrderEndpoints.ORDERS.keySet().iterator().next();
        JsonObject order = OrderEndpoints.ORDERS.remove(orderId);
        assertEquals(1001, order.get("role_id").getAsLong());
        Intent browser = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://localhost:8443/cashier?order_id=" + orderId, browser.getDataString());
        assertTrue(shown("Please finish the payment in your browser, then come back to the game."));
        assertTrue(host.click("OK"));
        JSONObject pay = awaitCallback(from, "platform", "pay");
        assertCode(3, pay);
        assertEquals("pay unknown", pay.getString("msg"));
        assertEquals(orderId, data(pay).getString("order_id"));
        return order;
    }

    @Test
    public void payOpensTheCashierOfTheOrderAndAcceptReportsPayUnknown() throws Exception {
        loginAndEnterGame();
        JsonObject order = payThroughTheCashier("pay");
        assertEquals("web", order.get("scene").getAsString());
        assertEquals(2, order.get("pay_entry_mode").getAsInt());
    }

    @Test
    public void createOrderGoesToTheCashierUnderThePaySessionOfItsOrder() throws Exception {
        loginAndEnterGame();
        JsonObject order = payThroughTheCashier("createOrder");
        assertEquals("app", order.get("scene").getAsString());
        assertEquals(order.get("unique_id").getAsString(), PlatformInternal.getInstance().getPayUniqueId());
    }

    @Test
    public void productListIsNotSupported() throws Exception {
        init();
        int from = Host.mark();
        game().call("platform", "getProductList", "{}");
        JSONObject list = awaitCallback(from, "platform", "getProductList");
        assertCode(1003, list);
        assertEquals("[]", list.getString("data"));
    }

    @Test
    public void roleEventsReachAnalyticsWithTheRole() {
        init();
        game().call("platform", "enterGames", ROLE);
        game().call("platform", "createRole", "{\"role_id\":\"1001\",\"role_name\":\"Kyo\"}");
        game().call("platform", "roleLevelUp", "{\"role_id\":\"1001\",\"role_level\":\"2\"}");
        for (String event : new String[] {"game_role_enter", "game_role_create", "game_role_level_up"}) {
            assertTrue(event, analyticsGot(event));
        }
    }

    /** Whether analytics keeps or has sent the event, with the role. */
    private boolean analyticsGot(String event) {
        for (int i = 0; i < 100; i++, host.idle(50)) {
            for (JsonObject sent : AnalyticsEndpoints.EVENTS) {
                if (event.equals(sent.get("event_name").getAsString()) && sent.toString().contains("1001")) {
                    return true;
                }
            }
            for (AnalyticsDatabase.PendingEvent row : AnalyticsDatabase.getInstance(JMBase.getAppContext()).query(0)) {
                if (event.equals(row.eventName) && row.entity.contains("1001")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void orderCreationFailuresReport1002Once() throws Exception {
        init();
        assertFailure("please log in first");
        assertCode(0, emailLogin(call("login"), "payer@example.com"));
        assertFailure("role_id is required (enterGames first)");
        game().call("platform", "enterGames", ROLE);
        OrderEndpoints.failWith = "order service down";
        assertFailure("order service down");
        OrderEndpoints.failWith = null;
        OrderEndpoints.paymentMode = 1;
        assertFailure("unsupported payment_mode: 1");
    }

    private void assertFailure(String reason) throws Exception {
        int from = Host.mark();
        game().call("platform", "pay", ORDER);
        JSONObject pay = awaitCallback(from, "platform", "pay");
        assertCode(1002, pay);
        assertTrue(pay.getString("msg"), pay.getString("msg").endsWith(reason));
        host.idle(300);
        int results = 0;
        synchronized (UnityPlayer.sent) {
            for (String message : UnityPlayer.sent.subList(from, UnityPlayer.sent.size())) {
                results += message.contains("\"funcName\":\"pay\"") ? 1 : 0;
            }
        }
        assertEquals("one result a pay", 1, results);
    }
}
