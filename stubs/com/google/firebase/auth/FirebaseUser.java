// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /** The Firebase ID token "standin-firebase:EMAIL", fetched in the background as the real one may be. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        Task<GetTokenResult> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> task.setResult(new GetTokenResult("standin-firebase:" + email)));
        return task;
    }
}
