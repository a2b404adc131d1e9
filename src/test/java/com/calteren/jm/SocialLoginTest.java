/*
 * Runs the Google, Firebase (apple.com) and LINE login libraries directly under Robolectric, with
 * one Outcome object that implements all three callback interfaces. The CredentialManager,
 * FirebaseAuth and LineLoginApi classes on the test classpath expose static switches
 * (userBacksOut, signedInAccount). The tests flip them to cause a cancel or a failure, then set
 * them back so that later tests find a signed-in account. Google and Firebase answer
 * asynchronously, so Outcome.await pumps the main looper. LINE instead starts an activity for
 * result, which the test builds and feeds back through handleOnActivityResult. Provider tokens are
 * checked by decoding their JWT payload.
 */
package com.calteren.jm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.credentials.CredentialManager;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.firebaselogin.AppleLoginResult;
import com.calteren.jm.firebaselogin.FirebaseLogin;
import com.calteren.jm.firebaselogin.FirebaseLoginCallback;
import com.calteren.jm.googlelogin.GoogleLogin;
import com.calteren.jm.googlelogin.GoogleLoginCallback;
import com.calteren.jm.googlelogin.GoogleLoginResult;
import com.calteren.jm.linelogin.LineLogin;
import com.calteren.jm.linelogin.LineLoginCallback;
import com.calteren.jm.linelogin.LineLoginResult;
import com.google.firebase.auth.FirebaseAuth;
import com.linecorp.linesdk.auth.LineAuthenticationActivity;
import com.linecorp.linesdk.auth.LineLoginApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The three provider libraries of the login screens, each through its own library call, against the sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialLoginTest {
    /**
     * A fresh activity is built for each test, and LINE's start-for-result is recorded on its
     * shadow.
     */
    private Activity activity;

    /** What one callback reported: "success", "cancel" or "failed CODE MSG", and the result. */
    private static final class Outcome implements GoogleLoginCallback, FirebaseLoginCallback, LineLoginCallback {
        /**
         * Stays null until a callback fires; await loops on it, and a later callback overwrites an
         * earlier one.
         */
        String what;
        /**
         * Set only by the onSuccess methods, so it stays null after a cancel or a failure.
         */
        Object result;

        public void onSuccess(GoogleLoginResult r) { what = "success"; result = r; }
        public void onSuccess(AppleLoginResult r) { what = "success"; result = r; }
        public void onSuccess(LineLoginResult r) { what = "success"; result = r; }
        public void onCancel() { what = "cancel"; }
        /**
         * This format is what the assertions compare against, for example "failed -1 LINE is not
         * signed in".
         */
        public void onFailed(int code, String msg) { what = "failed " + code + " " + msg; }

        /** Runs the main looper until the callback came (results arrive from other threads and posts). */
        Outcome await() throws InterruptedException {
            // At most 500 rounds of idling plus a 10 ms sleep, roughly 5 s, after which it returns
            // with what still null.
            for (int i = 0; i < 500 && what == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can start other
        // activities.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The libraries read their activity and contexts from these JMBase statics, so they must
        // be set before any login.
        JMBase.setActivity(activity);
        JMBase.setAppContext(activity.getApplication(), activity.getApplicationContext());
    }

    @Test
    public void googleSignInGivesTheAccountsIdToken() throws Exception {
        // The server client id is set before login, as GoogleLogin uses it for the credential
        // request.
        GoogleLogin.getInstance().setServerClientId("standin-web-client");
        Outcome outcome = new Outcome();
        GoogleLogin.getInstance().login(outcome);
        assertEquals("success", outcome.await().what);
        GoogleLoginResult result = (GoogleLoginResult) outcome.result;
        assertEquals("player@gmail.com", result.id);
        assertEquals("player@gmail.com", payload(result.idToken).getString("sub"));
        // The picture URI comes back as an empty string rather than null.
        assertEquals("", result.profilePictureUri);
    }

    @Test
    public void googleBackOutCancelsAndNoAccountFails() throws Exception {
        GoogleLogin.getInstance().setServerClientId("standin-web-client");
        // This switch stays set if an assertion fails before it is reset two lines down.
        CredentialManager.userBacksOut = true;
        assertEquals("cancel", login(GoogleLogin.getInstance()::login));
        CredentialManager.userBacksOut = false;
        CredentialManager.signedInAccount = null;
        // With no signed-in account the library reports code -1 and this exact message.
        assertEquals("failed -1 no google account available", login(GoogleLogin.getInstance()::login));
        CredentialManager.signedInAccount = "player@gmail.com";
    }

    /** The Firebase ID token arrives after the sign-in result; it must still reach the result (idToken). */
    @Test
    public void appleSignInGivesBothTokens() throws Exception {
        Outcome outcome = new Outcome();
        FirebaseLogin.getInstance().login(outcome);
        assertEquals("success", outcome.await().what);
        AppleLoginResult result = (AppleLoginResult) outcome.result;
        assertEquals("player@icloud.com", result.email);
        assertFalse(result.identity.isEmpty());
        // Both the credential token and the Firebase ID token must carry the same identity as
        // their subject.
        assertEquals(result.identity, payload(result.credentialIdToken).getString("sub"));
        assertEquals(result.identity, payload(result.idToken).getString("sub"));
    }

    @Test
    public void appleBackOutCancelsAndFailureFails() throws Exception {
        FirebaseAuth.userBacksOut = true;
        assertEquals("cancel", login(FirebaseLogin.getInstance()::login));
        FirebaseAuth.userBacksOut = false;
        FirebaseAuth.signedInAccount = null;
        // Only the start of the failure message is fixed, so startsWith is used.
        assertTrue(login(FirebaseLogin.getInstance()::login).startsWith("failed -1 The sign-in with apple.com failed"));
        FirebaseAuth.signedInAccount = "player@icloud.com";
    }

    @Test
    public void lineLoginReturnsTheAccessTokenThroughTheActivityResult() throws Exception {
        LineLogin.getInstance().setChannelId("1650000000");
        Outcome outcome = new Outcome();
        LineLogin.getInstance().login(outcome);
        // login() started the LINE activity for result; the shadow returns its intent together
        // with the request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Building the activity from that intent lets it set its result code and result intent
        // during setup.
        Activity lineApp = Robolectric.buildActivity(LineAuthenticationActivity.class, started.intent).setup().get();
        Intent data = shadowOf(lineApp).getResultIntent();
        // A result for another request code is not LINE's and is ignored.
        LineLogin.getInstance().handleOnActivityResult(started.requestCode + 1, Activity.RESULT_OK, data);
        // Idling first lets any posted callback run, so the null check below really shows the
        // wrong request code was ignored.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(outcome.what);
        // The matching request code, with the activity's own result code and intent, completes the
        // login.
        LineLogin.getInstance().handleOnActivityResult(started.requestCode, shadowOf(lineApp).getResultCode(), data);
        assertEquals("success", outcome.await().what);
        assertEquals("player.line", payload(((LineLoginResult) outcome.result).accessToken).getString("name"));
    }

    @Test
    public void lineBackOutCancelsAndNoLineAccountFails() throws Exception {
        LineLogin.getInstance().setChannelId("1650000000");
        LineLoginApi.userBacksOut = true;
        assertEquals("cancel", lineLogin());
        LineLoginApi.userBacksOut = false;
        LineLoginApi.signedInAccount = null;
        assertEquals("failed -1 LINE is not signed in", lineLogin());
        LineLoginApi.signedInAccount = "player.line";
    }

    /** The payload of a JWT-shaped provider token. */
    private static JSONObject payload(String token) throws Exception {
        // Takes the middle dot-separated segment and decodes it as base64url; Java's URL decoder
        // does not require padding.
        return new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
    }

    /**
     * Lets one helper accept any library login method, even though each takes a different callback
     * type.
     */
    private interface Login<C> {
        void login(C callback);
    }

    private static <C> String login(Login<C> login) throws Exception {
        Outcome outcome = new Outcome();
        // Whatever C is inferred to be, Outcome implements that callback interface, so the
        // unchecked cast holds.
        @SuppressWarnings("unchecked") C callback = (C) outcome;
        login.login(callback);
        return outcome.await().what;
    }

    /**
     * The same LINE flow as the test above, without the wrong-request-code step, returning only
     * the outcome.
     */
    private String lineLogin() throws Exception {
        Outcome outcome = new Outcome();
        LineLogin.getInstance().login(outcome);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity lineApp = Robolectric.buildActivity(LineAuthenticationActivity.class,
                started.intent).setup().get();
        LineLogin.getInstance().handleOnActivityResult(started.requestCode, shadowOf(lineApp).getResultCode(),
                shadowOf(lineApp).getResultIntent());
        return outcome.await().what;
    }
}
