package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calteren.jm.base.utils.JMUserDefaultsManager;

import org.junit.Test;

/** Job 5's failure branch: a saved OU token the server refuses is cleared and the full UI shown. */
public class AutoLoginRefusedTest extends LoginGame {

    @Test
    public void refusedTokenIsClearedAndTheUiShown() throws Exception {
        init();
        JMUserDefaultsManager.getInstance().saveUserDefaults("localhost:8443token", "stale-token");
        int from = call("login");
        assertTrue(awaitShown("Choose a sign-in method"));
        assertEquals("", JMUserDefaultsManager.getInstance().getUserDefaults("localhost:8443token", ""));
        assertCode(0, emailLogin(from, "ann@example.com"));
    }
}
