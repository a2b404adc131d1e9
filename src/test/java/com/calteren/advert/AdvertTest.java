/*
 * Starts a test game and checks the advert plug-ins through their captured log lines. After init,
 * it checks that AppsFlyer logged its launch with the uid and that an AppEventsLogger was created.
 * It then checks that the analytics module's ad info reports the AppsFlyer uid and the Firebase
 * instance id. Next it sends a login and a role entry to the advert module from "platform".
 * Finally it expects each SDK to log the matching login, customer, role and user-id lines.
 */
package com.calteren.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.calteren.cyrino.bridge.GameTest;
import com.calteren.cyrino.core.Base.BaseModuleManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/** Job 26: the advert plug-ins start, hand their ids to analytics, and log the login and role events. */
public class AdvertTest extends GameTest {

    /**
     * True if any log line kept under the tag starts with the prefix; only presence is checked,
     * not order or count.
     */
    private static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(start));
    }

    @Test
    public void advertPluginsStartWithIdsForAnalyticsAndLogLoginAndRoleEvents() throws Exception {
        init();
        // Gives the plug-ins' start-up work 200 ms of host time before any log is read.
        host.idle(200);
        String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(game());
        assertTrue(logged("AppsFlyerLib", "launch 1 uid=" + uid));
        assertTrue(logged("AppEventsLogger", "logger for "));
        JSONObject ad = new JSONObject(game().callString("analytics", "getAdInfoJson", "{}"));
        assertEquals(uid, ad.getString("appsflyer_id"));
        // firebase_id must equal the app_instance_id kept in shared preferences.
        assertEquals(game().getSharedPreferences("standin_firebase_analytics", Context.MODE_PRIVATE)
                .getString("app_instance_id", null), ad.getString("firebase_id"));

        Map<String, Object> login = new HashMap<>();
        login.put("account_id", "70000009");
        login.put("account_name", "guest");
        BaseModuleManager.getInstance().sendInner("platform", "advert", "reportAdvertLogin", login);
        Map<String, Object> role = new HashMap<>();
        role.put("role_id", "r-42");
        BaseModuleManager.getInstance().sendInner("platform", "advert", "enterGames", role);
        // Lets the queued login and role events run before their logs are checked.
        host.idle(200);
        assertTrue(logged("AppsFlyerLib", "event af_login {"));
        assertTrue(logged("AppsFlyerLib", "session customer=70000009"));
        // Role id and account id must appear together in one line, not just somewhere in the log.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").stream()
                .anyMatch(item -> item.msg.contains("role_id=r-42") && item.msg.contains("open_id=70000009")));
        assertTrue(logged("AppEventsLogger", "event login {"));
        assertTrue(logged("AppEventsLogger", "user id r-42"));
        assertTrue(logged("FirebaseAnalytics", "event login {"));
    }
}
