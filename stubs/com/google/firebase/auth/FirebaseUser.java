// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import standin.SignInTokens;

public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /** The Firebase ID token (subject: the user id), fetched in the background as the real one may be. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        Task<GetTokenResult> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> task.setResult(new GetTokenResult(
                SignInTokens.jwt("https://securetoken.google.com", uid, email, email))));
        return task;
    }
}
