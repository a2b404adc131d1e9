/*
 * Logs in with Google, then switches to a guest, and runs bindAccount three times from that guest.
 * Closing the entry screen reports code 2, and Google is refused with code 1 because that account
 * is already in use. Apple binds with code 0.
 */
package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Job 9: closing the bind entry gives 2; a Google account used elsewhere is refused (1); Apple binds (0). */
public class BindSocialTest extends LoginGame {

    @Test
    public void closeRefusedGoogleThenApple() throws Exception {
        init();
        int from = call("login");
        assertTrue(tap("Sign in with Google"));
        assertCode(0, awaitCallback(from, "platform", "login"));
        // switchAccount, then "Use another account" and guest sign-in, replaces the Google session
        // so the binds start from a guest.
        from = call("switchAccount");
        assertTrue(tap("Use another account"));
        assertTrue(tap("Guest sign-in"));
        assertCode(0, awaitCallback(from, "platform", "login"));

        from = call("bindAccount");
        assertTrue(tap("Close"));
        assertCode(2, awaitCallback(from, "platform", "bindAccount"));

        // Each attempt calls bindAccount anew and awaits from its own mark.
        from = call("bindAccount");
        assertTrue(tap("Sign in with Google"));
        JSONObject refused = awaitCallback(from, "platform", "bindAccount");
        assertCode(1, refused);
        assertEquals("player@gmail.com is already used by another account", refused.getString("msg"));

        from = call("bindAccount");
        assertTrue(tap("Sign in with Apple"));
        JSONObject apple = awaitCallback(from, "platform", "bindAccount");
        assertCode(0, apple);
        assertEquals("player@icloud.com", data(apple).getString("account_name"));
        assertEquals(6, data(apple).getInt("channel"));
    }
}
