// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication): Apple sign-in of one stand-in Apple ID.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import standin.SignInTokens;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Signs in with a federated provider the way the provider's web page does when the user signs in with
 * {@link #signedInAccount}: the result carries the provider's ID token and a Firebase ID token, both JWTs whose
 * subject is the provider's user id "sub" (see standin.SignInTokens). Settings: {@link #signedInAccount} (null: the sign-in page fails) and {@link #userBacksOut}.
 */
public class FirebaseAuth {
    /** The account the user signs in with on the provider's page; null or empty: the sign-in fails. */
    public static volatile String signedInAccount = "player@icloud.com";
    /** True: the user closes the provider's page. */
    public static volatile boolean userBacksOut;

    private static FirebaseAuth instance;
    private Task<AuthResult> pending;

    private FirebaseAuth() {
    }

    /** Needs the default FirebaseApp, as the real one does. */
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The sign-in still running, if one was started and has not finished; else null. */
    public synchronized Task<AuthResult> getPendingAuthResult() {
        return pending != null && !pending.isComplete() ? pending : null;
    }

    /** Opens the provider's sign-in page; the task completes when the user leaves it. */
    public synchronized Task<AuthResult> startActivityForSignInWithProvider(Activity activity,
            FederatedAuthProvider provider) {
        Task<AuthResult> task = new Task<>();
        pending = task;
        String account = signedInAccount;
        boolean backOut = userBacksOut;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (backOut) {
                task.cancel();
            } else if (account == null || account.isEmpty()) {
                task.setException(new Exception("The sign-in with " + provider.getProviderId() + " failed: no account"));
            } else {
                String sub = UUID.nameUUIDFromBytes(account.getBytes(StandardCharsets.UTF_8)).toString();
                Map<String, Object> profile = new HashMap<>();
                profile.put("sub", sub);
                profile.put("email", account);
                task.setResult(new AuthResult(new AdditionalUserInfo(profile), new FirebaseUser(sub, account),
                        new OAuthCredential(SignInTokens.jwt("https://" + provider.getProviderId(), sub, account, account))));
            }
        });
        return task;
    }
}
