/*
 * Signs in with Google, Apple and LINE from the entry screen in turn, and checks each login's
 * account name. Between logins it uses switchAccount and "Use another account".
 */
package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Job 5: the entry screen's Google, Apple and LINE buttons, each ending in platform/login 0 for its account. */
public class PlatformSocialLoginTest extends LoginGame {

    @Test
    public void googleAppleAndLineLogins() throws Exception {
        init();
        int from = call("login");
        assertTrue(tap("Sign in with Google"));
        JSONObject google = awaitCallback(from, "platform", "login");
        assertCode(0, google);
        assertEquals("player@gmail.com", data(google).getString("account_name"));

        // switchAccount opens the history screen; "Use another account" leads back to the entry
        // screen with the social buttons.
        from = call("switchAccount");
        assertTrue(tap("Use another account"));
        assertTrue(tap("Sign in with Apple"));
        JSONObject apple = awaitCallback(from, "platform", "login");
        assertCode(0, apple);
        assertEquals("player@icloud.com", data(apple).getString("account_name"));

        // Same route again, so the LINE login also starts from the entry screen rather than a
        // saved account.
        from = call("switchAccount");
        assertTrue(tap("Use another account"));
        assertTrue(tap("Sign in with LINE"));
        JSONObject line = awaitCallback(from, "platform", "login");
        assertCode(0, line);
        assertEquals("player.line", data(line).getString("account_name"));
    }
}
