/*
 * Base for the region agreement tests. Before each test it sets the server side to require the
 * agreement. It provides helpers to wait for dialog text, tick both required items and read the
 * device's local agreed flag.
 */
package com.calteren.agreement.calteren;

import static org.junit.Assert.assertTrue;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.SharedPreferencesUtil;
import com.calteren.platform.cyrino.joymakerglobal.LoginGame;

import org.junit.Before;

import standin.server.AgreementEndpoints;

/** The agreement dialog's steps as a player takes them. */
public abstract class AgreementGame extends LoginGame {
    protected static final String TITLE = "Before you play";

    @Before
    public void regionNeedsTheAgreement() {
        AgreementEndpoints.required = true;
    }

    /** Waits up to 5 s for a view with that text. */
    protected boolean appears(String text) {
        // Polls at most 50 times, 100 ms apart, and returns the final check, so text that shows up
        // on the last tick still counts.
        for (int i = 0; i < 50 && !shown(text); i++) {
            host.idle(100);
        }
        return shown(text);
    }

    protected void checkRequiredItems() {
        assertTrue(appears(TITLE));
        assertTrue(host.click("Processing of my game data (required)"));
        assertTrue(host.click("I have read the Terms of Service."));
    }

    protected static boolean agreedOnDevice() {
        // Reads the "agreed" boolean from the "jm_region_agreement" preferences.
        return SharedPreferencesUtil.readBool(JMBase.getAppContext(), "jm_region_agreement", "agreed");
    }
}
