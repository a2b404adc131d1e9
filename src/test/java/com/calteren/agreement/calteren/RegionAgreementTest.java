package com.calteren.agreement.calteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.SharedPreferencesUtil;
import com.calteren.platform.cyrino.joymakerglobal.LoginGame;

import org.json.JSONObject;
import org.junit.Test;

import standin.server.AgreementEndpoints;

/** Job 20: the agreement dialog gates login; a refused save fails it; a device that agreed sees no dialog. */
public class RegionAgreementTest extends LoginGame {
    private static final String TITLE = "Before you play";

    @Test
    public void loginWaitsForTheRequiredItemsAndResumesAfterTheSave() {
        init();
        call("login");
        assertTrue(shown(TITLE));
        assertFalse("confirm is disabled", host.click("Confirm"));
        assertTrue(host.click("Processing of my game data (required)"));
        assertFalse("one required item is still open", host.click("Confirm"));
        assertTrue(host.click("I have read the Terms of Service."));
        assertTrue(host.click("Confirm"));
        host.idle(500);
        assertEquals("data_processing,terms", AgreementEndpoints.AGREED.get(DevicesUtil.getDeviceID(JMBase.getAppContext())));
        assertFalse(shown(TITLE));
        assertTrue("the login screen follows", shown("Guest sign-in"));
        assertTrue(SharedPreferencesUtil.readBool(JMBase.getAppContext(), "jm_region_agreement", "agreed"));
    }

    @Test
    public void aRefusedSaveFailsTheLoginAndTheCheckByHandShowsTheDialogAgain() throws Exception {
        AgreementEndpoints.refuseSave = "agreement service unavailable";
        init();
        int from = call("login");
        assertTrue(host.click("Processing of my game data (required)"));
        assertTrue(host.click("I have read the Terms of Service."));
        assertTrue(host.click("Confirm"));
        JSONObject login = awaitCallback(from, "platform", "login");
        assertCode(1, login);
        assertEquals("agreement service unavailable", login.getString("msg"));
        assertFalse(shown(TITLE));
        assertFalse(SharedPreferencesUtil.readBool(JMBase.getAppContext(), "jm_region_agreement", "agreed"));

        host.idle(1100);
        game().call("regionAgreement", "check", "{}");
        host.idle(300);
        assertTrue(shown(TITLE));
    }

    @Test
    public void aDeviceThatAgreedBeforeGoesStraightToLogin() {
        AgreementEndpoints.AGREED.put(DevicesUtil.getDeviceID(JMBase.getAppContext()), "data_processing,terms");
        init();
        call("login");
        assertFalse(shown(TITLE));
        assertTrue(shown("Guest sign-in"));
        assertTrue(SharedPreferencesUtil.readBool(JMBase.getAppContext(), "jm_region_agreement", "agreed"));
    }
}
