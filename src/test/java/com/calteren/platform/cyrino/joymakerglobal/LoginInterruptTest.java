package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calteren.jm.globalrealname.view.BirthdayView;

import org.junit.Test;

import standin.server.OuEndpoints;

/** Job 5's interrupt branch: the account is accepted but the player closes the birthday step after OU (2). */
public class LoginInterruptTest extends LoginGame {

    @Test
    public void closingTheBirthdayStepCancelsTheLogin() throws Exception {
        OuEndpoints.complianceMode = "birthday_only";
        init();
        int from = call("login");
        assertTrue(tap("Guest sign-in"));
        assertTrue(awaitShown("Please select your date of birth"));
        View close = closeIcon(game().getWindow().getDecorView(), false);
        assertNotNull(close);
        close.performClick();
        assertCode(2, awaitCallback(from, "platform", "login"));
    }

    /** The birthday screen's close icon: its first clickable image (it has no text to click by). */
    private static View closeIcon(View v, boolean inBirthday) {
        boolean inside = inBirthday || v instanceof BirthdayView;
        if (inside && v instanceof ImageView && v.isClickable()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = closeIcon(((ViewGroup) v).getChildAt(i), inside);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
