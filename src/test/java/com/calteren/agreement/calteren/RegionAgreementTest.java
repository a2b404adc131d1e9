/*
 * Follows a login that waits for the agreement dialog. Clicking Confirm fails until both required
 * items are ticked. After confirming, the login screen appears and the dialog is gone. The server
 * must then hold the comma-joined item keys under the device id, and the device must keep the
 * agreed flag.
 */
package com.calteren.agreement.calteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.DevicesUtil;

import org.junit.Test;

import standin.server.AgreementEndpoints;

/** Job 20: login waits for the agreement dialog; confirm needs every required item; the save lets login go on. */
public class RegionAgreementTest extends AgreementGame {

    @Test
    public void loginWaitsForTheRequiredItemsAndResumesAfterTheSave() {
        init();
        call("login");
        assertTrue(appears(TITLE));
        // click returns false here because Confirm stays disabled.
        assertFalse("confirm is disabled", host.click("Confirm"));
        assertTrue(host.click("Processing of my game data (required)"));
        assertFalse("one required item is still open", host.click("Confirm"));
        assertTrue(host.click("I have read the Terms of Service."));
        assertTrue(host.click("Confirm"));
        assertTrue("the login screen follows", appears("Guest sign-in"));
        assertFalse(shown(TITLE));
        // Items are stored joined in this order under the device id.
        assertEquals("data_processing,terms", AgreementEndpoints.AGREED.get(DevicesUtil.getDeviceID(JMBase.getAppContext())));
        assertTrue(agreedOnDevice());
    }
}
