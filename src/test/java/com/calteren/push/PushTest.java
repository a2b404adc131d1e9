package com.calteren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calteren.cyrino.bridge.GameTest;
import com.calteren.jm.fcmpush.FcmPushService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import standin.server.PushEndpoints;
import standin.server.StandInServer;

/** Job 25: the FCM token registered for the logged-in account, unregistered at logout, registered again when refreshed. */
public class PushTest extends GameTest {

    /** A guest login on the OU stand-in, as the platform does it; returns the OU session token. */
    private static String ouToken(String device) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:8443/sdk/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("channel_id=3&identity=" + device).getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("data").getString("token");
    }

    private String fcmToken() {
        return game().getSharedPreferences("standin_firebase_messaging", Context.MODE_PRIVATE).getString("token", null);
    }

    private boolean awaitServer(Predicate<String> test) {
        for (int i = 0; i < 100; i++) {
            synchronized (StandInServer.LOG) {
                if (StandInServer.LOG.stream().anyMatch(test)) return true;
            }
            host.idle(50);
        }
        return false;
    }

    @Test
    public void tokenIsRegisteredForTheLoginUnregisteredAtLogoutAndAgainWhenRefreshed() throws Exception {
        String session = ouToken("device-1");
        String account = standin.server.OuEndpoints.accountIdOfToken(session);
        // The login arrives before the FCM token: nothing is sent until the token comes, then it is registered.
        game().CYRINOInit("Game", "OnCYRINOCallback");
        game().call("push", "onLoginSuccess", "{\"token\":\"" + session + "\"}");
        host.idle(100);
        String token = fcmToken();
        assertNotNull(token);
        assertTrue(awaitServer(l -> l.contains(token + " for account " + account)));
        assertEquals(account, PushEndpoints.DEVICES.get(token));
        assertFalse(StandInServer.LOG.stream().anyMatch(l -> l.startsWith("push register refused")));

        game().call("push", "onLogout", "{}");
        assertTrue(awaitServer(l -> l.equals("push token unregistered: " + token + " of account " + account)));
        assertFalse(PushEndpoints.DEVICES.containsKey(token));

        // A refreshed token without a login token is kept but not sent; the next login registers it.
        FcmPushService service = Robolectric.buildService(FcmPushService.class).create().get();
        service.onNewToken("fcm-refreshed-1");
        host.idle(300);
        assertFalse(PushEndpoints.DEVICES.containsKey("fcm-refreshed-1"));
        game().call("push", "onLoginSuccess", "{\"token\":\"" + session + "\"}");
        assertTrue(awaitServer(l -> l.contains("fcm-refreshed-1 for account " + account)));
        service.onNewToken("fcm-refreshed-2");
        assertTrue(awaitServer(l -> l.contains("fcm-refreshed-2 for account " + account)));
    }
}
