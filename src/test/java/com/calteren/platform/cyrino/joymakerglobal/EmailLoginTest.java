/*
 * Checks the init callback and that the entry screen lists all five sign-in entries. It then runs
 * an email login where a wrong code first shows a toast and gives no login callback. The correct
 * code then yields code 0 with the account data, and the screen closes.
 */
package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calteren.cyrino.bridge.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 5: init, then the entry screen and an email login with the sent code (a wrong one first). */
public class EmailLoginTest extends LoginGame {

    @Test
    public void initThenEmailLoginWithTheSentCodeAfterAWrongOne() throws Exception {
        init();
        // Awaited from mark 0, the start of the message log, because no mark was taken before
        // init().
        assertCode(0, awaitCallback(0, "platform", "init"));
        int from = call("login");
        assertTrue(awaitShown("Choose a sign-in method"));
        for (String entry : new String[] {"Email", "Sign in with Google", "Sign in with Apple", "Sign in with LINE", "Guest sign-in"}) {
            assertTrue(entry, shown(entry));
        }
        assertTrue(tap("Email"));
        // Tapped twice, the same sequence LoginGame.emailLogin uses to reach the email input.
        assertTrue(tap("Email"));
        assertTrue(host.type("Enter your email", "ann@example.com"));
        assertTrue(tap("Get code"));
        String code = sentCode("ann@example.com");
        // The wrong code is the sent one plus one modulo 1,000,000, padded to six digits, so it
        // always differs: 123456 becomes 123457 and 999999 becomes 000000.
        assertTrue(host.type("Enter the verification code", String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000)));
        assertTrue(tap("Sign in"));
        // Idles so the rejection toast is shown before it is read.
        host.idle(1500);
        assertEquals("invalid verification code", ShadowToast.getTextOfLatestToast());
        assertNull(host.awaitCallback(from, "platform", "login", 10));

        assertTrue(host.type("Enter the verification code", code));
        assertTrue(tap("Sign in"));
        JSONObject login = awaitCallback(from, "platform", "login");
        assertCode(0, login);
        JSONObject ou = data(login);
        assertEquals(32, ou.getInt("channel_id"));
        assertEquals("ann@example.com", ou.getString("account_name"));
        assertFalse(ou.getString("token").isEmpty());
        // No view reading "Sign in" remains, so the login screen closed after success.
        assertFalse(shown("Sign in"));
        assertFalse(game().callBool("platform", "isGuestLogin", "{}"));
    }
}
