/*
 * Starts the game the way the host does and checks the bridge end to end. The start test reads the
 * module config from the app assets and checks the Robolectric log for each module's load line and
 * for the absence of a failure line for each plug-in. The other tests go through game().call and
 * await callbacks: a share sheet closed with back, a permission check and request answered through
 * Host.answerPermission, and malformed params together with an unknown function.
 */
package com.calteren.cyrino.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The start, the game's calls through the bridge, and the permission plug-in behind them (jobs 1-4, 23). */
public class BridgeTest extends GameTest {

    @Test
    public void startLoadsEveryModuleAndPlugInOfTheConfig() throws Exception {
        // The config is a JSON object of modules, each with module_name, module_class_name and an
        // optional sdk_list of plug-ins.
        String config;
        try (InputStream in = game().getAssets().open("jm_module_config.json")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Joins every log message into one newline-separated string so a single search covers the
        // whole start.
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            log.append(item.msg).append('\n');
        }
        JSONObject modules = new JSONObject(config);
        for (Iterator<String> it = modules.keys(); it.hasNext(); ) {
            JSONObject module = modules.getJSONObject(it.next());
            String name = module.getString("module_name");
            // The analytics module logs its class loading; every other module logs "module:
            // name_v" followed by its version.
            assertTrue(name, name.equals("analytics")
                    ? log.toString().contains("classLoading success: " + module.getString("module_class_name"))
                    : log.toString().contains("module: " + name + "_v"));
            JSONArray plugins = module.optJSONArray("sdk_list");
            for (int i = 0; plugins != null && i < plugins.length(); i++) {
                String plugin = plugins.getJSONObject(i).getString("plugin_class_name");
                // Throws ClassNotFoundException, failing the test, if the plug-in class is missing
                // from the classpath.
                Class.forName(plugin);
                // (?s) lets .* cross lines, while [^\n]* keeps the simple name and "fail" on the
                // same line; for a.b.FooPlugin it looks for "FooPlugin…fail".
                assertFalse(plugin, log.toString().matches("(?s).*" + plugin.substring(plugin.lastIndexOf('.') + 1) + "[^\n]*fail.*"));
            }
        }
    }

    @Test
    public void backClosesTheCancelableSdkViewFirst() throws Exception {
        init();
        int from = Host.mark();
        game().call("share", "shareText", "{\"text\":\"join me\"}");
        host.idle(200);
        assertTrue(host.views().toString().contains("Share to"));
        host.back();
        // Closing the sheet with back answers the call with code 2, and the game activity stays
        // open.
        assertEquals(2, awaitCallback(from, "share", "shareText").getInt("code"));
        assertFalse(game().isFinishing());
        // No labelled view remains in the top window once the sheet is gone.
        assertTrue(host.views().isEmpty());
    }

    @Test
    public void permissionCheckAndRequestGoThroughTheActivityResult() throws Exception {
        init();
        int from = Host.mark();
        game().call("permission", "check", "{\"permission\":\"android.permission.CAMERA\"}");
        // CAMERA is not granted at the start, so the check reports denied inside data.
        assertEquals("denied", new JSONObject(awaitCallback(from, "permission", "check").getString("data")).getString("status"));

        from = Host.mark();
        game().call("permission", "request", "{\"permission\":\"android.permission.CAMERA\"}");
        // answerPermission returns false when no request was recorded, so this also proves the
        // request reached the system dialog.
        assertTrue(host.answerPermission(false));
        JSONObject denied = awaitCallback(from, "permission", "request");
        assertEquals(1, denied.getInt("code"));

        from = Host.mark();
        game().call("permission", "request", "{\"permission\":\"android.permission.CAMERA\"}");
        // Allowing also grants the permission to the app, so the check that follows answers with
        // code 0.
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
        // Unparseable params are treated as empty, so the request still runs and answers with this
        // message.
        assertEquals("invalid permission: empty", awaitCallback(from, "permission", "request").getString("msg"));

        from = Host.mark();
        game().call("permission", "bogus", "{}");
        // An unknown function still gets a callback, with code 1.
        assertEquals(1, awaitCallback(from, "permission", "bogus").getInt("code"));
    }
}
