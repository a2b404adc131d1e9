/*
 * Signs a user in with Google through Android Credential Manager and returns the ID token and
 * profile fields through a GoogleLoginCallback. One lazily created instance holds no per-call
 * state. The web client id sits in a static volatile field: setServerClientId writes it and login
 * reads it at call time, so it must be set before login. login builds a sign-in request with a
 * fresh random nonce and runs it on the ThreadUtil executor. The response goes to handleResult and
 * any exception to handleError, and both post the callback to the UI thread.
 */
package com.calteren.jm.googlelogin;

import android.app.Activity;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;

import java.security.SecureRandom;

/**
 * Google native login via Credential Manager (Sign in with Google).
 * <p>
 * {@code serverClientId} (Web Client ID) can be updated
 * via {@link #setServerClientId(String)} at any time (e.g. from
 * {@code CalteRen#setConfig(JSONObject)}); it is validated and guarded by a
 * volatile field for safe cross-thread updates. {@link #login(GoogleLoginCallback)}
 * always reads the latest value.
 */
public class GoogleLogin {

    private static final String TAG = "GoogleLogin";

    /**
     * Error / unexpected result code.
     */
    private static final int CODE_ERROR = -1;

    /**
     * Google Web Client ID. volatile for safe visibility; written by
     * {@link #setServerClientId(String)} and read by {@link #login(GoogleLoginCallback)}.
     */
    private static volatile String serverClientId = "";

    /**
     * Double-checked locking. The outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each creating one. The field is
     * volatile and declared at the end of the class.
     */
    public static GoogleLogin getInstance() {
        if (instance == null) {
            synchronized (GoogleLogin.class) {
                if (instance == null) {
                    instance = new GoogleLogin();
                }
            }
        }
        return instance;
    }

    /**
     * Updates the Google Web Client ID used by the next login. Keeps the previous value
     * (and logs) when {@code clientId} is null/empty.
     *
     * @param clientId Google Web Client ID
     */
    public void setServerClientId(String clientId) {
        // A null or empty id leaves the earlier id in place. So CalteRen.setConfig, which passes
        // "" when google_client_id is missing, does not wipe an id set before.
        if (clientId == null || clientId.isEmpty()) {
            JMLog.e(TAG, "[setServerClientId] clientId is empty, keep current value: " + serverClientId);
            return;
        }
        serverClientId = clientId;
        JMLog.i(TAG, "[setServerClientId] server client id updated.");
    }

    /**
     * Initiates Google native login.
     *
     * @param callback login result callback (invoked on the main thread)
     */
    public void login(GoogleLoginCallback callback) {
        // With no callback there is nowhere to report a result, so nothing is started.
        if (callback == null) {
            JMLog.e(TAG, "[login] callback is null, abort.");
            return;
        }
        // Checked before the activity, so a missing id fails with CODE_ERROR even when no activity
        // is available.
        if (serverClientId.isEmpty()) {
            JMLog.e(TAG, "[login] serverClientId not set, call setServerClientId first.");
            notifyFailed(callback, CODE_ERROR, "server client id not configured");
            return;
        }

        if (!JMBase.isActivityAvailable()) {
            JMLog.e(TAG, "[login] activity not available.");
            notifyFailed(callback, CODE_ERROR, "activity not available");
            return;
        }
        Activity activity = JMBase.getActivity();

        JMLog.i(TAG, "[login] begin google sign-in via credential manager.");
        // The options carry the configured web client id and a new nonce made for this request
        // only.
        GetSignInWithGoogleOption signInOption = new GetSignInWithGoogleOption
                .Builder(serverClientId)
                .setNonce(secureNonce())
                .build();
        GetCredentialRequest request = new GetCredentialRequest
                .Builder()
                .addCredentialOption(signInOption)
                .build();
        // The manager is created from the current activity on each call. Results arrive on the
        // ThreadUtil executor, not the main thread, which is why every notify method hops to the
        // UI thread.
        CredentialManager credentialManager = CredentialManager.create(activity);
        credentialManager.getCredentialAsync(
                activity,
                request,
                new CancellationSignal(),
                ThreadUtil.executor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleResult(result, callback);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        handleError(e, callback);
                    }
                });
    }

    /**
     * Signs out of the Google account (clears credential state).
     */
    public void logout() {
        if (!JMBase.isActivityAvailable()) {
            JMLog.e(TAG, "[logout] activity not available.");
            return;
        }
        // The outcome of clearing is only logged; no caller is told whether it worked.
        CredentialManager credentialManager = CredentialManager.create(JMBase.getActivity());
        credentialManager.clearCredentialStateAsync(
                new ClearCredentialStateRequest(),
                new CancellationSignal(),
                ThreadUtil.executor(),
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void unused) {
                        JMLog.i(TAG, "[logout] credential state cleared.");
                    }

                    @Override
                    public void onError(ClearCredentialException e) {
                        JMLog.e(TAG, "[logout] clear credential state failed: " + e.getMessage());
                    }
                });
    }

    /**
     * Only a CustomCredential whose type is the Google ID token type is accepted. Any other
     * credential reports onFailed with CODE_ERROR.
     */
    private void handleResult(GetCredentialResponse response, GoogleLoginCallback callback) {
        Credential credential = response.getCredential();
        if (credential instanceof CustomCredential
                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            try {
                // createFrom parses the credential's data bundle. A parse failure is caught below
                // and reported as "invalid google id token" rather than thrown.
                GoogleIdTokenCredential googleIdTokenCredential =
                        GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
                String userId = googleIdTokenCredential.getId();
                String displayName = googleIdTokenCredential.getDisplayName();
                Uri pictureUri = googleIdTokenCredential.getProfilePictureUri();
                // A missing profile picture becomes "" instead of null.
                String profilePictureUri = pictureUri != null ? pictureUri.toString() : "";
                String idToken = googleIdTokenCredential.getIdToken();
                GoogleLoginResult result = new GoogleLoginResult(idToken, userId, displayName, profilePictureUri);
                JMLog.i(TAG, "[handleResult] google sign-in success: " + result);
                notifySuccess(callback, result);
            } catch (Exception e) {
                JMLog.e(TAG, "[handleResult] parse google id token failed: " + e.getMessage());
                notifyFailed(callback, CODE_ERROR, "invalid google id token");
            }
        } else {
            JMLog.e(TAG, "[handleResult] unexpected credential type.");
            notifyFailed(callback, CODE_ERROR, "unexpected credential type");
        }
    }

    private void handleError(GetCredentialException e, GoogleLoginCallback callback) {
        // Cancellation goes to onCancel, not onFailed, so callers can tell a back press from an
        // error. No account gives a fixed message, and any other error passes the exception
        // message through, which may be null.
        if (e instanceof GetCredentialCancellationException) {
            JMLog.i(TAG, "[handleError] user cancelled google sign-in.");
            notifyCancel(callback);
        } else if (e instanceof NoCredentialException) {
            JMLog.e(TAG, "[handleError] no google credential available.");
            notifyFailed(callback, CODE_ERROR, "no google account available");
        } else {
            JMLog.e(TAG, "[handleError] google sign-in failed: " + e.getMessage());
            notifyFailed(callback, CODE_ERROR, e.getMessage());
        }
    }

    private void notifySuccess(GoogleLoginCallback callback, GoogleLoginResult result) {
        // All three notify methods post through ThreadUtil.runOnUI, which keeps the promise in
        // login's javadoc that callbacks run on the main thread.
        ThreadUtil.runOnUI(() -> callback.onSuccess(result));
    }

    private void notifyCancel(GoogleLoginCallback callback) {
        ThreadUtil.runOnUI(callback::onCancel);
    }

    private void notifyFailed(GoogleLoginCallback callback, int code, String message) {
        ThreadUtil.runOnUI(() -> callback.onFailed(code, message));
    }

    private String secureNonce() {
        // With 32 bytes, the URL-safe Base64 text without padding or line breaks is 43 characters
        // (256 bits / 6 rounds up to 43).
        byte[] bytes = new byte[NONCE_BYTES];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
    private static final int NONCE_BYTES = 32;

    private static volatile GoogleLogin instance;
}
