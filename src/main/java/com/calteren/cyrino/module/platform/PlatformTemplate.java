/*
 * Abstract base for a platform channel. Subclasses must supply a name, a version and
 * attachBaseContext, and may override any of the lifecycle, account, payment, user center and
 * region hooks, which otherwise do nothing or return fixed defaults. PlatformRouter holds
 * templates in slots and forwards lifecycle calls to them. postInner and innerCommunication are
 * the outgoing and incoming halves of inner messaging through BaseModuleManager.
 */
package com.calteren.cyrino.module.platform;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;

import com.calteren.cyrino.core.Base.BaseModuleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 平台模板
 */
public abstract class PlatformTemplate {

    public String mPlatformModel;

    public abstract String getPlatformName();

    public abstract String getPlatformVersion();

    /**
     * Returns a new empty list on each call unless a channel overrides it.
     */
    public List<PermissionInfo> providerPermission() {
        return new ArrayList<>();
    }

    /**
     * 在 Application 阶段调用，用于初始化部分 SDK，这时候在 activity 之前
     *
     */
    public abstract void attachBaseContext(Context base, String config);
    public void appOnCreate(Context context) {
    }

    public void init() {
    }

    public void onStart() {
    }

    public void onResume() {

    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onDestroy() {
    }

    /**
     * Feature checks default to a channel without the feature: hasUserCenter, isGuestLogin,
     * hasLogoff and hasHelpCenter return false.
     */
    public boolean hasUserCenter(Map<String, Object> map){
        return false;
    }

    public void login(Map<String, Object> map) {
    }

    public void bindAccount(Map<String, Object> map) {
    }

    /**
     * Defaults to true, so a channel without its own logout reports success.
     */
    public boolean logout(Map<String, Object> map) {
        return true;
    }

    public boolean isGuestLogin(Map<String, Object> map) {
        return false;
    }

    public void switchAccount(Map<String, Object> map) {
    }

    public void pay(Map<String, Object> map) {
    }
    /* 游戏托管：下单 */
    public void createOrder(Map<String, Object> map) {}

    /* 游戏托管：拉起收银台 */
    public void launchCashierPay(org.json.JSONObject data, Map<String, Object> map) {}

    /* 游戏托管：拉起商店支付 */
    public void launchStorePay(org.json.JSONObject data, Map<String, Object> map) {}
    public void getProductList(Map<String, Object> map) {
    }

    public void openUserCenter(Map<String, Object> map) {
    }

    public boolean hasLogoff(Map<String, Object> map) {
        return false;
    }

    public void openLogoff(Map<String, Object> map) {
    }

    public boolean hasHelpCenter(Map<String, Object> map) {
        return false;
    }

    public void openHelpCenter(Map<String, Object> map) {
    }

    public void getUserInfo(Map<String, Object> map) {
    }

    /**
     *  获取当前区域码（异步）
     */
    public void getRegionCodeAsync(Map<String, Object> map) {
    }

    /** 当前国家/地区码（同步，默认空串） */
    public String getRegionCode(Map<String, Object> map) {
        // The synchronous region and area codes default to "" when a channel does not override
        // them.
        return "";
    }

    /** 账号当前国家/地区码（异步） */
    public void getAreaCodeAsync(Map<String, Object> map) {
    }

    /** 账号当前国家/地区码（同步，默认空串） */
    public String getAreaCode(Map<String, Object> map) {
        return "";
    }

    public void restorePurchases() {
    }

    public void openGamePrivacyPolicy(Map<String, Object> map) {
    }

    public void openGameServiceProtocol(Map<String, Object> map) {
    }

    protected void loginVerify() {

    }

    /**
     * Messages always go out with PlatformModule.NAME as sender; target names the receiving module
     * and methodName the function to run there.
     */
    protected void postInner(String target, String methodName, Map<String, Object> args) {
        BaseModuleManager.getInstance().sendInner(PlatformModule.NAME, target, methodName, args);
    }

    /**
     * Receiving hook for inner messages; the default ignores them.
     */
    public void innerCommunication(String source, String methodName, Map<String, Object> args) {

    }
}
