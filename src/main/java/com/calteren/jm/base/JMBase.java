package com.calteren.jm.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.calteren.jm.base.utils.AppForegroundStateManager;

import java.lang.ref.WeakReference;

/**
 * Holds the application context and the current game activity for every SDK library.
 */
public final class JMBase {

    private static Context sAppContext;
    private static WeakReference<Activity> sActivity = new WeakReference<>(null);

    private JMBase() {
    }

    /**
     * Called from JMApplication.onCreate. Also starts the foreground tracking, so the first
     * background of the app is seen.
     */
    public static void setAppContext(Application application, Context context) {
        sAppContext = context != null ? context : application;
        AppForegroundStateManager.getInstance().init(application);
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static void setActivity(Activity activity) {
        sActivity = new WeakReference<>(activity);
    }

    /** The current activity, or null. */
    public static Activity getActivity() {
        return sActivity.get();
    }

    /** True while the current activity is set, not finishing and not destroyed. */
    public static boolean isActivityAvailable() {
        Activity activity = sActivity.get();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Called when the game activity is destroyed: drops the SDK views and the activity. */
    public static void onDestroy() {
        com.calteren.jm.base.view.JMViewManager.cleanAllViews();
        sActivity = new WeakReference<>(null);
    }
}
