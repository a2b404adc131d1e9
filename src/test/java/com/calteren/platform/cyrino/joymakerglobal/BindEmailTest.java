/*
 * Drives a guest login, then bindAccount through the email tab. An invalid address shows a toast
 * and leaves "Get code" working, and a wrong code shows a toast with no callback. The correct code
 * gives a bindAccount callback with the email account and makes isGuestLogin false, so a later
 * bindAccount is refused with code 1.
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

/** Job 9: a guest binds an email with the sent code; a bad email first leaves "Get code" working; then it is no guest. */
public class BindEmailTest extends LoginGame {

    @Test
    public void guestBindsAnEmail() throws Exception {
        init();
        int from = call("login");
        assertTrue(tap("Guest sign-in"));
        String guestId = data(awaitCallback(from, "platform", "login")).getString("account_id");

        // bindAccount opens the same entry screen as login, so the same screen text and tabs are
        // awaited.
        from = call("bindAccount");
        assertTrue(awaitShown("Choose a sign-in method"));
        assertTrue(tap("Email"));
        assertTrue(host.type("Enter your email", "not-an-email"));
        assertTrue(tap("Get code"));
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        assertTrue(host.type("Enter your email", "carl@example.com"));
        assertTrue(tap("Get code"));
        String code = sentCode("carl@example.com");
        // Picks a wrong code that can never equal the sent one: 111111 if the sent code is 000000,
        // otherwise 000000.
        assertTrue(host.type("Enter the verification code", "000000".equals(code) ? "111111" : "000000"));
        assertTrue(tap("Sign in"));
        // Idles so the verification request can answer and show its toast before the toast is
        // read.
        host.idle(1000);
        assertEquals("invalid verification code", ShadowToast.getTextOfLatestToast());
        // A 10 ms wait that must find no bindAccount callback, since a rejected code keeps the
        // bind open.
        assertNull(host.awaitCallback(from, "platform", "bindAccount", 10));
        assertTrue(host.type("Enter the verification code", code));
        assertTrue(tap("Sign in"));
        JSONObject bound = awaitCallback(from, "platform", "bindAccount");
        assertCode(0, bound);
        assertEquals("carl@example.com", data(bound).getString("account_name"));
        assertEquals(5, data(bound).getInt("channel"));
        assertFalse(data(bound).getString("account_id").isEmpty());
        assertFalse(game().callBool("platform", "isGuestLogin", "{}"));

        // A fresh mark, because the earlier bindAccount callback would otherwise match again.
        from = Host.mark();
        game().call("platform", "bindAccount", "{}");
        JSONObject again = awaitCallback(from, "platform", "bindAccount");
        assertCode(1, again);
        assertEquals("not guest login", again.getString("msg"));
        assertFalse(guestId.isEmpty());
    }
}
