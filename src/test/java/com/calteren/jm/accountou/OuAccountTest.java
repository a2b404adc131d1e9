/*
 * Starts the OU account library's login through OuLibraryCaller, the path the start command uses,
 * and drives its screens by their visible texts with host.type and host.click. Each login callback
 * is queued in results as {code, msg, data}. result(code) waits for the oldest entry, removes it
 * and checks its code, so results are consumed in the order they arrive. Before each test the
 * saved accounts are deleted and the login guard reset, so the first screen is the sign-in screen
 * rather than the account list. The SMS code is read from OuEndpoints.
 */
package com.calteren.jm.accountou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calteren.cyrino.bridge.GameTest;
import com.calteren.cyrino.bridge.cli.OuLibraryCaller;
import com.calteren.jm.accountou.database.AccountDatabase;
import com.calteren.jm.accountou.model.Account;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.ou.model.LoginResponseData;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.server.OuEndpoints;

/** The OU account library's login as its caller starts it: login screen, OU login, history (job 29). */
public class OuAccountTest extends GameTest {
    /**
     * Filled by the login callback while host.idle runs. A list, because one test may run several
     * logins in turn.
     */
    private final List<Object[]> results = new ArrayList<>();

    @Before
    public void noSavedAccounts() {
        // Deletes every account the query returns, so each test starts without history.
        AccountDatabase db = AccountDatabase.getInstance(JMBase.getAppContext());
        for (Account account : db.queryWithCount(0)) {
            db.deleteByAccountId(account.accountId);
        }
        OuAccount.resetLoginGuard();
    }

    /** Starts the library's login and waits until its first screen shows {@code text}. */
    private void login(String text) throws Exception {
        // The callback's fourth argument is dropped; only code, message and data are kept.
        OuLibraryCaller.login((code, msg, data, extra) -> results.add(new Object[]{code, msg, data}));
        await(text);
    }

    private void await(String text) {
        // Up to 50 rounds of 100 ms idling, about 5 s. The assertion then fails with the current
        // view texts as its message.
        for (int i = 0; i < 50 && host.views().stream().noneMatch(v -> v.contains(text)); i++) {
            host.idle(100);
        }
        assertTrue(host.views().toString(), host.views().stream().anyMatch(v -> v.contains(text)));
    }

    /** Waits for the next result and returns its data, checking the code. */
    private LoginResponseData result(int code) {
        // Up to about 10 s. If nothing arrived, remove(0) throws and the test fails.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            host.idle(100);
        }
        Object[] r = results.remove(0);
        // The callback's message is used as the assertion message, so a wrong code shows the
        // library's reason.
        assertEquals(String.valueOf(r[1]), code, r[0]);
        return (LoginResponseData) r[2];
    }

    @Test
    public void phoneCodeLoginAsksForTheAgreementAndRefusesAWrongCode() throws Exception {
        login("Enter your phone number");
        assertTrue(host.type("Enter your phone number", "13800000001"));
        assertTrue(host.click("Get code"));
        // The code is generated after "Get code"; the loop polls until the server records one for
        // this number.
        for (int i = 0; i < 50 && OuEndpoints.smsCodeOf("13800000001") == null; i++) {
            host.idle(100);
        }
        String code = OuEndpoints.smsCodeOf("13800000001");
        // Always types a code that differs from the real one: "111111" when the real code is
        // "000000", otherwise "000000".
        host.type("Enter the verification code", code.equals("000000") ? "111111" : "000000");
        host.click("Sign in");
        // Signing in before the agreement is ticked brings up a confirmation, and the wrong code
        // then gives result code 1 with null data.
        assertTrue(host.click("Confirm"));
        assertEquals(null, result(1));
        // The retry needs no confirmation, since the agreement was accepted in the first attempt.
        host.type("Enter the verification code", code);
        host.click("Sign in");
        LoginResponseData data = result(0);
        assertEquals(11, data.channelId);
        assertTrue(data.isRegister);
        // After a successful login the sign-in screen is gone.
        assertFalse(host.views().toString().contains("Get code"));
    }

    @Test
    public void guestLoginNeedsNoAgreement() throws Exception {
        login("Guest sign-in");
        host.click("Guest sign-in");
        assertEquals(3, result(0).channelId);
    }

    @Test
    public void googleLoginNeedsTheAgreement() throws Exception {
        login("Google");
        host.click("Google");
        // Waits 500 ms to show that Google without the agreement produces no result at all.
        host.idle(500);
        assertTrue(results.isEmpty());
        host.click("By signing in, you agree to our Terms of Service and Privacy Policy");
        host.click("Google");
        LoginResponseData data = result(0);
        assertEquals(2, data.channelId);
        assertEquals("player", data.accountName);
    }

    @Test
    public void appleLogin() throws Exception {
        login("Apple");
        host.click("By signing in, you agree to our Terms of Service and Privacy Policy");
        host.click("Apple");
        assertEquals(6, result(0).channelId);
    }

    @Test
    public void closingCancels() throws Exception {
        login("Sign in");
        host.click("Close");
        // Closing the screen reports code 2 with null data.
        assertEquals(null, result(2));
    }

    @Test
    public void historyLogsInWithASavedAccountAndDeletesOne() throws Exception {
        login("Guest sign-in");
        host.click("Guest sign-in");
        String guest = result(0).accountId;
        // The saved guest account makes the next login open on the account list, and its "Sign in"
        // reuses that account.
        login("Choose an account");
        host.click("Sign in");
        assertEquals(guest, result(0).accountId);

        login("Choose an account");
        // "Use another account" returns to the sign-in screen, where the Apple login adds a second
        // saved account.
        host.click("Use another account");
        await("Apple");
        host.click("By signing in, you agree to our Terms of Service and Privacy Policy");
        host.click("Apple");
        result(0);

        // Opens the list from the selected account's row, then removes the guest account.
        login("Choose an account");
        if (!host.click("player@icloud.com")) {
            host.click(guest);
        }
        // Each row has a delete control labelled "delete " followed by the account id, and Confirm
        // carries the deletion out.
        assertTrue(host.click("delete " + guest));
        host.click("Confirm");
        await("player@icloud.com");
        // Only the Apple account remains in the database.
        assertEquals(1, AccountDatabase.getInstance(JMBase.getAppContext()).totalCount());
        assertFalse(host.views().toString().contains(guest));
        host.click("Close");
        assertEquals(null, result(2));
    }
}
