// Stand-in for Firebase Messaging's FirebaseMessaging: hands out this install's registration token.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    /** The token is made once per install and kept until the app's data is cleared. */
    public Task<String> getToken() {
        SharedPreferences prefs = context.getSharedPreferences("standin_firebase_messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = "fcm-" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        Log.i("FirebaseMessaging", "token " + token);
        Task<String> task = new Task<>();
        task.setResult(token);
        return task;
    }
}
