package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.server.OuEndpoints;

/** Job 5's interrupt branch: the account is accepted but the player leaves the birthday step after OU (2). */
public class LoginInterruptTest extends LoginGame {

    @Test
    public void leavingTheBirthdayStepCancelsTheLogin() throws Exception {
        OuEndpoints.complianceMode = "birthday_only";
        init();
        int from = call("login");
        assertTrue(host.click("Guest sign-in"));
        host.idle(1500);
        assertTrue(shown("Please select your date of birth"));
        host.back();
        assertCode(2, awaitCallback(from, "platform", "login"));
    }
}
