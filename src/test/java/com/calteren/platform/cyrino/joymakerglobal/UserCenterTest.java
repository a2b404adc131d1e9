/*
 * Checks that the user center, help center and log-off are reported available, then signs in as a
 * guest and binds an email from the user center. After the bind the screen shows the email with no
 * "Link" entry. The token stored for the current account then differs from the guest token and
 * equals AccountSigner's. "Delete account" then starts an activity whose data or extras mention
 * "log-off".
 */
package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.http.account.AccountSigner;
import com.calteren.jm.base.utils.JMUserDefaultsManager;
import com.calteren.jm.calteren.account.global.database.AccountDatabase;

import org.junit.Test;

/** Job 10: the user center of a guest offers binds; a bind there updates the screen and the stored token; log-off page. */
public class UserCenterTest extends LoginGame {

    @Test
    public void guestBindsFromTheUserCenterThenOpensLogOff() throws Exception {
        init();
        assertTrue(game().callBool("platform", "hasUserCenter", "{}"));
        assertTrue(game().callBool("platform", "hasHelpCenter", "{}"));
        assertTrue(game().callBool("platform", "hasLogoff", "{}"));
        int from = call("login");
        assertTrue(tap("Guest sign-in"));
        assertCode(0, awaitCallback(from, "platform", "login"));
        // Kept to prove below that the bind replaced the signing token.
        String guestToken = AccountSigner.getAccountToken();

        call("openUserCenter");
        assertTrue(awaitShown("User Center"));
        assertTrue(awaitShown("Signed in"));
        assertTrue(awaitShown("Link"));
        assertTrue(tap("Email"));
        assertTrue(host.type("Enter your email", "dora@example.com"));
        assertTrue(tap("Get code"));
        assertTrue(host.type("Enter the verification code", sentCode("dora@example.com")));
        assertTrue(tap("Sign in"));
        // Idles so the bind request can finish and the user center can refresh.
        host.idle(1000);
        assertTrue(awaitShown("User Center"));
        assertTrue(awaitShown("dora@example.com"));
        assertFalse(shown("Link"));
        // The current account id from user defaults selects the stored account row whose token is
        // compared.
        String id = JMUserDefaultsManager.getInstance().getUserDefaults("jm_current_account_id", "");
        String token = AccountDatabase.getInstance(JMBase.getAppContext()).queryByAccountId(id).token;
        assertNotEquals(guestToken, token);
        assertEquals(token, AccountSigner.getAccountToken());

        // The number of started intents before the tap; the intent at this index is the first one
        // the tap started.
        int started = host.started.size();
        assertTrue(tap("Delete account"));
        host.idle(300);
        assertTrue(host.started.size() > started);
        // Data string and extras are joined, so the check holds whichever of them carries the
        // log-off address.
        assertTrue(String.valueOf(host.started.get(started).getDataString()
                + host.started.get(started).getExtras()).contains("log-off"));
    }
}
