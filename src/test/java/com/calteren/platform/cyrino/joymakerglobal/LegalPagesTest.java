/*
 * Opens the Terms and Privacy links of the login screen and the two platform calls for the game's
 * legal pages. Each check reads the URL of the web view activity on top.
 */
package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calteren.jm.base.web.JMWebViewActivity;

import org.junit.Test;

/** Job 13: the legal pages of the platform calls and of the login screen open their configured URLs. */
public class LegalPagesTest extends WebPageGame {

    @Test
    public void legalPagesOpenTheConfiguredUrls() throws Exception {
        init();
        call("login");
        assertTrue(awaitShown("Guest sign-in"));
        assertTrue(host.click("Terms of Service"));
        assertEquals("https://localhost:8443/legal/terms", shownUrl());
        // Terms is dismissed with its Close view and Privacy with the back key; after back the
        // login screen must show again.
        assertTrue(host.click("Close"));
        assertTrue(host.click("Privacy Policy"));
        assertEquals("https://localhost:8443/legal/privacy", shownUrl());
        host.back();
        assertTrue(awaitShown("Guest sign-in"));

        game().call("platform", "openGamePrivacyPolicy", "{}");
        assertEquals("https://localhost:8443/legal/game-privacy", shownUrl());
        host.back();
        // After back the web view activity is no longer on top, so the next URL read comes from a
        // newly opened page.
        assertFalse(host.top() instanceof JMWebViewActivity);
        game().call("platform", "openGameServiceProtocol", "{}");
        assertEquals("https://localhost:8443/legal/game-terms", shownUrl());
    }
}
