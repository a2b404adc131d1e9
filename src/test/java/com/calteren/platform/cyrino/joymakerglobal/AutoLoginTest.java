package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

/** Job 5: a login with a saved OU token is automatic (the restart case: the token is read back from storage). */
public class AutoLoginTest extends LoginGame {

    @Test
    public void savedTokenLogsInWithoutTheUi() throws Exception {
        init();
        JSONObject first = data(emailLogin(call("login"), "ann@example.com"));
        int from = call("login");
        JSONObject again = awaitCallback(from, "platform", "login");
        assertCode(0, again);
        assertEquals(first.getString("account_id"), data(again).getString("account_id"));
        assertFalse(shown("Choose an account"));
    }
}
