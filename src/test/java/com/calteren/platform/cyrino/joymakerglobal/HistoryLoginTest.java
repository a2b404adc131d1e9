/*
 * Logs in two email accounts in turn, then uses the switchAccount history screen. Only the latest
 * account shows until its entry is tapped to list the others. Removing the other account needs a
 * confirm, and Cancel keeps it. Signing in with the remaining account returns its account id.
 */
package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 5 and 6: the history screen lists saved accounts, deletes one after a confirm, adds one, logs in with one. */
public class HistoryLoginTest extends LoginGame {

    @Test
    public void savedAccountsAreListedDeletedAddedAndUsed() throws Exception {
        init();
        String ann = data(emailLogin(call("login"), "ann@example.com")).getString("account_id");
        int from = call("switchAccount");
        assertTrue(awaitShown("Choose an account"));
        assertTrue(tap("Use another account"));
        String bob = data(emailLogin(from, "bob@example.com")).getString("account_id");

        from = call("switchAccount");
        // At first only the most recent account is listed; tapping it shows the other saved
        // accounts.
        assertTrue(awaitShown("bob@example.com"));
        assertFalse(shown("ann@example.com"));
        assertTrue(tap("bob@example.com"));
        assertTrue(awaitShown("ann@example.com"));
        assertTrue(tap("Remove ann@example.com"));
        assertTrue(awaitShown("Remove this account from the list?"));
        assertTrue(tap("Cancel"));
        assertTrue(tap("Remove ann@example.com"));
        assertTrue(tap("Confirm"));
        // Lets the removal finish before the list is read again.
        host.idle(300);
        assertTrue(awaitShown("bob@example.com"));
        assertTrue(tap("bob@example.com"));
        assertFalse(shown("ann@example.com"));

        assertTrue(tap("Sign in"));
        JSONObject login = awaitCallback(from, "platform", "login");
        assertCode(0, login);
        assertEquals(bob, data(login).getString("account_id"));
        // Confirms the two logins made distinct accounts, so the id match above really identifies
        // the account that was kept.
        assertFalse(ann.equals(bob));
    }
}
