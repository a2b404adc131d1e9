/*
 * Covers two failing ends of login. Closing the entry screen reports code 2. A saved account whose
 * token the server refuses reports code 1 with the server's message.
 */
package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.calteren.account.global.database.AccountDatabase;
import com.calteren.jm.calteren.account.global.model.Account;

import org.json.JSONObject;
import org.junit.Test;

/** Job 5's other ends: closing the entry screen cancels (2); a saved account whose token OU refuses fails (1). */
public class LoginCancelAndFailureTest extends LoginGame {

    @Test
    public void closeCancelsAndARefusedSavedAccountFails() throws Exception {
        init();
        int from = call("login");
        assertTrue(tap("Close"));
        assertCode(2, awaitCallback(from, "platform", "login"));

        // An account written straight into the local database makes login open the history screen
        // with it, instead of the entry screen.
        Account stale = new Account();
        stale.accountId = "4242";
        stale.name = "old@example.com";
        stale.channel = 5;
        // The server refuses this token, which produces the "invalid calteren token" message
        // checked below.
        stale.token = "a.b.c";
        stale.lastLoginTime = "1700000000";
        AccountDatabase.getInstance(JMBase.getAppContext()).saveAccount(stale);
        from = call("login");
        assertTrue(awaitShown("old@example.com"));
        assertTrue(tap("Sign in"));
        JSONObject refused = awaitCallback(from, "platform", "login");
        assertCode(1, refused);
        assertEquals("invalid calteren token", refused.getString("msg"));
    }
}
