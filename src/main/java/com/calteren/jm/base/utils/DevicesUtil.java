/*
 * Gathers device, app, network, screen and hardware facts for other SDK code, each through a
 * static method that resolves its context with ctx. Three ids are kept in static state: a
 * per-install device id that is read once from SharedPreferences and then cached, a per-process
 * event id fixed when the class loads, and an account id that is set and cleared from outside.
 * Memory and disk figures come from the Android APIs first and fall back to /proc/meminfo or File
 * space queries when those report nothing.
 */
package com.calteren.jm.base.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.core.content.FileProvider;

import com.calteren.jm.base.JMBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备信息工具类
 * <p>All members are static. A null context falls back to the app context; without any context
 * the lookups return "", 0 or -1 instead of throwing. Sizes are byte counts as decimal text.</p>
 */
public final class DevicesUtil {
    private static final String TAG = "DevicesUtil";
    private static final String SP_TABLE = "hl_sdk4unity";
    private static final String KEY_DEVICE_ID = "jm_device_id";

    /**
     * Null until the first getDeviceID that has a context; volatile, so the unlocked fast path
     * sees a fully stored value.
     */
    private static volatile String sDeviceId;
    /** One id for the life of the process (one app launch). */
    private static final String EVENT_LIFE_ID = newId();
    /** Set at login, cleared at logout. */
    private static volatile String sAccountLifeId = "";

    /**
     * Throws even when the constructor is reached through reflection, so no instance can exist.
     */
    private DevicesUtil() { throw new IllegalStateException("Utility class"); }

    private static String newId() {
        // A random UUID with its four hyphens removed, which leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Context ctx(Context context) {
        // The app context can itself be null before JMBase.setAppContext runs, which is why each
        // caller checks the result.
        return context != null ? context : JMBase.getAppContext();
    }

    // ==================== ids ====================

    /** Made once per install and kept in SharedPreferences, so it stays the same across launches. */
    public static String getDeviceID(Context context) {
        // Fast path with no lock once the id is cached.
        if (sDeviceId != null) return sDeviceId;
        Context c = ctx(context);
        // Without a context, "" is returned and nothing is cached, so a later call that has a
        // context still loads or creates the id.
        if (c == null) return "";
        synchronized (DevicesUtil.class) {
            // Checked again inside the lock, so two threads racing here cannot each create and
            // store a different id.
            if (sDeviceId == null) {
                String id = SharedPreferencesUtil.readString(c, SP_TABLE, KEY_DEVICE_ID);
                // An empty stored value counts as no id; a fresh one is made and written back
                // before it is cached.
                if (id.isEmpty()) {
                    id = newId();
                    SharedPreferencesUtil.writeString(c, SP_TABLE, KEY_DEVICE_ID, id);
                }
                sDeviceId = id;
            }
            return sDeviceId;
        }
    }

    public static String getAndroidID(Context context) {
        Context c = ctx(context);
        if (c == null) return "";
        // ANDROID_ID can come back null, which is turned into "".
        String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static String getEventLifeId() {
        return EVENT_LIFE_ID;
    }

    public static String getAccountLifeId() {
        return sAccountLifeId;
    }

    /**
     * Each call makes a new id, so calling it twice in one session replaces the first id.
     */
    public static void setAccountLifeId() {
        sAccountLifeId = newId();
    }

    public static void resetAccountLifeId() {
        sAccountLifeId = "";
    }

    // ==================== package ====================

    private static PackageInfo packageInfo(Context c) throws PackageManager.NameNotFoundException {
        return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
    }

    public static int getVersionCode(Context context) {
        Context c = ctx(context);
        if (c == null) return 0;
        try {
            PackageInfo info = packageInfo(c);
            // On API 28 and later the long version code is cast to int, which keeps only its low
            // 32 bits.
            return Build.VERSION.SDK_INT >= 28 ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            JMLog.e(TAG, "getVersionCode error: " + e.getMessage());
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        Context c = ctx(context);
        if (c == null) return "";
        try {
            // versionName may be null when the manifest does not declare it.
            String name = packageInfo(c).versionName;
            return name != null ? name : "";
        } catch (Exception e) {
            JMLog.e(TAG, "getVersionName error: " + e.getMessage());
            return "";
        }
    }

    public static String getPackageName(Context context) {
        Context c = ctx(context);
        return c != null ? c.getPackageName() : "";
    }

    public static boolean isInstalled(Context context, String packageName) {
        Context c = ctx(context);
        if (c == null || packageName == null || packageName.isEmpty()) return false;
        try {
            c.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Writes data to the external cache (the internal cache when there is none) and returns its
     * FileProvider content Uri, which other apps may read when granted; null on failure.
     */
    public static Uri saveFileToExtCache(Context context, String fileName, byte[] data) {
        Context c = ctx(context);
        if (c == null || fileName == null || fileName.isEmpty() || data == null) return null;
        try {
            // Uses the external cache when it exists and the internal cache otherwise; an existing
            // file with the same name is overwritten.
            File dir = c.getExternalCacheDir() != null ? c.getExternalCacheDir() : c.getCacheDir();
            File file = new File(dir, fileName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            // getUriForFile throws, and null is returned, unless the manifest declares a
            // FileProvider with this authority that covers the cache folder.
            return FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            JMLog.e(TAG, "saveFileToExtCache error: " + e.getMessage());
            return null;
        }
    }

    // ==================== network ====================

    private static NetworkInfo activeNetwork(Context context) {
        Context c = ctx(context);
        if (c == null) return null;
        try {
            // Exceptions such as a SecurityException when the network-state permission is missing
            // are logged, and the network then counts as absent.
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (Exception e) {
            JMLog.e(TAG, "activeNetwork error: " + e.getMessage());
            return null;
        }
    }

    public static boolean isNetWorkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** "WIFI", "2G", "3G", "4G", "5G", "MOBILE", another transport name, or "NONE". */
    public static String getNetworkState(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Checked in order: no connection gives "NONE", then Wi-Fi; any other non-mobile transport
        // returns its upper-cased type name, so an Ethernet link yields "ETHERNET".
        if (info == null || !info.isConnected()) return "NONE";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return info.getTypeName().toUpperCase(Locale.ROOT);
        // Mobile links are grouped by radio subtype; subtypes not listed, such as an unknown
        // subtype, give "MOBILE".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS: case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA: case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN: case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS: case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A: case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA: case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA: case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP: case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            // IWLAN is reported in the "4G" group together with LTE.
            case TelephonyManager.NETWORK_TYPE_LTE: case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "MOBILE";
        }
    }

    public static String getOperatorName(Context context) {
        Context c = ctx(context);
        if (c == null) return "";
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm != null ? tm.getNetworkOperatorName() : null;
            return name != null ? name : "";
        } catch (Exception e) {
            JMLog.e(TAG, "getOperatorName error: " + e.getMessage());
            return "";
        }
    }

    private static WifiInfo wifiInfo(Context context) {
        Context c = ctx(context);
        if (c == null) return null;
        try {
            // Taken from the application context, which avoids the leak Android warns about when
            // WifiManager is obtained from an activity.
            WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm != null ? wm.getConnectionInfo() : null;
        } catch (Exception e) {
            JMLog.e(TAG, "wifiInfo error: " + e.getMessage());
            return null;
        }
    }

    public static String getWifiSsid(Context context) {
        WifiInfo info = wifiInfo(context);
        String ssid = info != null ? info.getSSID() : null;
        // The platform's unknown-SSID marker and a null SSID both become "".
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) return "";
        // SSIDs come back in double quotes, so "\"Home\"" becomes "Home".
        return ssid.replace("\"", "");
    }

    public static String getWifiMac(Context context) {
        WifiInfo info = wifiInfo(context);
        String mac = info != null ? info.getMacAddress() : null;
        return mac != null ? mac : "";
    }

    /** The first non-loopback IPv4 address of the device, or "" when there is none. */
    public static String getLocalIPAddress() {
        try {
            // Takes the first match in the order the interfaces are listed, whatever kind of
            // interface it belongs to; a null interface list makes Collections.list throw, which
            // is caught, and "" is returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            JMLog.e(TAG, "getLocalIPAddress error: " + e.getMessage());
        }
        return "";
    }

    // ==================== screen ====================

    /** The size of the app's display area as "W*H". */
    public static String getRatio(Context context) {
        Context c = ctx(context);
        if (c == null) return "";
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // Width and height in pixels, for example "1080*2260".
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /** The full size of the screen, system bars included, as "W*H". */
    public static String getRealRatio(Context context) {
        Context c = ctx(context);
        if (c == null) return "";
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager, the app's display area is returned instead of the full screen
        // size.
        if (wm == null) return getRatio(c);
        wm.getDefaultDisplay().getRealMetrics(dm);
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    // ==================== system ====================

    public static String getDeviceUA(Context context) {
        Context c = ctx(context);
        try {
            // getDefaultUserAgent can throw when WebView is not usable; the JVM's http.agent
            // property is used instead.
            if (c != null) return WebSettings.getDefaultUserAgent(c);
        } catch (Exception e) {
            JMLog.w(TAG, "getDeviceUA: " + e.getMessage());
        }
        String agent = System.getProperty("http.agent");
        return agent != null ? agent : "";
    }

    /** 0-100, or -1 when the level is unknown. */
    public static int getBatteryLevel(Context context) {
        Context c = ctx(context);
        if (c == null) return -1;
        try {
            // Registering a null receiver only reads the sticky battery intent; nothing stays
            // registered.
            Intent battery = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // The level is scaled to a percentage and rounded: level 45 at scale 50 gives 90.
                if (level >= 0 && scale > 0) return Math.round(level * 100f / scale);
            }
            BatteryManager bm = (BatteryManager) c.getSystemService(Context.BATTERY_SERVICE);
            int capacity = bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1;
            // Values outside 0-100 from BatteryManager, including the negative value it gives when
            // the property is not supported, become -1.
            return capacity >= 0 && capacity <= 100 ? capacity : -1;
        } catch (Exception e) {
            JMLog.e(TAG, "getBatteryLevel error: " + e.getMessage());
            return -1;
        }
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        Context c = ctx(context);
        if (c == null) return null;
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return null;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Fills the MemoryInfo in place; totalMem and availMem are byte counts.
        am.getMemoryInfo(info);
        return info;
    }

    public static String getPhysicalMemorySize(Context context) {
        ActivityManager.MemoryInfo info = memoryInfo(context);
        long total = info != null ? info.totalMem : 0;
        // A zero or missing total from ActivityManager falls back to the MemTotal line of
        // /proc/meminfo.
        return String.valueOf(total > 0 ? total : memInfo("MemTotal:"));
    }

    public static String getAvailableMemorySize(Context context) {
        ActivityManager.MemoryInfo info = memoryInfo(context);
        long available = info != null ? info.availMem : 0;
        // If MemAvailable is not listed in /proc/meminfo either, the result is "0".
        return String.valueOf(available > 0 ? available : memInfo("MemAvailable:"));
    }

    /** A line of /proc/meminfo in bytes, for when ActivityManager reports nothing; 0 when missing. */
    private static long memInfo(String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(key)) {
                    // Every non-digit is stripped and kB is turned into bytes: "MemTotal:  3844084
                    // kB" gives 3844084 * 1024 = 3936342016. A line with no digits makes parseLong
                    // throw, and 0 is returned.
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
                }
            }
        } catch (Exception e) {
            JMLog.w(TAG, "memInfo: " + e.getMessage());
        }
        return 0;
    }

    /** The app's files folder, on the data partition; the partition's root without a context. */
    private static File dataDir() {
        Context c = JMBase.getAppContext();
        // The files folder lies on the data partition, so StatFs on it measures that partition.
        return c != null ? c.getFilesDir() : Environment.getDataDirectory();
    }

    /** StatFs of the data partition; the file system's own figure when StatFs reports nothing. */
    public static String getTotalDiskSize() {
        try {
            File data = dataDir();
            long total = new StatFs(data.getPath()).getTotalBytes();
            // A zero total from StatFs falls back to File.getTotalSpace of the same folder.
            return String.valueOf(total > 0 ? total : data.getTotalSpace());
        } catch (Exception e) {
            JMLog.e(TAG, "getTotalDiskSize error: " + e.getMessage());
            return "";
        }
    }

    public static String getAvailableDiskSize() {
        try {
            File data = dataDir();
            StatFs statFs = new StatFs(data.getPath());
            long available = statFs.getAvailableBytes();
            // Zero available bytes are kept when StatFs reports a positive total, since a full
            // disk really has nothing free; only when both figures are 0 is File.getUsableSpace
            // used.
            return String.valueOf(available > 0 || statFs.getTotalBytes() > 0 ? available : data.getUsableSpace());
        } catch (Exception e) {
            JMLog.e(TAG, "getAvailableDiskSize error: " + e.getMessage());
            return "";
        }
    }

    /** The "Hardware" or "model name" line of /proc/cpuinfo, else Build.HARDWARE. */
    public static String getCPUName() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // The first line with a key before its colon wins, so "Hardware : XYZ" gives
                // "XYZ"; lines without a colon, or starting with one, are skipped.
                if (colon > 0 && (line.startsWith("Hardware") || line.startsWith("model name"))) {
                    return line.substring(colon + 1).trim();
                }
            }
        } catch (Exception e) {
            JMLog.w(TAG, "getCPUName: " + e.getMessage());
        }
        return Build.HARDWARE != null ? Build.HARDWARE : "";
    }

    public static int getCPUNum() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static String getSerial() {
        try {
            if (Build.VERSION.SDK_INT >= 26) return Build.getSerial();
        } catch (Exception e) {
            // Apps without the privileged phone permission get a SecurityException.
            JMLog.w(TAG, "getSerial: " + e.getMessage());
        }
        return Build.SERIAL != null ? Build.SERIAL : "";
    }

    public static String getDeviceOS() {
        // For example "Android 13".
        return "Android " + Build.VERSION.RELEASE;
    }

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceBrand() {
        return Build.BRAND != null ? Build.BRAND : "";
    }

    public static String getModel() {
        return Build.MODEL != null ? Build.MODEL : "";
    }

    public static String getCountry() {
        // Empty when the default locale has only a language, as in "en".
        return Locale.getDefault().getCountry();
    }

    /** The system language in JMLanguage style: "zh-cn" / "zh-tw", "in" for Indonesian, else the ISO code. */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage().toLowerCase(Locale.ROOT);
        if ("zh".equals(lang)) {
            String country = locale.getCountry();
            // Traditional Chinese means the Hant script or a TW, HK or MO country: zh-Hant and
            // zh_HK give "zh-tw", while zh_SG or a bare zh gives "zh-cn".
            boolean traditional = "Hant".equals(locale.getScript())
                    || "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
            return traditional ? "zh-tw" : "zh-cn";
        }
        // Indonesian can appear as the old "in" code or as "id"; both come out as "in".
        return "id".equals(lang) ? "in" : lang;
    }

    public static boolean isRunOnEmulator() {
        // String.valueOf turns a null Build field into "null", so the string checks below cannot
        // throw.
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String hardware = String.valueOf(Build.HARDWARE);
        String product = String.valueOf(Build.PRODUCT);
        // Any single match marks the device as an emulator.
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || model.contains("Emulator") || model.contains("Android SDK built for")
                || hardware.equals("goldfish") || hardware.equals("ranchu")
                || product.startsWith("sdk") || product.contains("emulator") || product.contains("simulator");
    }
}
