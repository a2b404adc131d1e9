package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calteren.cyrino.bridge.GameTest;
import com.calteren.cyrino.bridge.Host;

import org.json.JSONObject;

import standin.server.StandInServer;

/** Steps of the CalteRen login screens as a player takes them, shared by the login and bind tests. */
public abstract class LoginGame extends GameTest {

    /** The game's call of platform/func; returns the message mark to await its callback from. */
    protected int call(String func) {
        int from = Host.mark();
        game().call("platform", func, "{}");
        host.idle(400);
        // A login first waits for the region agreement check (its first HTTPS request may take a while).
        for (int i = 0; i < 50 && func.matches("login|switchAccount") && host.views().isEmpty()
                && host.awaitMessage(from, m -> m.contains("\"funcName\":\"login\""), 0) == null; i++) {
            host.idle(100);
        }
        return from;
    }

    /** Whether a view with this text shows within 10 s (screens come after requests). */
    protected boolean awaitShown(String text) {
        for (int i = 0; i < 100 && !shown(text); i++) {
            host.idle(100);
        }
        return shown(text);
    }

    /** Clicks the view with this text once it shows. */
    protected boolean tap(String text) {
        awaitShown(text);
        return host.click(text);
    }

    protected boolean shown(String text) {
        for (String line : host.views()) {
            if (line.contains("\"" + text + "\"")) {
                return true;
            }
        }
        return false;
    }

    /** From the entry screen: the email tab, the code the stand-in sent, "Sign in"; returns platform/login. */
    protected JSONObject emailLogin(int from, String email) {
        assertTrue(tap("Email"));
        assertTrue(tap("Email"));
        assertTrue(host.type("Enter your email", email));
        assertTrue(tap("Get code"));
        assertTrue(host.type("Enter the verification code", sentCode(email)));
        assertTrue(tap("Sign in"));
        return awaitCallback(from, "platform", "login");
    }

    /** The last code the stand-in printed for an address containing {@code address}. */
    protected String sentCode(String address) {
        for (int i = 0; i < 100; i++) {
            synchronized (StandInServer.LOG) {
                for (int j = StandInServer.LOG.size() - 1; j >= 0; j--) {
                    String line = StandInServer.LOG.get(j);
                    if (line.startsWith("code for ") && line.contains(address)) {
                        return line.substring(line.lastIndexOf(' ') + 1);
                    }
                }
            }
            host.idle(50);
        }
        throw new AssertionError("no code sent to " + address);
    }

    protected static JSONObject data(JSONObject callback) throws Exception {
        return new JSONObject(callback.getString("data"));
    }

    protected static void assertCode(int code, JSONObject callback) throws Exception {
        assertEquals(callback.toString(), code, callback.getInt("code"));
    }
}
