/*
 * Sends a life_app_heartbeat event through JMAnalytics.trackEvent with is_real_time false, so it
 * goes through the batched path rather than being sent immediately. It runs on a daemon thread,
 * once right at start and then 60 seconds after each previous run finishes. start and stop are
 * synchronized and share one scheduler field, so a repeated start does nothing and stop allows a
 * later restart.
 */
package com.calteren.jm.analytics;

import com.calteren.jm.base.utils.JMLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 心跳管理器 -- 游戏存活心跳上报。
 * 每 60 秒上报一次 life_app_heartbeat 事件。
 */
public final class HeartbeatManager {

    private static final String TAG = "HeartbeatManager";

    private static final String HEARTBEAT_EVENT = "life_app_heartbeat";
    private static final long INTERVAL_MS = 60_000;

    private static volatile ScheduledExecutorService sScheduler;

    private HeartbeatManager() {
    }

    /**
     * 启动心跳轮询。
     */
    public static synchronized void start() {
        // A repeated call does nothing while a scheduler exists.
        if (sScheduler != null) return;
        sScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "jm-analytics-heartbeat");
            t.setDaemon(true);
            return t;
        });
        // An initial delay of 0 sends the first heartbeat immediately, unlike the report poll,
        // which waits one interval.
        sScheduler.scheduleWithFixedDelay(() -> {
            try {
                sendHeartbeat();
            } catch (Exception e) {
                // Catching keeps one failed heartbeat from cancelling all later runs of the
                // periodic task.
                JMLog.e(TAG, "[heartbeat] error: " + e.getMessage());
            }
        }, 0, INTERVAL_MS, TimeUnit.MILLISECONDS);
        JMLog.i(TAG, "[start] started, interval=" + INTERVAL_MS + "ms");
    }

    /**
     * 停止心跳轮询。
     */
    public static synchronized void stop() {
        if (sScheduler != null) {
            // shutdown cancels the pending delayed runs, and stop nulls the field so start can
            // create a new scheduler.
            sScheduler.shutdown();
            sScheduler = null;
            JMLog.i(TAG, "[stop] stopped");
        }
    }

    /**
     * 发送心跳上报。
     */
    private static void sendHeartbeat() {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("event_name", HEARTBEAT_EVENT);
        // false sends the heartbeat down the non-real-time path, matching report's isRealTime
        // flag.
        eventValues.put("is_real_time", false);
        JMAnalytics.getInstance().trackEvent(eventValues);
    }
}
