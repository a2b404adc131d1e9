package com.calteren.platform.cashierpay;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.Test;

/** Job 15: pay creates the order with the role, opens its cashier page and reports "pay unknown" on OK. */
public class CashierPayTest extends CashierGame {

    @Test
    public void payOpensTheCashierOfTheOrderAndOkReportsPayUnknown() throws Exception {
        init();
        login();
        game().call("platform", "enterGames", ROLE);
        JsonObject order = payThroughTheCashier("pay");
        assertEquals("web", order.get("scene").getAsString());
        assertEquals(2, order.get("pay_entry_mode").getAsInt());
    }
}
