package com.calteren.platform.cashierpay;

import static org.junit.Assert.assertEquals;

import com.calteren.cyrino.module.platform.PlatformInternal;
import com.google.gson.JsonObject;

import org.junit.Test;

/** Job 16: createOrder (PlatformExternal) hands a cashier order to the cashier, under the order's pay session. */
public class CreateOrderTest extends CashierGame {

    @Test
    public void createOrderOpensTheCashierUnderThePaySessionOfItsOrder() throws Exception {
        init();
        login();
        game().call("platform", "enterGames", ROLE);
        JsonObject order = payThroughTheCashier("createOrder");
        assertEquals("app", order.get("scene").getAsString());
        assertEquals(order.get("unique_id").getAsString(), PlatformInternal.getInstance().getPayUniqueId());
    }
}
