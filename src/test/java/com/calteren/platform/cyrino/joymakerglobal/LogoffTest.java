/*
 * Opens the log-off web page three times. Closing it unconfirmed sends no kickOut, and confirming
 * (logoff_success=1) sends kickOut only once the page is closed. After that log-out the page opens
 * for a guest open_id, and logoff_success=2 closes it and sends kickOut at once.
 */
package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calteren.cyrino.bridge.Host;
import com.calteren.cyrino.bridge.cli.WebPage;
import com.calteren.jm.base.web.JMWebViewActivity;

import org.json.JSONObject;
import org.junit.Test;

/** Job 12: the log-off page logs the player out only after the page confirmed the log-off. */
public class LogoffTest extends WebPageGame {

    @Test
    public void logOffLogsOutOnlyAfterThePageConfirmedIt() throws Exception {
        init();
        String openId = guestLogin();
        // One mark covers the first two openings, so a kickOut caused by either would be found.
        int from = Host.mark();
        game().call("platform", "openLogoff", "{}");
        assertTrue(shownUrl().startsWith("https://localhost:8443/log-off?game_code=kof_sea&open_id=" + openId + "&"));
        assertTrue(host.click("Close"));
        host.idle(300);
        // A 300 ms wait that must find no kickOut, since the page was closed without confirming.
        assertNull("closed without confirming", host.awaitCallback(from, "platform", "kickOut", 300));

        game().call("platform", "openLogoff", "{}");
        // WebPage.follow returns a line describing the result; the confirmation loads the log-off
        // URL with logoff_success=1 first.
        assertTrue(WebPage.follow(host, "Confirm log-off").startsWith("loaded https://localhost:8443/log-off?logoff_success=1&"));
        // Confirming alone does not log out; kickOut must wait for the page to close.
        assertNull("not before the page closes", host.awaitCallback(from, "platform", "kickOut", 300));
        assertTrue(host.click("Close"));
        JSONObject kickOut = awaitCallback(from, "platform", "kickOut");
        assertNotNull(kickOut);
        assertEquals(0, kickOut.getInt("code"));
        game().call("platform", "openLogoff", "{}");
        String page = shownUrl();
        assertTrue("logged out: the page is a guest's", page.contains("&open_id=guest_"));
        from = Host.mark();
        // The same page URL with logoff_success=2 inserted ends with the page closed.
        assertTrue(WebPage.follow(host, page.replace("/log-off?", "/log-off?logoff_success=2&")).endsWith("(page closed)"));
        assertNotNull("closes and logs out at once", awaitCallback(from, "platform", "kickOut"));
        assertFalse(host.top() instanceof JMWebViewActivity);
    }
}
