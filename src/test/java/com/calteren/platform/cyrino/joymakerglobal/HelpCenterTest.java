package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: the help center opens the customer-service page for the logged-in player. */
public class HelpCenterTest extends WebPageGame {

    @Test
    public void helpCenterOpensTheCustomerServicePageForThePlayer() throws Exception {
        init();
        String accountId = guestLogin();
        game().call("platform", "openHelpCenter", "{}");
        assertEquals("https://localhost:8443/customer-service?game_code=kof_sea&open_id=" + accountId
                + "&channel=game&language=en&region=sea&info=", shownUrl());
    }
}
