/*
 * Tracks events through the bridge and watches two places: AnalyticsEndpoints.EVENTS, which the
 * server side received, and the library's pending-event table in AnalyticsDatabase. An event
 * counts as delivered once it has been received and is no longer stored. The first test covers
 * real-time sending, sending on the periodic poll, and keeping events while the server is stopped.
 * The second test compares the bridge's JSON snapshots with DevicesUtil and the app context.
 */
package com.calteren.jm.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calteren.cyrino.bridge.GameTest;
import com.calteren.jm.analytics.database.AnalyticsDatabase;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.DevicesUtil;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;

import java.util.function.BooleanSupplier;

import standin.server.AnalyticsEndpoints;
import standin.server.StandInServer;

/** Job 21: events tracked through the bridge reach the analytics stand-in and leave SQLite; the snapshots. */
public class AnalyticsTest extends GameTest {

    @Test
    public void eventsAreSentNowOrOnThePollAndKeptWhileTheServerIsDown() {
        init();
        game().call("analytics", "trackEvent", "{\"event_name\":\"level_up\",\"level\":\"3\",\"is_real_time\":true}");
        // With is_real_time the event must be sent and removed from the table within 10 s.
        assertTrue(until(() -> sent("level_up") && !stored("level_up"), 10_000));
        JsonObject event = received("level_up");
        // Extra keys such as level arrive under event_value as strings.
        assertEquals("3", event.getAsJsonObject("event_value").get("level").getAsString());
        assertEquals(DevicesUtil.getDeviceID(JMBase.getAppContext()), event.getAsJsonObject("ids").get("device_id").getAsString());

        // Without is_real_time the event is first only stored, and the 20 s limit below leaves
        // room for the 15 s poll.
        game().call("analytics", "trackEvent", "{\"event_name\":\"shop_open\"}");
        assertTrue(until(() -> stored("shop_open"), 5_000));
        assertTrue("sent by the 15 s poll", until(() -> sent("shop_open") && !stored("shop_open"), 20_000));

        StandInServer.stop();
        game().call("analytics", "trackEvent", "{\"event_name\":\"offline_buy\",\"is_real_time\":true}");
        assertTrue(until(() -> stored("offline_buy"), 5_000));
        // Three seconds of idling give the library time to try sending; the row must survive that
        // attempt.
        host.idle(3_000);
        assertTrue("kept while the server is down", stored("offline_buy"));
        StandInServer.start();
        // After the restart the stored event must go out and leave the table.
        assertTrue("sent once the server is back", until(() -> sent("offline_buy") && !stored("offline_buy"), 20_000));
    }

    @Test
    public void snapshotsHoldTheCurrentIdsAndEnvironment() throws Exception {
        init();
        JSONObject ids = new JSONObject(game().callString("analytics", "getIdInfoJson", "{}"));
        assertEquals(DevicesUtil.getDeviceID(JMBase.getAppContext()), ids.getString("device_id"));
        assertEquals(DevicesUtil.getEventLifeId(), ids.getString("event_life_id"));
        JSONObject envs = new JSONObject(game().callString("analytics", "getEnvJson", "{}"));
        assertEquals(JMBase.getAppContext().getPackageName(), envs.getString("package_bundle_id"));
        // This code comes from the app's configuration under test.
        assertEquals("kof_sea", envs.getString("package_game_code"));
        assertEquals("Android", envs.getString("device_platform"));
        JSONObject entity = new JSONObject(game().callString("analytics", "getAnalyticEntityJson", "{}"));
        // The entity snapshot embeds the same envs values as getEnvJson.
        assertEquals(envs.getString("package_code"), entity.getJSONObject("envs").getString("package_code"));
        assertTrue(new JSONObject(game().callString("analytics", "getAdInfoJson", "{}")).has("appsflyer_id"));
    }

    private static boolean sent(String name) {
        return received(name) != null;
    }

    /**
     * Returns the first received event with this name, or null if there is none.
     */
    private static JsonObject received(String name) {
        for (JsonObject event : AnalyticsEndpoints.EVENTS) {
            if (name.equals(event.get("event_name").getAsString())) {
                return event;
            }
        }
        return null;
    }

    private static boolean stored(String name) {
        // True if any pending row returned by the query has this event name.
        for (AnalyticsDatabase.PendingEvent row : AnalyticsDatabase.getInstance(JMBase.getAppContext()).query(0)) {
            if (name.equals(row.eventName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the condition before the deadline, so a condition that is already true returns at
     * once. Each round idles the host 100 ms so the library's queued work can run.
     */
    private boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            host.idle(100);
        }
        return true;
    }
}
