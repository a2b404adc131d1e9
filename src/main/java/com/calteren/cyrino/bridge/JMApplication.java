/*
 * Forwards application startup to CYRINO: the base context goes over at attach time, and in the
 * main process the application context is registered with JMBase before CYRINO's app startup runs.
 */
package com.calteren.cyrino.bridge;

import android.app.Application;
import android.content.Context;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.cyrino.core.CYRINO;
import com.calteren.cyrino.core.utils.AppUtils;

public class JMApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        CYRINO.attachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Any other process of the app returns here, so neither JMBase nor any module gets the
        // application context in that process.
        if(!AppUtils.isMainProcess(this)){
            JMLog.d("call onCreate is not main process");
            return;
        }
        JMBase.setAppContext(this, getApplicationContext());
        CYRINO.appOnCreate(getApplicationContext());
    }
}
