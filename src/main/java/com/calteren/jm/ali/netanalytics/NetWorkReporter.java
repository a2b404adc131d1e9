/*
 * Runs periodic ping or TCP ping probes against configured hosts on the main looper and, when a
 * result shows loss or latency above that host's thresholds, starts MTR traces up to a per-host
 * cap. A JSON object keyed by name is parsed into NetWorkReporterData entries kept in a shared
 * concurrent map, and each entry gets a self-reposting Runnable tracked in a second map so it can
 * be cancelled. The singleton registers itself as the NetWorkAnalytics hook, and results delivered
 * through the hook methods feed the threshold checks. The open flag gates both scheduling and
 * result handling, and app foreground and background changes resume or pause the loops.
 */
package com.calteren.jm.ali.netanalytics;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calteren.jm.ali.netanalytics.model.NetWorkReporterData;
import com.calteren.jm.ali.netanalytics.model.PingResult;
import com.calteren.jm.ali.netanalytics.model.TcpPingResult;
import com.calteren.jm.ali.netanalytics.model.UdpPingResult;
import com.calteren.jm.base.utils.AppForegroundStateManager;
import com.calteren.jm.base.utils.JMLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络分析自动上报工具类。
 */
public class NetWorkReporter implements NetWorkAnalytics.AutoReporterHook {

    private static final String TAG = "NetWorkReporter";

    /**
     * Volatile so that writes from the public API are seen by scheduled tasks and result
     * callbacks, whatever thread they run on.
     */
    private static volatile boolean sIsOpenAutoReporter = false;
    /**
     * Set by the foreground listener; each task checks it before probing and again before
     * reposting itself.
     */
    private static volatile boolean sIsAppInBackground = false;

    /**
     * Keyed by the top-level JSON key. It is replaced as a whole on start or update, and the
     * threshold checks mutate its values' counters, so the counters last until the config is
     * parsed again.
     */
    private static final ConcurrentHashMap<String, NetWorkReporterData> sAutoReporterData =
            new ConcurrentHashMap<>();
    /**
     * Holds the Runnable currently scheduled for each config key. A task reposts itself only while
     * its key is present, so clearing this map ends the loops even if a task is mid-run.
     */
    private static final ConcurrentHashMap<String, Runnable> sScheduledTasks =
            new ConcurrentHashMap<>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept in a static field so the same listener instance is added in startAutoReporterInternal
     * and removed in stopAutoReporter.
     */
    private static final AppForegroundStateManager.OnAppStateChangeListener sForegroundListener =
            new AppForegroundStateManager.OnAppStateChangeListener() {
                @Override
                public void onAppForeground() {
                    NetWorkReporter.onForeground();
                }

                @Override
                public void onAppBackground() {
                    NetWorkReporter.onBackground();
                }
            };

    private NetWorkReporter() {
    }

    /**
     * Lazy holder singleton; this instance is the one registered as the analytics hook.
     */
    private static final class Holder {
        static final NetWorkReporter INSTANCE = new NetWorkReporter();
    }

    // ---- AutoReporterHook ----

    @Override
    public void onPingResult(PingResult pingResult, NetWorkReporterData reporterData) {
        // The reporterData passed with each result supplies the thresholds that the checks read
        // and the counters they update.
        checkPingForAutoReporter(pingResult, reporterData);
    }

    @Override
    public void onTcpPingResult(TcpPingResult tcpPingResult, NetWorkReporterData reporterData) {
        checkTcpPingForAutoReporter(tcpPingResult, reporterData);
    }

    @Override
    public void onUdpPingResult(UdpPingResult udpPingResult, NetWorkReporterData reporterData) {
        checkUdpPingForAutoReporter(udpPingResult, reporterData);
    }

    private void ensureHookRegistered() {
        NetWorkAnalytics.setAutoReporterHook(this);
    }

    // ---- 公开 API ----

    /** 开启自动上报 */
    public static void startAutoReporter() {
        // Starts with whatever config is already in the map; if the map is empty, the internal
        // start only logs a warning.
        Holder.INSTANCE.ensureHookRegistered();
        sIsOpenAutoReporter = true;
        startAutoReporterInternal();
    }

    /** 开启自动上报（传入 JSON 配置） */
    public static void startAutoReporter(String autoReporterData) {
        Holder.INSTANCE.ensureHookRegistered();
        // Null falls back to the no-argument start. A blank string keeps the existing config but
        // still turns reporting on.
        if (autoReporterData == null) {
            startAutoReporter();
            return;
        }
        try {
            JMLog.i(TAG, "startAutoReporter: " + autoReporterData);
            if (!autoReporterData.trim().isEmpty()) {
                JSONObject jsonObj = new JSONObject(autoReporterData);
                Map<String, NetWorkReporterData> dataMap = parseAutoReporterConfig(jsonObj);
                // Clear then putAll replaces the config rather than merging it, so every entry
                // starts with fresh counters.
                sAutoReporterData.clear();
                sAutoReporterData.putAll(dataMap);
            }
            sIsOpenAutoReporter = true;
            startAutoReporterInternal();
        } catch (Exception e) {
            // Parsing throws before the map is touched or the flag is set, so a bad string leaves
            // the old config and state as they were.
            JMLog.e(TAG, "startAutoReporter error: " + e.getMessage());
        }
    }

    /** 停止自动上报 */
    public static void stopAutoReporter() {
        JMLog.i(TAG, "stopAutoReporter");
        sIsOpenAutoReporter = false;
        stopAutoReporterInternal();
        // Without the listener, a later return to the foreground cannot restart the loops;
        // startAutoReporterInternal adds it again.
        AppForegroundStateManager.getInstance().removeListener(sForegroundListener);
    }

    /** 更新自动上报配置 */
    public static void updateAutoReporter(String autoReporterData) {
        try {
            JMLog.i(TAG, "updateAutoReporter: " + autoReporterData);
            // Unlike start, update ignores null and blank input. While reporting is closed, the
            // new config is only stored.
            if (autoReporterData == null || autoReporterData.trim().isEmpty()) return;
            JSONObject jsonObj = new JSONObject(autoReporterData);
            Map<String, NetWorkReporterData> dataMap = parseAutoReporterConfig(jsonObj);
            sAutoReporterData.clear();
            sAutoReporterData.putAll(dataMap);
            if (sIsOpenAutoReporter) {
                startAutoReporterInternal();
            }
        } catch (Exception e) {
            JMLog.e(TAG, "updateAutoReporter error: " + e.getMessage());
        }
    }

    public static void onForeground() {
        JMLog.i(TAG, "onForeground");
        sIsAppInBackground = false;
        if (sIsOpenAutoReporter && !sAutoReporterData.isEmpty()) {
            // Rebuilds every task, and each task runs at once, so a probe fires on each return to
            // the foreground.
            startAutoReporterInternal();
        }
    }

    public static void onBackground() {
        JMLog.i(TAG, "onBackground");
        sIsAppInBackground = true;
        // Only cancels pending posts and keeps the map entries. Any task that still runs sees
        // sIsAppInBackground and neither probes nor reposts.
        for (Runnable r : sScheduledTasks.values()) {
            if (r != null) sMainHandler.removeCallbacks(r);
        }
    }

    public static boolean isAutoReporterOpen() {
        return sIsOpenAutoReporter;
    }

    /**
     * Counts only the entries that survived parsing, that is, those with a non-empty url.
     */
    public static int getAutoReporterConfigCount() {
        return sAutoReporterData.size();
    }

    // ---- 配置解析 ----

    private static Map<String, NetWorkReporterData> parseAutoReporterConfig(JSONObject jsonObj)
            throws JSONException {
        // Every top-level value must be an object, otherwise getJSONObject throws and the whole
        // parse fails. Missing fields take defaults, so {"a":{"url":"x.com"}} yields a plain ping
        // every 60 seconds with loss threshold 0.1, delay threshold 200, MTR after 3 delayed
        // results and at most 3 MTRs.
        Map<String, NetWorkReporterData> configMap = new HashMap<>();
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject configObj = jsonObj.getJSONObject(key);
            NetWorkReporterData data = new NetWorkReporterData();
            data.url = configObj.optString("url", "");
            data.timeDelay = configObj.optLong("timeDelay", 60L);
            data.useTcpPing = configObj.optBoolean("useTcpPing", false);
            data.port = configObj.optInt("port", 80);
            data.packageLoss = (float) configObj.optDouble("packageLoss", 0.1f);
            data.pingDelay = (float) configObj.optDouble("pingDelay", 200.0f);
            data.needMtrCount = configObj.optInt("needMtrCount", 3);
            data.maxMtrTimes = configObj.optInt("maxMtrTimes", 3);
            // Entries without a url are dropped silently rather than failing the parse.
            if (!TextUtils.isEmpty(data.url)) {
                configMap.put(key, data);
            }
        }
        return configMap;
    }

    // ---- 内部 Ping 调度 ----

    private static void startAutoReporterInternal() {
        AppForegroundStateManager.getInstance().addListener(sForegroundListener);
        // Cancels and clears the old tasks first, so a restart or config update never runs two
        // loops for the same key.
        stopAutoReporterInternal();

        if (sAutoReporterData.isEmpty()) {
            JMLog.w(TAG, "startAutoReporterInternal but no data");
            return;
        }
        JMLog.i(TAG, "startAutoReporterInternal with " + sAutoReporterData.size() + " items");

        for (final Map.Entry<String, NetWorkReporterData> entry : sAutoReporterData.entrySet()) {
            final String key = entry.getKey();
            final NetWorkReporterData reporterData = entry.getValue();
            if (key == null || reporterData == null || reporterData.url == null) continue;

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // The first post and every repost pass through this check, so closing or
                    // backgrounding takes effect at the next run.
                    if (!sIsOpenAutoReporter || sIsAppInBackground) return;
                    try {
                        executeAutoReporterPing(reporterData);
                        // Reposts only while reporting is open, the app is in the foreground and
                        // this key is still in sScheduledTasks.
                        if (sIsOpenAutoReporter && !sIsAppInBackground
                                && sScheduledTasks.containsKey(key)) {
                            // timeDelay is in seconds: 60 becomes a 60000 ms delay.
                            sMainHandler.postDelayed(this, reporterData.timeDelay * 1000L);
                        }
                    } catch (Exception e) {
                        JMLog.e(TAG, "Error in executeAutoReporterPing: " + e.getMessage());
                        // The error path reschedules exactly like the success path, so one failed
                        // probe does not end the loop.
                        if (sIsOpenAutoReporter && !sIsAppInBackground
                                && sScheduledTasks.containsKey(key)) {
                            sMainHandler.postDelayed(this, reporterData.timeDelay * 1000L);
                        }
                    }
                }
            };
            sScheduledTasks.put(key, task);
            // The first run is posted without delay; timeDelay applies only between later runs.
            sMainHandler.post(task);
        }
    }

    /**
     * Used both by stop and before each restart; after it, no task for any key will repost.
     */
    private static void stopAutoReporterInternal() {
        for (Runnable r : sScheduledTasks.values()) {
            if (r != null) sMainHandler.removeCallbacks(r);
        }
        sScheduledTasks.clear();
    }

    /**
     * The probe is posted again rather than run inline, so it starts after the current task has
     * returned. The data object goes with the request, which links the result back to its
     * thresholds and counters.
     */
    private static void executeAutoReporterPing(final NetWorkReporterData data) {
        if (data == null || data.url == null) return;
        JMLog.i(TAG, "executeAutoReporterPing: " + data.url + ", useTcpPing=" + data.useTcpPing);
        sMainHandler.post(() -> {
            if (data.useTcpPing) {
                try {
                    JSONObject config = new JSONObject();
                    config.put("url", data.url);
                    config.put("port", data.port);
                    NetWorkAnalytics.getInstance().tcpPing(data.url, data.port, data);
                } catch (Exception e) {
                    JMLog.e(TAG, "tcpPing error: " + e.getMessage());
                }
            } else {
                NetWorkAnalytics.getInstance().ping(data.url, data);
            }
        });
    }

    // ---- MTR 触发判断 ----

    private void checkPingForAutoReporter(PingResult pingResult, NetWorkReporterData reporterData) {
        // loss and avg arrive as strings and are parsed as floats; if either cannot be parsed, the
        // result is skipped. Loss is checked first and only one path fires: with packageLoss 0.1,
        // a loss of "0.2" triggers the error path, while a loss of "0" with avg "250" against
        // pingDelay 200 triggers the delay path.
        if (pingResult == null || reporterData == null || !sIsOpenAutoReporter) return;
        try {
            float loss = Float.parseFloat(pingResult.loss);
            float avg = Float.parseFloat(pingResult.avg);
            boolean lossOverThreshold = loss > reporterData.packageLoss;
            // Plain ping also requires avg above zero before counting a delay; the TCP and UDP
            // checks do not.
            boolean delayOverThreshold = avg > reporterData.pingDelay && avg > 0;
            if (lossOverThreshold) {
                JMLog.i(TAG, "Ping failed: loss=" + loss + " > threshold=" + reporterData.packageLoss);
                checkMtrForAutoReporter(reporterData, false);
            } else if (delayOverThreshold) {
                JMLog.i(TAG, "Ping delay: avg=" + avg + " > threshold=" + reporterData.pingDelay);
                checkMtrForAutoReporter(reporterData, true);
            }
        } catch (NumberFormatException e) {
            JMLog.e(TAG, "checkPingForAutoReporter parse error: " + e.getMessage());
        }
    }

    /**
     * Same rules as plain ping, except that a zero avg is not excluded from the delay test.
     */
    private void checkTcpPingForAutoReporter(TcpPingResult tcpPingResult,
            NetWorkReporterData reporterData) {
        if (tcpPingResult == null || reporterData == null || !sIsOpenAutoReporter) return;
        try {
            float loss = Float.parseFloat(tcpPingResult.loss);
            float avg = Float.parseFloat(tcpPingResult.avg);
            boolean lossOverThreshold = loss > reporterData.packageLoss;
            boolean delayOverThreshold = avg > reporterData.pingDelay;
            if (lossOverThreshold) {
                JMLog.i(TAG, "TcpPing failed: loss=" + loss + " > threshold=" + reporterData.packageLoss);
                checkMtrForAutoReporter(reporterData, false);
            } else if (delayOverThreshold) {
                JMLog.i(TAG, "TcpPing delay: avg=" + avg + " > threshold=" + reporterData.pingDelay);
                checkMtrForAutoReporter(reporterData, true);
            }
        } catch (NumberFormatException e) {
            JMLog.e(TAG, "checkTcpPingForAutoReporter parse error: " + e.getMessage());
        }
    }

    /**
     * Same thresholds and precedence as the TCP check, applied to UDP results.
     */
    private void checkUdpPingForAutoReporter(UdpPingResult udpPingResult,
            NetWorkReporterData reporterData) {
        if (udpPingResult == null || reporterData == null || !sIsOpenAutoReporter) return;
        try {
            float loss = Float.parseFloat(udpPingResult.loss);
            float avg = Float.parseFloat(udpPingResult.avg);
            boolean lossOverThreshold = loss > reporterData.packageLoss;
            boolean delayOverThreshold = avg > reporterData.pingDelay;
            if (lossOverThreshold) {
                JMLog.i(TAG, "TcpPing failed: loss=" + loss + " > threshold=" + reporterData.packageLoss);
                checkMtrForAutoReporter(reporterData, false);
            } else if (delayOverThreshold) {
                JMLog.i(TAG, "TcpPing delay: avg=" + avg + " > threshold=" + reporterData.pingDelay);
                checkMtrForAutoReporter(reporterData, true);
            }
        } catch (NumberFormatException e) {
            JMLog.e(TAG, "checkTcpPingForAutoReporter parse error: " + e.getMessage());
        }
    }

    /**
     * maxMtrTimes caps both paths. Loss triggers an MTR at once, while delay must accumulate
     * needMtrCount times first. With needMtrCount 3, the third over-threshold result runs an MTR
     * and resets curDelayCount to 0. Results under the thresholds never reach here, so the delay
     * count is not reset between them. Once curMtrCount reaches maxMtrTimes, no more MTRs run
     * until parsing creates new entries.
     */
    private void checkMtrForAutoReporter(NetWorkReporterData reporterData, boolean mtrByDelay) {
        if (reporterData == null || reporterData.url == null) return;
        if (reporterData.curMtrCount >= reporterData.maxMtrTimes) {
            JMLog.w(TAG, "need mtr but already max times: " + reporterData.curMtrCount);
            return;
        }
        if (!mtrByDelay) {
            reporterData.curMtrCount++;
            executeMtrForAutoReporter(reporterData);
            JMLog.i(TAG, "Execute MTR due to error, count=" + reporterData.curMtrCount);
        } else {
            reporterData.curDelayCount++;
            if (reporterData.curDelayCount >= reporterData.needMtrCount) {
                reporterData.curDelayCount = 0;
                reporterData.curMtrCount++;
                executeMtrForAutoReporter(reporterData);
                JMLog.i(TAG, "Execute MTR due to delay accumulation, count=" + reporterData.curMtrCount);
            }
        }
    }

    /**
     * Posted to the main looper like the pings, so the MTR starts after the current callback
     * returns.
     */
    private static void executeMtrForAutoReporter(final NetWorkReporterData reporterData) {
        sMainHandler.post(() -> {
            JMLog.i(TAG, "Executing MTR for: " + reporterData.url);
            NetWorkAnalytics.getInstance().mtr(reporterData.url, reporterData);
        });
    }
}
