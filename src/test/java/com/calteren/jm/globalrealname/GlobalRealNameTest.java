/*
 * Runs JMGlobalRealName in the GameTest host after a guest login on the local server, storing
 * whichever of the four callback results fires in outcome. In birthday_only mode the tests pick a
 * date through the calendar icon and check pass for an adult, blocked with the server's message
 * for a minor, cancel on close, and the hand-over when start is called twice. In vn_full mode the
 * step passes at once and then shows a form whose code sending, field checks and Later button are
 * tested. Polling helpers idle the host in 50 ms steps until a result, a view or a code appears.
 */
package com.calteren.jm.globalrealname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calteren.cyrino.bridge.GameTest;
import com.calteren.cyrino.bridge.Host;
import com.calteren.jm.globalrealname.view.BirthdayView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import standin.server.ComplianceEndpoints;
import standin.server.OuEndpoints;

/** The real-name step after OU auth (job 19): birthday screen (birthday_only) and the Vietnam form (vn_full). */
public class GlobalRealNameTest extends GameTest {
    /** What the step reported: pass, blocked MSG, cancel, failed MSG. */
    private String outcome;

    /**
     * One callback shared by the tests. outcome must be reset before each start, because await
     * returns the first non-null value.
     */
    private final GlobalRealNameCallback callback = new GlobalRealNameCallback() {
        @Override
        public void onPass() {
            outcome = "pass";
        }

        @Override
        public void onBlocked(String message) {
            outcome = "blocked " + message;
        }

        @Override
        public void onCancel() {
            outcome = "cancel";
        }

        @Override
        public void onFailed(String message) {
            outcome = "failed " + message;
        }
    };

    @Before
    public void host() {
        // Points the step at the local HTTPS server before each test.
        JMGlobalRealName.setHost("localhost:8443");
    }

    @Test
    public void adultBirthdayPasses() throws Exception {
        startBirthdayOnly();
        // Thirty years back is over 18 whatever today's date is.
        pickBirthday(LocalDate.now().minusYears(30));
        assertTrue(host.click("OK"));
        assertEquals("pass", await());
        // After pass the birthday view is removed.
        assertFalse(JMGlobalRealName.isShowing());
    }

    @Test
    public void underAgeBirthdayIsBlockedWithTheServersMessage() throws Exception {
        String token = startBirthdayOnly();
        // Twelve years back is under 18 on any date, so the server blocks it.
        pickBirthday(LocalDate.now().minusYears(12));
        assertTrue(host.click("OK"));
        assertEquals("blocked Players under 18 cannot play this game.", await());
        // The server keeps the birthday: the next login of the account is blocked without asking again.
        outcome = null;
        JMGlobalRealName.start("birthday_only", token, callback);
        assertEquals("blocked Players under 18 cannot play this game.", await());
    }

    @Test
    public void closingTheBirthdayScreenCancels() throws Exception {
        startBirthdayOnly();
        // Closing without picking a date reports cancel and removes the view.
        assertTrue(host.click("@calteren_close"));
        assertEquals("cancel", await());
        assertFalse(JMGlobalRealName.isShowing());
    }

    @Test
    public void aSecondStartCancelsTheFirstCallerAndTheSecondGetsTheResult() throws Exception {
        String token = startBirthdayOnly();
        // Kept so the loop below can wait until the second start's view replaces this one.
        View first = Host.viewOf(game().getWindow().getDecorView(), BirthdayView.class);
        String[] second = new String[1];
        JMGlobalRealName.start("birthday_only", token, new GlobalRealNameCallback() {
            @Override
            public void onPass() {
                second[0] = "pass";
            }

            @Override
            public void onBlocked(String message) {
                second[0] = "blocked";
            }

            @Override
            public void onCancel() {
                second[0] = "cancel";
            }

            @Override
            public void onFailed(String message) {
                second[0] = "failed";
            }
        });
        // The first caller, through callback, gets cancel.
        assertEquals("cancel", await());
        // The second start shows its own birthday view in place of the first one.
        for (int i = 0; i < 100 && Host.viewOf(game().getWindow().getDecorView(), BirthdayView.class) == first; i++) {
            host.idle(50);
        }
        assertNotNull(Host.viewOf(game().getWindow().getDecorView(), BirthdayView.class));
        pickBirthday(LocalDate.now().minusYears(30));
        assertTrue(host.click("OK"));
        // Gives the second callback up to 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && second[0] == null; i++) {
            host.idle(50);
        }
        assertEquals("pass", second[0]);
    }

    @Test
    public void vietnamFormPassesAtOnceThenSendsCodeAndSubmits() throws Exception {
        // Makes the server's login hand out a vn_full account.
        OuEndpoints.complianceMode = "vn_full";
        JMGlobalRealName.start("vn_full", ouToken(), callback);
        // vn_full reports pass before the form is filled, and the form stays up afterwards.
        assertEquals("pass", await());
        host.idle(100);
        fillVietnamForm("0912345678");
        assertTrue(host.click("Get code"));
        // The phone number is sent with 84 in place of the leading 0: 0912345678 becomes
        // 84912345678, the key the server stores the code under.
        String code = awaitOtp("84912345678");
        // The resend countdown starts at 60 s; 59s allows for a second passing before the check.
        assertTrue(host.views().toString().contains("60s") || host.views().toString().contains("59s"));
        assertTrue(host.type("Enter the verification code", code));
        assertTrue(host.click("Confirm"));
        host.idle(1000);
        // Success is shown by a toast, and the form closes.
        assertEquals("Verification complete", ShadowToast.getTextOfLatestToast());
        assertFalse(host.views().toString().contains("Full name"));
    }

    @Test
    public void vietnamFormChecksItsFieldsAndLaterClosesIt() throws Exception {
        JMGlobalRealName.start("vn_full", ouToken(), callback);
        assertEquals("pass", await());
        host.idle(100);
        // With the form empty, Get code shows the name error first.
        assertTrue(host.click("Get code"));
        assertTrue(host.views().toString().contains("\"Enter your full name\""));
        // 12345 fails the phone check, so the phone error is shown.
        fillVietnamForm("12345");
        assertTrue(host.click("Get code"));
        assertTrue(host.views().toString().contains("\"Please enter a valid phone number\""));
        assertTrue(host.type("Enter your phone number", "0912345679"));
        // No code was ever sent for this number, so the server refuses 000000.
        assertTrue(host.type("Enter the verification code", "000000"));
        // A wrong code: the server's message is shown and the form stays.
        assertTrue(host.click("Confirm"));
        host.idle(1000);
        assertTrue(host.views().toString().contains("\"wrong verification code\""));
        // Later closes the form without another callback result.
        assertTrue(host.click("Later"));
        assertFalse(host.views().toString().contains("Full name"));
    }

    private String startBirthdayOnly() throws Exception {
        // Set before login so the new account gets birthday_only.
        OuEndpoints.complianceMode = "birthday_only";
        String token = ouToken();
        outcome = null;
        JMGlobalRealName.start("birthday_only", token, callback);
        // Waits up to 5 s for the view to show.
        for (int i = 0; i < 100 && !JMGlobalRealName.isShowing(); i++) {
            host.idle(50);
        }
        assertTrue(JMGlobalRealName.isShowing());
        assertTrue(host.views().toString().contains("Please select your date of birth"));
        return token;
    }

    /** Opens the date picker with the calendar icon and picks the date, as the user does. */
    private void pickBirthday(LocalDate date) {
        assertTrue(host.click("@CalendarIconDrawable"));
        assertTrue(host.pickDate(date.toString()));
    }

    private void fillVietnamForm(String phone) {
        assertTrue(host.type("Full name", "Nguyen Van A"));
        assertTrue(host.type("Date of birth (yyyy-MM-dd)", "1990-05-01"));
        assertTrue(host.click("Female"));
        assertTrue(host.type("Enter your phone number", phone));
    }

    private String awaitOtp(String mobile) {
        // Polls up to 10 s for the server to record a code for the number.
        for (int i = 0; i < 200 && ComplianceEndpoints.otpOf(mobile) == null; i++) {
            host.idle(50);
        }
        assertNotNull(ComplianceEndpoints.otpOf(mobile));
        // Gives the client time to handle the send before the countdown is checked.
        host.idle(200);
        return ComplianceEndpoints.otpOf(mobile);
    }

    private String await() {
        // Returns null if nothing was reported within 10 s.
        for (int i = 0; i < 200 && outcome == null; i++) {
            host.idle(50);
        }
        return outcome;
    }

    /** A fresh OU account's session token, from the stand-in's guest login. */
    private static String ouToken() throws Exception {
        // Uses a plain HttpsURLConnection outside the SDK, so the token comes straight from the
        // server's login.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:8443/sdk/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            // A random identity makes each call a new account, so a birthday stored in one test
            // does not block another.
            out.write(("channel_id=3&identity=" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The token is read from data.token in the JSON reply.
        return new JSONObject(body).getJSONObject("data").getString("token");
    }
}
