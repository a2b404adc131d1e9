/*
 * Makes the server refuse the agreement save with a message. The test confirms the dialog and
 * expects the waiting login to fail with code 1 and that message. The dialog must close and the
 * device must stay unmarked. A later check by hand must show the dialog again.
 */
package com.calteren.agreement.calteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import standin.server.AgreementEndpoints;

/** Job 20's failure: a refused save fails the waiting login; the check by hand shows the dialog again. */
public class AgreementRefusedTest extends AgreementGame {

    @Test
    public void aRefusedSaveFailsTheLoginAndTheCheckByHandShowsTheDialogAgain() throws Exception {
        AgreementEndpoints.refuseSave = "agreement service unavailable";
        init();
        int from = call("login");
        checkRequiredItems();
        assertTrue(host.click("Confirm"));
        // Only callbacks captured after the login call are matched.
        JSONObject login = awaitCallback(from, "platform", "login");
        assertCode(1, login);
        assertEquals("agreement service unavailable", login.getString("msg"));
        assertFalse(shown(TITLE));
        // A refused save must leave no local agreed flag.
        assertFalse(agreedOnDevice());

        host.idle(1100);
        game().call("regionAgreement", "check", "{}");
        assertTrue(appears(TITLE));
    }
}
