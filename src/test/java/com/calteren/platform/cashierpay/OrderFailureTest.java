/*
 * Checks that each way order creation can fail ends a pay call with code 1002 and the reason, and
 * that no second pay result follows. The steps run in order on one game: before login, logged in
 * without a role, with the order server failing, and with payment mode 1. Each precondition is
 * only met after its own failure has been checked.
 */
package com.calteren.platform.cashierpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calteren.cyrino.bridge.Host;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;

import standin.server.OrderEndpoints;

/** Jobs 15-16's failures: each ends the pay with one 1002 and the server's reason. */
public class OrderFailureTest extends CashierGame {

    @Test
    public void orderCreationFailuresReport1002Once() throws Exception {
        init();
        assertFailure("pay", "please log in first");
        login();
        assertFailure("pay", "role_id is required (enterGames first)");
        game().call("platform", "enterGames", ROLE);
        // failWith makes the order endpoint fail with this text until it is set back to null.
        OrderEndpoints.failWith = "order service down";
        assertFailure("pay", "order service down");
        assertFailure("createOrder", "order service down");
        OrderEndpoints.failWith = null;
        OrderEndpoints.paymentMode = 1;
        assertFailure("pay", "unsupported payment_mode: 1");
    }

    private void assertFailure(String func, String reason) throws Exception {
        int from = Host.mark();
        game().call("platform", func, ORDER);
        JSONObject pay = awaitCallback(from, "platform", "pay");
        assertCode(1002, pay);
        // Uses endsWith because the message can carry text before the reason.
        assertTrue(pay.getString("msg"), pay.getString("msg").endsWith(reason));
        // Waits so that a late second result would be counted.
        host.idle(300);
        int results = 0;
        // Locks the list while reading it, because other threads can add to it.
        synchronized (UnityPlayer.sent) {
            for (String message : UnityPlayer.sent.subList(from, UnityPlayer.sent.size())) {
                // Counts messages since the mark that name pay. Exactly one is expected, even for
                // createOrder.
                results += message.contains("\"funcName\":\"pay\"") ? 1 : 0;
            }
        }
        assertEquals("one result a pay", 1, results);
    }
}
