package com.calteren.agreement.calteren;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.DevicesUtil;

import org.junit.Test;

import standin.server.AgreementEndpoints;

/** Job 20: a device the server knows as agreed sees no dialog, and keeps the agreement for the next start. */
public class AgreedDeviceTest extends AgreementGame {

    @Test
    public void aDeviceThatAgreedBeforeGoesStraightToLogin() {
        AgreementEndpoints.AGREED.put(DevicesUtil.getDeviceID(JMBase.getAppContext()), "data_processing,terms");
        init();
        call("login");
        assertTrue(appears("Guest sign-in"));
        assertFalse(shown(TITLE));
        assertTrue(agreedOnDevice());
    }
}
