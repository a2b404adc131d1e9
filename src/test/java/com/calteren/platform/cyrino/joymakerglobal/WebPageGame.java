package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertTrue;

import com.calteren.cyrino.bridge.cli.WebPage;
import com.calteren.jm.base.web.JMWebViewActivity;

/** The platform's web pages (jobs 11-13): a guest login as the player takes it, and the page shown. */
public abstract class WebPageGame extends LoginGame {

    protected String shownUrl() {
        assertTrue(host.top() instanceof JMWebViewActivity);
        return WebPage.shown(host).getUrl();
    }

    /** Returns the account id. */
    protected String guestLogin() throws Exception {
        int from = call("login");
        assertTrue(tap("Guest sign-in"));
        return data(awaitCallback(from, "platform", "login")).getString("account_id");
    }
}
