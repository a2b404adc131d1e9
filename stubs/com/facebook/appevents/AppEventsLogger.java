// Stand-in for the Facebook SDK's AppEventsLogger: logs the app events it is given, with the user id set.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Writes each event and purchase, with its parameters, the package name and the shared user id, to
 * Logcat rather than sending it to Facebook.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private static volatile String userId;

    private final String packageName;

    private AppEventsLogger(Context context) {
        packageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        Log.i(TAG, "logger for " + context.getPackageName());
        return new AppEventsLogger(context);
    }

    public static void setUserID(String userId) {
        AppEventsLogger.userId = userId;
        Log.i(TAG, "user id " + userId);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "event " + eventName + " " + describe(parameters) + " app=" + packageName + " user=" + userId);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.i(TAG, "purchase " + purchaseAmount + " " + currency.getCurrencyCode() + " " + describe(parameters)
                + " app=" + packageName + " user=" + userId);
    }

    private static String describe(Bundle parameters) {
        if (parameters == null) return "{}";
        StringBuilder text = new StringBuilder("{");
        for (String key : parameters.keySet()) {
            if (text.length() > 1) text.append(", ");
            text.append(key).append('=').append(parameters.get(key));
        }
        return text.append('}').toString();
    }
}
