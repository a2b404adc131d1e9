/*
 * Signs in with a phone number from the email tab's phone input, then switches to a guest.
 * isGuestLogin is false for the phone account and true for the guest. After logout the next login
 * opens the account history screen.
 */
package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 5, 7 and 8: a phone login, then a guest login; isGuestLogin follows, logout clears, the next login shows the UI. */
public class PhoneAndGuestLoginTest extends LoginGame {

    @Test
    public void phoneLoginThenGuestLoginAndLogout() throws Exception {
        init();
        int from = call("login");
        assertTrue(tap("Email"));
        assertTrue(host.type("Enter your phone number", "81234567"));
        assertTrue(tap("Get code"));
        assertTrue(host.type("Enter the verification code", sentCode("81234567")));
        assertTrue(tap("Sign in"));
        JSONObject phone = awaitCallback(from, "platform", "login");
        assertCode(0, phone);
        // Only the suffix is checked, so the account name may carry a prefix before the typed
        // number.
        assertTrue(data(phone).getString("account_name").endsWith("81234567"));
        assertFalse(game().callBool("platform", "isGuestLogin", "{}"));

        from = call("switchAccount");
        assertTrue(tap("Use another account"));
        assertTrue(tap("Guest sign-in"));
        JSONObject guest = awaitCallback(from, "platform", "login");
        assertCode(0, guest);
        assertTrue(data(guest).getString("account_name").startsWith("Guest"));
        assertTrue(game().callBool("platform", "isGuestLogin", "{}"));

        // Once logged out, login must show the history screen rather than signing in on its own.
        assertTrue(game().callBool("platform", "logout", "{}"));
        from = call("login");
        assertTrue(awaitShown("Choose an account"));
    }
}
