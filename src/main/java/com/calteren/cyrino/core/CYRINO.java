/*
 * Static facade over the CYRINOImpl singleton. Every method forwards to that instance, so the
 * bridge classes need no reference to it. The typed call wrappers turn the untyped result into a
 * value Unity can take: a null result gives "", false or 0, a Boolean or Integer comes back as is,
 * and anything else is parsed from its toString.
 */
package com.calteren.cyrino.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calteren.cyrino.core.callback.OnJMListener;

import java.util.Map;

public class CYRINO {

    public static void appOnCreate(Context base) {
        CYRINOImpl.getInstance().appOnCreate(base);
    }

    public static void onCreated(Activity activity, Bundle savedInstanceState) {
        CYRINOImpl.getInstance().onCreated(activity, savedInstanceState);
    }

    /**
     * 初始化
     *
     * @param moduleConfig 模块配置；无配置传空 Map
     * @param onJMListener 事件回调监听
     */
    public static void init(Map<String, String> moduleConfig, OnJMListener onJMListener) {
        CYRINOImpl.getInstance().init(moduleConfig, onJMListener);
    }

    /**
     * The value returned by CYRINOImpl.call is dropped here.
     */
    public static void call(String module, String func, Map<String, ?> params) {
        CYRINOImpl.getInstance().call(module, func, params);
    }

    /**
     * Any non-null result is turned into text, so an Integer 5 gives "5" and a Boolean gives
     * "true" or "false". A toString that throws also gives "".
     */
    public static String callString(String module, String func, Map<String, ?> params) {
        Object r = CYRINOImpl.getInstance().call(module, func, params);
        if (r == null) return "";
        try {
            return r.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Boolean.parseBoolean does not throw and ignores case: "TRUE" gives true, while "yes", "1" or
     * "" give false.
     */
    public static boolean callBool(String module, String func, Map<String, ?> params) {
        Object r = CYRINOImpl.getInstance().call(module, func, params);
        if (r == null) return false;
        if (r instanceof Boolean) return (Boolean) r;
        try {
            return Boolean.parseBoolean(r.toString());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only an exact Integer is passed through. A Long 5L parses from "5" to 5, but a Double 5.0
     * ("5.0") or an out-of-range "3000000000" throws NumberFormatException and gives 0.
     */
    public static int callInt(String module, String func, Map<String, ?> params) {
        Object r = CYRINOImpl.getInstance().call(module, func, params);
        if (r == null) return 0;
        if (r instanceof Integer) return (Integer) r;
        try {
            return Integer.parseInt(r.toString());
        } catch (Exception e) {
            return 0;
        }
    }

    public static void onStart() {
        CYRINOImpl.getInstance().onStart();
    }

    public static void onResume() {
        CYRINOImpl.getInstance().onResume();
    }

    public static void onPause() {
        CYRINOImpl.getInstance().onPause();
    }

    public static void onStop() {
        CYRINOImpl.getInstance().onStop();
    }

    public static void onDestroy() {
        CYRINOImpl.getInstance().onDestroy();
    }

    public static void onNewIntent(Intent intent) {
        CYRINOImpl.getInstance().onNewIntent(intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        CYRINOImpl.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CYRINOImpl.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onRestart() {
        CYRINOImpl.getInstance().onRestart();
    }

    /**
     * Called from Application.attachBaseContext, before onCreate and before init, so modules get
     * the base context even in non-main processes.
     */
    public static void attachBaseContext(Application application, Context base) {
        CYRINOImpl.getInstance().attachBaseContext(application, base);
    }
}
