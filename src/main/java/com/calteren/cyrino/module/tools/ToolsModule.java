/*
 * Exposes device queries, battery monitoring, QR code generation, debug logging and language
 * settings through a single string-keyed callFunction dispatcher. appOnCreate must run first,
 * because it stores the context that most branches need; until then those branches return
 * fallbacks such as "", 0, false or -1. Battery monitoring keeps the last reported level and
 * charging flag in static fields. It pushes each change back through the module manager's callback
 * on the UI thread. onDestroy removes that registration.
 */
package com.calteren.cyrino.module.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;

import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.cyrino.core.Base.BaseCoreModule;
import com.calteren.cyrino.core.Base.BaseModuleManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * 通用工具模组
 *
 * 提供设备信息查询、语言管理、二维码生成、电池监听等通用工具功能。
 *
 * 功能列表：
 *   - 设备信息查询：distinctId / idfa / idfv / DeviceID / 内存 / 磁盘 / CPU / 机型 / OS 等
 *   - 电池监听：registerBatteryMonitor / unregisterBatteryMonitor
 *   - 二维码生成：GenerateQrCode（参数 {@code {url, size}}，返回 Base64 PNG）
 *   - 语言管理：SetLang / getLang
 *
 */
public class ToolsModule extends BaseCoreModule {

    private static final String TAG = "ToolsModule";

    /**
     * Application context from appOnCreate; it is null before that call, which is why the
     * context-dependent branches check it.
     */
    private Context mContext;

    // 电池监听状态（静态共享，只注册一次）
    private static boolean sBatteryMonitorRegistered = false;
    /**
     * Last level and charging flag that were reported. The receiver compares new broadcasts
     * against them to skip repeats. Because they are static, they are shared by every instance,
     * and registerBatteryMonitor resets them.
     */
    private static int sCurBattery = 0;
    private static boolean sIsCharging = false;

    // ========== 生命周期 ==========

    @Override
    public void appOnCreate(Context context, String config) {
        // The application context is kept instead of the one passed in, so the stored reference
        // and the receiver registered on it are not bound to one activity's lifetime.
        this.mContext = context.getApplicationContext();
    }

    @Override
    public void onDestroy() {
        // Without this, the battery receiver would stay registered on the application context
        // after the module ends.
        unregisterBatteryMonitor();
    }

    // 以下生命周期回调无需处理，空实现
    @Override public void onStart() {}
    @Override public void onRestart() {}
    @Override public void onResume() {}
    @Override public void onPause() {}
    @Override public void onStop() {}
    @Override public void onNewIntent(Intent intent) {}
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    @Override public void onConfigurationChanged(Configuration configuration) {}
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    @Override
    public String getModuleName() { return "tools"; }

    @Override
    public String getModuleVersion() { return "1.3.1"; }

    // ========== 函数注册表 ==========

    @Override
    public Object callFunction(String funcName, Map<String, Object> args) {
        if (funcName == null) return null;
        switch (funcName) {
            // ---- 设备信息 ----
            case "GetDistinctId":
            case "getDistinctId": return "";
            case "GetIDFA":
            case "getIDFA": return "";
            case "GetIDFV":
            case "getIDFV": return "";
            case "GetDeviceId":
            // withContext replaces the result with "" when no context is stored and maps a null
            // result to "".
            case "getDeviceId": return withContext("GetDeviceId", DevicesUtil.getDeviceID(mContext));
            case "GetAndroidId":
            case "getAndroidId": return withContext("GetAndroidId", DevicesUtil.getAndroidID(mContext));
            case "GetOaid":
            case "getOaid": return withContext("GetOaid", OaidReflector.getOAID(mContext));
            case "GetVersionCode":
            case "getVersionCode": {
                // This branch returns the int 0, not a string, when the context is missing.
                if (mContext == null) { JMLog.w(TAG, "GetVersionCode: context is null"); return 0; }
                return DevicesUtil.getVersionCode(mContext);
            }
            case "GetVersionName":
            case "getVersionName": return withContext("GetVersionName", DevicesUtil.getVersionName(mContext));
            case "GetBundleID":
            case "getBundleID": return withContext("GetBundleID", DevicesUtil.getPackageName(mContext));
            case "GetLanguage":
            case "getLanguage": return JMLang.getLanguage();
            case "GetCountry":
            case "getCountry": return DevicesUtil.getCountry();
            case "GetDeviceBrand":
            case "getDeviceBrand": return DevicesUtil.getDeviceBrand();
            case "GetModel":
            case "getModel": return DevicesUtil.getModel();
            case "GetCPUName":
            case "getCPUName": return DevicesUtil.getCPUName();
            case "GetCPUNum":
            case "getCPUNum": return DevicesUtil.getCPUNum();
            case "GetPhysicalMemorySize":
            case "getPhysicalMemorySize": return withContext("GetPhysicalMemorySize", DevicesUtil.getPhysicalMemorySize(mContext));
            case "GetAvailableMemorySize":
            case "getAvailableMemorySize":
            case "GetRealTimeAvailableMemorySize":
            // Four names share one lookup; funcName is passed on so the log names the function
            // that was actually called.
            case "getRealTimeAvailableMemorySize": return withContext(funcName, DevicesUtil.getAvailableMemorySize(mContext));
            case "GetTotalDiskSize":
            case "getTotalDiskSize": return DevicesUtil.getTotalDiskSize();
            case "GetAvailableDiskSize":
            case "getAvailableDiskSize":
            case "GetRealTimeAvailableDiskSize":
            case "getRealTimeAvailableDiskSize": return DevicesUtil.getAvailableDiskSize();
            case "GetSerial":
            case "getSerial": return DevicesUtil.getSerial();
            case "GetOS":
            case "getOS":
            case "getDeviceOS":
            case "GetDeviceOS": return DevicesUtil.getDeviceOS();
            case "GetDeviceUA":
            case "getDeviceUA": return withContext("GetDeviceUA", DevicesUtil.getDeviceUA(mContext));
            case "GetSystemVersion":
            // The SDK level is returned as a String, unlike the numeric branches.
            case "getSystemVersion": return String.valueOf(DevicesUtil.getAndroidSDKVersion());
            case "GetRatio":
            case "getRatio": return withContext("GetRatio", DevicesUtil.getRatio(mContext));
            case "GetWifiMac":
            case "getWifiMac": return withContext("GetWifiMac", DevicesUtil.getWifiMac(mContext));
            case "GetWifiInfo":
            case "getWifiInfo": return "";
            case "GetWifiSsid":
            case "getWifiSsid": return withContext("GetWifiSsid", DevicesUtil.getWifiSsid(mContext));
            case "GetLocalIPAddress":
            case "getLocalIPAddress": return DevicesUtil.getLocalIPAddress();
            case "GetOperatorName":
            case "getOperatorName": return withContext("GetOperatorName", DevicesUtil.getOperatorName(mContext));
            case "GetNetworkState":
            case "getNetworkState": return withContext("GetNetworkState", DevicesUtil.getNetworkState(mContext));
            case "IsNetworkConnected":
            case "isNetworkConnected": {
                // Without a context this reports false instead of checking the network.
                if (mContext == null) { JMLog.w(TAG, "IsNetworkConnected: context is null"); return false; }
                return DevicesUtil.isNetWorkAvailable(mContext);
            }
            case "IsRunOnEmulator":
            case "isRunOnEmulator": return DevicesUtil.isRunOnEmulator();
            case "IsAndroid":
            case "isAndroid": return true;
            case "IsIOS":
            case "isIOS": return false;
            case "GetMacAddress":
            case "getMacAddress": return withContext("GetMacAddress", DevicesUtil.getWifiMac(mContext));
            case "GetInstallTime":
            case "getInstallTime": return getInstallTime();
            case "GetEventLifeId":
            case "getEventLifeId": return DevicesUtil.getEventLifeId();
            case "GetGooglePayCountryCode":
            case "getGooglePayCountryCode": return "";
            case "GetAdChannel":
            case "getAdChannel": return "";

            // ---- 电池 ----
            case "BatteryLevel":
            case "batteryLevel": {
                // This returns the int -1 when there is no context, while GetBatteryState returns
                // the string "-1".
                if (mContext == null) { JMLog.w(TAG, "BatteryLevel: context is null"); return -1; }
                return DevicesUtil.getBatteryLevel(mContext);
            }
            case "GetBatteryState":
            case "getBatteryState": return getBatteryState();
            case "RegisterBatteryMonitor":
            case "registerBatteryMonitor": {
                // Returns "" whatever the outcome; level changes arrive later through the
                // onBatteryStateChanged callback, not through this return value.
                registerBatteryMonitor();
                return "";
            }
            case "UnregisterBatteryMonitor":
            case "unregisterBatteryMonitor": {
                unregisterBatteryMonitor();
                return "";
            }

            // ---- 二维码 ----
            case "GenerateQrCode":
            case "generateQrCode": return generateQrCode(args);
            case "SetDebugMode":
            case "setDebugMode": {
                setDebugMode(args);
                return "";
            }

            // ---- 语言 ----
            case "SetLang":
            case "setLang": {
                // Unlike the QR and debug branches, this reads args directly, so callers must pass
                // a map; a missing or non-string "lang" is ignored without logging.
                if (args.containsKey("lang")) {
                    Object val = args.get("lang");
                    if (val instanceof String) {
                        JMLang.setGameLanguage((String) val);
                    }
                }
                return "";
            }
            case "GetLang":
            case "getLang": return JMLang.getLanguage();

            default:
                JMLog.w(TAG, "callFunction: unknown funcName: " + funcName);
                return null;
        }
    }

    /**
     * Maps a missing context to "" with a warning, and a null value to "", so callers always
     * receive a String.
     */
    private String withContext(String funcName, String value) {
        if (mContext == null) {
            JMLog.w(TAG, funcName + ": context is null");
            return "";
        }
        return value != null ? value : "";
    }

    /**
     * Accepts several encodings: Boolean as is, a Number by its int value (2.7 gives true, 0.5
     * truncates to 0 and gives false), and a String only when it is "true" in any case or exactly
     * "1". A null map, a missing key or any other type gives false.
     */
    private static boolean parseBool(Map<String, Object> params, String key) {
        if (params == null) return false;
        Object val = params.get(key);
        if (val instanceof Boolean) return (Boolean) val;
        if (val instanceof Number) return ((Number) val).intValue() != 0;
        if (val instanceof String) {
            String value = (String) val;
            return "true".equalsIgnoreCase(value) || "1".equals(value);
        }
        return false;
    }

    private void setDebugMode(Map<String, Object> params) {
        // A missing "debugMode" key turns debug logging off rather than leaving it unchanged.
        boolean debugMode = parseBool(params, "debugMode");
        JMLog.setDebugMode(debugMode);
        JMLog.i(TAG, "setDebugMode: " + debugMode);
    }

    private void setVerboseMode(Map<String, Object> params) {
        boolean verboseMode = parseBool(params, "verboseMode");
        JMLog.setVerboseMode(verboseMode);
        JMLog.i(TAG, "setVerboseMode: " + verboseMode);
    }

    // ========== 安装时间查询 ==========

    private String getInstallTime() {
        // Returns the first-install time in milliseconds since the epoch as a String, with "0"
        // when there is no context or the package lookup fails.
        if (mContext == null) { JMLog.w(TAG, "GetInstallTime: context is null"); return "0"; }
        try {
            return String.valueOf(mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0)
                    .firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            JMLog.e(TAG, "GetInstallTime error: " + e.getMessage());
            return "0";
        }
    }

    // ========== 二维码生成 ==========

    /**
     * 生成二维码
     *
     * 入参: args["url"] = 要编码的 URL 或文本，args["size"] = 二维码像素尺寸
     * 出参: Base64 PNG 字符串
     */
    private String generateQrCode(Map<String, Object> args) {
        // These defaults make a missing or wrongly typed argument fail the check below; a
        // fractional size is truncated, so 256.9 becomes 256.
        String url = "";
        int size = 0;
        if (args != null) {
            Object objUrl = args.get("url");
            if (objUrl instanceof String) url = (String) objUrl;
            Object objSize = args.get("size");
            if (objSize instanceof Number) size = ((Number) objSize).intValue();
        }
        if (url.isEmpty() || size <= 0) {
            JMLog.w(TAG, "generateQrCode: invalid url or size");
            return "";
        }
        // 限制尺寸上限，避免分配过大的 Bitmap 导致 OOM
        final int MAX_QR_SIZE = 2000;
        // At the 2000 limit a single ARGB_8888 bitmap takes 2000 * 2000 * 4 = 16,000,000 bytes,
        // and QrCodeUtil allocates an int array of the same size beside it.
        if (size > MAX_QR_SIZE) {
            JMLog.e(TAG, "generateQrCode: size " + size + " exceeds max " + MAX_QR_SIZE
                    + ", reject to avoid OOM");
            return "";
        }
        String result = QrCodeUtil.generate(url, size);
        // A null from QrCodeUtil becomes "", so callers of this function always get a String.
        return result != null ? result : "";
    }

    // ========== 电池监听 ==========

    /**
     * 电池状态广播接收器
     * 当电量或充电状态发生变化时，通过 callback 通知
     */
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        // Turns each battery broadcast into a percentage and a charging flag, and reports only
        // when one of them changed since the last report.
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Broadcasts without a usable level or scale are dropped without touching the stored
            // state.
            if (level < 0 || scale <= 0) return;

            // Float division keeps the fraction before rounding; level 45 on scale 50 gives
            // round(90.0) = 90, and level 1 on scale 3 gives round(33.33) = 33.
            int batteryLevel = Math.round(level * 100f / scale);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging, so a device that reaches full while plugged in
            // does not trigger a change.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL);

            // 状态未变化则不回调
            if (batteryLevel == sCurBattery && isCharging == sIsCharging) return;

            // The stored state is updated before dispatch, so a broadcast that follows right after
            // compares against the new values.
            sCurBattery = batteryLevel;
            sIsCharging = isCharging;

            JMLog.i(TAG, "battery changed: level=" + sCurBattery + ", isCharging=" + sIsCharging);

            JSONObject data = new JSONObject();
            try {
                data.put("level", sCurBattery);
                // The charging flag is sent as 1 or 0, not as a JSON boolean.
                data.put("isCharging", sIsCharging ? 1 : 0);
            } catch (Exception e) {
                JMLog.e(TAG, "battery data build failed: " + e.getMessage());
            }

            // The string is built here so the posted task carries a fixed snapshot rather than
            // reading the static fields later, when they may have changed.
            final String dataStr = data.toString();
            ThreadUtil.runOnUI(() -> {
                JMLog.i(TAG, "battery callback dispatching: onBatteryStateChanged, data=" + dataStr);
                BaseModuleManager.getInstance().moduleCallback(
                        "tools", "onBatteryStateChanged",
                        0, "battery state changed", dataStr);
                JMLog.i(TAG, "battery callback dispatched");
            }, 0L);
        }
    };

    /**
     * 注册电池状态监听
     * 注册后电量变化时通过 callback 通知（function: "onBatteryStateChanged"）
     */
    private void registerBatteryMonitor() {
        // The static flag makes repeated calls register only once, across all instances; with no
        // context nothing happens and the flag stays false.
        if (sBatteryMonitorRegistered || mContext == null) return;

        // The battery broadcast is sticky, so registering delivers the current state at once;
        // after this reset, that first delivery triggers a callback unless it reads level 0 and
        // not charging.
        sCurBattery = 0;
        sIsCharging = false;

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        try {
            // API 33+ 显式声明接收器不导出
            if (Build.VERSION.SDK_INT >= 33) {
                mContext.registerReceiver(mBatteryReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mBatteryReceiver, filter);
            }
            // The flag is set only after registration succeeds, so a failed attempt can be retried
            // by a later call.
            sBatteryMonitorRegistered = true;
            JMLog.i(TAG, "registerBatteryMonitor: registered");
        } catch (Exception e) {
            JMLog.e(TAG, "registerBatteryMonitor failed: " + e.getMessage());
        }
    }

    /**
     * 取消电池状态监听
     */
    private void unregisterBatteryMonitor() {
        if (!sBatteryMonitorRegistered || mContext == null) return;
        try {
            // An exception here is only logged; the flag is cleared below anyway, so the module
            // always ends up treating the receiver as unregistered.
            mContext.unregisterReceiver(mBatteryReceiver);
        } catch (Exception e) {
            JMLog.e(TAG, "unregisterBatteryMonitor: " + e.getMessage());
        }
        sBatteryMonitorRegistered = false;
        JMLog.i(TAG, "unregisterBatteryMonitor: unregistered");
    }

    /**
     * 查询电池电量
     * 返回 0-100 的电量百分比字符串，无法获取时返回 "-1"
     */
    private String getBatteryState() {
        // Unlike the monitor, this reads the state once: passing a null receiver returns the last
        // sticky battery intent without registering anything.
        if (mContext == null) return "-1";
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, filter);
        if (batteryStatus == null) return "-1";

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) return "-1";

        // The same formula as the receiver, so both paths give the same percentage for the same
        // broadcast.
        int batteryLevel = Math.round(level * 100f / scale);
        return String.valueOf(batteryLevel);
    }
}
