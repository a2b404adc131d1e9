package com.calteren.cyrino.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The start, the game's calls through the bridge, and the permission plug-in behind them (jobs 1-4, 23). */
public class BridgeTest extends GameTest {

    @Test
    public void permissionCheckAndRequestGoThroughTheActivityResult() throws Exception {
        init();
        int from = Host.mark();
        game().call("permission", "check", "{\"permission\":\"android.permission.CAMERA\"}");
        assertEquals("denied", new JSONObject(awaitCallback(from, "permission", "check").getString("data")).getString("status"));

        from = Host.mark();
        game().call("permission", "request", "{\"permission\":\"android.permission.CAMERA\"}");
        assertTrue(host.answerPermission(false));
        JSONObject denied = awaitCallback(from, "permission", "request");
        assertEquals(1, denied.getInt("code"));

        from = Host.mark();
        game().call("permission", "request", "{\"permission\":\"android.permission.CAMERA\"}");
        assertTrue(host.answerPermission(true));
        JSONObject granted = awaitCallback(from, "permission", "request");
        assertEquals(0, granted.getInt("code"));
        assertEquals("granted", new JSONObject(granted.getString("data")).getString("status"));
        from = Host.mark();
        game().call("permission", "check", "{\"permission\":\"android.permission.CAMERA\"}");
        assertEquals(0, awaitCallback(from, "permission", "check").getInt("code"));
    }

    @Test
    public void badJsonStillCallsWithEmptyParamsAndUnknownFuncsAnswer() throws Exception {
        init();
        int from = Host.mark();
        game().call("permission", "request", "{not json");
        assertEquals("invalid permission: empty", awaitCallback(from, "permission", "request").getString("msg"));

        from = Host.mark();
        game().call("permission", "bogus", "{}");
        assertEquals(1, awaitCallback(from, "permission", "bogus").getInt("code"));
    }
}
