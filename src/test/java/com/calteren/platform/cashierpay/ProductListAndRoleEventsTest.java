/*
 * Checks two cashier platform calls: getProductList answers with 1003, and the three role calls
 * produce analytics events that carry role id 1001. analyticsGot looks in both places an event can
 * be: the events the server received and the rows still pending in AnalyticsDatabase.
 */
package com.calteren.platform.cashierpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calteren.cyrino.bridge.Host;
import com.calteren.jm.analytics.database.AnalyticsDatabase;
import com.calteren.jm.base.JMBase;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;

import standin.server.AnalyticsEndpoints;

/** Jobs 17 and 18: the cashier has no product list; the role events reach analytics with the role. */
public class ProductListAndRoleEventsTest extends CashierGame {

    @Test
    public void productListIsNotSupported() throws Exception {
        init();
        int from = Host.mark();
        game().call("platform", "getProductList", "{}");
        JSONObject list = awaitCallback(from, "platform", "getProductList");
        // 1003 with an empty JSON array as data, and no login is needed.
        assertCode(1003, list);
        assertEquals("not supported by cashier", list.getString("msg"));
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
        // Retries up to 100 times with a 50 ms idle between checks, about 5 s in total.
        for (int i = 0; i < 100; i++, host.idle(50)) {
            for (JsonObject sent : AnalyticsEndpoints.EVENTS) {
                // Matches "1001" anywhere in the event JSON, not in a specific field.
                if (event.equals(sent.get("event_name").getAsString()) && sent.toString().contains("1001")) {
                    return true;
                }
            }
            // query(0) fetches every pending row, and entity holds the event body as text.
            for (AnalyticsDatabase.PendingEvent row : AnalyticsDatabase.getInstance(JMBase.getAppContext()).query(0)) {
                if (event.equals(row.eventName) && row.entity.contains("1001")) {
                    return true;
                }
            }
        }
        return false;
    }
}
