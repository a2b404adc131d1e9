// Stand-in for Firebase Analytics: this install's app instance id, and logs the events it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final SharedPreferences prefs;

    private FirebaseAnalytics(Context context) {
        prefs = context.getSharedPreferences("standin_firebase_analytics", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context.getApplicationContext());
            Log.i(TAG, "started for " + context.getPackageName());
        }
        return instance;
    }

    public Task<String> getAppInstanceId() {
        String id = prefs.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("app_instance_id", id).apply();
        }
        Task<String> task = new Task<>();
        task.setResult(id);
        return task;
    }

    /**
     * Only writes the event to the log, with no check of the name or params; the real library
     * validates events and queues them for upload.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("{");
        if (params != null) {
            for (String key : params.keySet()) {
                if (text.length() > 1) text.append(", ");
                text.append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, "event " + name + " " + text.append('}') + " app_instance_id=" + prefs.getString("app_instance_id", ""));
    }
}
