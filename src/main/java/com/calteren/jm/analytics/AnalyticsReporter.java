/*
 * Builds analytics event entities from the static configuration, ad ids, the current user account
 * and property, and device probes, stores each one as a JSON row in SQLite, and uploads the rows
 * to the report endpoint. report() serializes the entity on the caller's thread and then saves it
 * on a ThreadUtil worker. Real-time rows are claimed in IN_FLIGHT and sent at once; other rows
 * wait for the scheduled poll, whose flushPending claims unclaimed rows in batches. sendBatch
 * posts each batch, deletes its rows only when the response body carries code 200, and otherwise
 * releases their ids so a later poll retries them.
 */
package com.calteren.jm.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calteren.jm.analytics.api.JMAnalyticsApi;
import com.calteren.jm.analytics.database.AnalyticsDatabase;
import com.calteren.jm.analytics.model.AnalyticEntity;
import com.calteren.jm.analytics.model.UserAccount;
import com.calteren.jm.analytics.model.UserProperty;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.http.JMHTTP;
import com.calteren.jm.base.http.JMRawCallback;
import com.calteren.jm.base.http.JMRawResponse;
import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ServerTimeUtil;
import com.calteren.jm.base.utils.StringUtils;
import com.calteren.jm.base.utils.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 埋点上报引擎 -- 维护临时态字段，组装 AnalyticEntity，持久化到 SQLite 并轮询发送。
 * 用户账号和用户属性从 JMAnalytics 读取。
 * 轮询：每 15 秒读取未发送事件并上报，成功后从 SQLite 删除。
 */
public final class AnalyticsReporter {

    private static final String TAG = "AnalyticsReporter";
    /**
     * One Gson instance is shared by the caller threads and the worker threads; Gson instances are
     * thread-safe.
     */
    private static final Gson GSON = new Gson();
    /**
     * The first poll runs one interval after startPolling. Uploads run asynchronously, so a poll
     * skips rows whose upload is still in progress.
     */
    private static final long POLL_INTERVAL_MS = 15_000;
    /**
     * Maximum rows per scheduled poll; flushPending substitutes 50 when it is given zero or a
     * negative size.
     */
    private static final int POLL_BATCH_SIZE = 100;
    /**
     * Row ids whose upload is still in progress; polling does not send them again.
     */
    private static final Set<Long> IN_FLIGHT = Collections.synchronizedSet(new HashSet<>());

    /**
     * Written only by setConfig and null until then, so entities built earlier carry a null topic
     * and kafkaTopic, which Gson omits from the JSON by default.
     */
    private static volatile String topic;
    private static volatile String gameCode;
    private static volatile String env = "";
    private static volatile String packageCode = "";
    private static volatile String channelId = "";
    /**
     * Never null, because setAppsFlyerId maps null to the empty string; the same holds for
     * sFirebaseId.
     */
    private static volatile String sAppsFlyerId = "";
    private static volatile String sFirebaseId = "";
    /**
     * Non-null only between startPolling and stopPolling; both methods are synchronized on the
     * class, so their check and assignment cannot interleave.
     */
    private static volatile ScheduledExecutorService sScheduler;
    /**
     * Starts as the device zone and is replaced only when setConfig gets a non-null zone from
     * parseTimeZone.
     */
    private static volatile TimeZone sServerTimeZone = TimeZone.getDefault();

    public static String getAccountLifeId() {
        return DevicesUtil.getAccountLifeId();
    }

    public static void setAccountLifeId() {
        DevicesUtil.setAccountLifeId();
    }

    public static void resetAccountLifeId() {
        DevicesUtil.resetAccountLifeId();
    }

    private AnalyticsReporter() {
    }

    // ==================== 初始化 ====================

    /**
     * 初始化引擎 -- 设置 topic、服务器时区、包信息和上报地址。
     */
    public static void setConfig(String domain, JSONObject config,
                                 String gameCode, String packageCode, String channelId, String env) {
        // config must be non-null; optString returns the given default when the key is absent.
        topic = config.optString("topic", "");
        String serverTimezone = config.optString("server_timezone", "");
        TimeZone tz = ServerTimeUtil.parseTimeZone(serverTimezone);
        // When parseTimeZone returns null, the zone from an earlier call or the device default
        // stays in effect.
        if (tz != null) {
            sServerTimeZone = tz;
            // The logged offset is whole hours by integer division, e.g. 28800000 ms gives 8,
            // while 19800000 ms gives 5 and drops the half hour.
            JMLog.i(TAG, "[setConfig] server_timezone=" + serverTimezone
                    + " -> " + tz.getID() + " (offset=" + (tz.getRawOffset() / 3600000) + "h)");
        }
        AnalyticsReporter.gameCode = gameCode;
        AnalyticsReporter.env = env;
        AnalyticsReporter.packageCode = packageCode;
        AnalyticsReporter.channelId = channelId;
        // Sets the host that JMAnalyticsApi.reportUrl() uses later in sendBatch.
        JMAnalyticsApi.setHost(domain);
    }

    // ==================== AppsFlyer ====================

    /**
     * 接收应用层传入的 AppsFlyer ID。
     * 后续 buildEntity() 会自动填入 ads.appsFlyerId。
     */
    public static void setAppsFlyerId(String id) {
        sAppsFlyerId = (id != null) ? id : "";
        JMLog.i(TAG, "[setAppsFlyerId] updated, hasId=" + !sAppsFlyerId.isEmpty());
    }

    // ==================== Firebase ====================

    /**
     * 接收应用层传入的 Firebase ID。
     * 后续 buildEntity() 会自动填入 ads.firebaseId。
     */
    public static void setFirebaseId(String id) {
        sFirebaseId = (id != null) ? id : "";
        JMLog.i(TAG, "[setFirebaseId] updated, hasId=" + !sFirebaseId.isEmpty());
    }

    // ==================== 轮询 ====================

    /**
     * 启动定时轮询 -- 每 15 秒从 SQLite 读取未发送事件并批量上报。
     */
    public static synchronized void startPolling() {
        // A repeated call does nothing; after stopPolling, a new call creates a fresh scheduler.
        if (sScheduler != null) return;
        sScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "jm-analytics-poll");
            // A daemon thread, so the poller alone does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay, each poll starts 15 s after the previous run returns. The catch
        // matters because an exception escaping a periodic task would cancel all its later runs.
        sScheduler.scheduleWithFixedDelay(() -> {
            try {
                flushPending(POLL_BATCH_SIZE);
            } catch (Exception e) {
                JMLog.e(TAG, "[poll] error: " + e.getMessage());
            }
        }, POLL_INTERVAL_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        JMLog.i(TAG, "[startPolling] started, interval=" + POLL_INTERVAL_MS + "ms");
    }

    /**
     * 停止轮询。
     */
    public static synchronized void stopPolling() {
        if (sScheduler != null) {
            // shutdown lets a run in progress finish, but cancels the delayed periodic runs that
            // follow.
            sScheduler.shutdown();
            sScheduler = null;
            JMLog.i(TAG, "[stopPolling] stopped");
        }
    }

    // ==================== 事件上报（写入 SQLite） ====================

    /**
     * 动态组装事件实体 -- 每次调用时从上下文重新构建完整实体，缓存到 SQLite。
     *
     * @param eventName   事件名
     * @param eventId     事件 ID
     * @param eventData   事件参数 Map
     * @param isRealTime  true 时写入后立即发送，否则等待轮询任务批量发送。
     */
    public static void report(String eventName, long eventId, Map<String, Object> eventData, boolean isRealTime) {
        // The entity is built on the caller's thread, so its timestamps and ids reflect the moment
        // of the call, not the moment of the save.
        AnalyticEntity entity = buildEntity(eventName, eventId, eventData);
        String json = GSON.toJson(entity);
        if (isRealTime) {
            ThreadUtil.exec(() -> {
                AnalyticsDatabase db = AnalyticsDatabase.getInstance(JMBase.getAppContext());
                // When the table was trimmed, a real-time clear_analytics_database event is
                // reported; that nested report queues its own worker task.
                if (db.trimIfExceeded()) {
                    report("clear_analytics_database", 0, new HashMap<>(), true);
                }
                long id;
                // Saving and claiming under the IN_FLIGHT lock, the same lock flushPending holds
                // while it queries and claims, keeps a poll from picking up the new row before it
                // is marked in flight and sending it twice.
                synchronized (IN_FLIGHT) {
                    id = db.save(json, eventName);
                    IN_FLIGHT.add(id);
                }
                // Sends a one-row batch right away; on failure the row stays in SQLite and its id
                // is released for a later poll.
                sendBatch(Collections.singletonList(json), new long[]{id});
            });
        } else {
            ThreadUtil.exec(() -> {
                AnalyticsDatabase db = AnalyticsDatabase.getInstance(JMBase.getAppContext());
                if (db.trimIfExceeded()) {
                    report("clear_analytics_database", 0, new HashMap<>(), true);
                }
                // Not marked in flight, so the next poll that queries this row claims and sends
                // it.
                db.save(json, eventName);
            });
        }
    }


    /**
     * 构建快照实体（事件名为空，仅含公共字段）。
     */
    private static AnalyticEntity buildSnapshotEntity() {
        // Still produces a fresh uuid and fresh time fields on each call, just like a real event.
        return buildEntity("", 0, new HashMap<>());
    }

    /**
     * 获取快照实体 JSON 字符串。
     */
    public static String getAnalyticEntityJson() {
        return GSON.toJson(buildSnapshotEntity());
    }

    /**
     * 获取 ids 块 JSON 字符串。
     */
    public static String getIdInfoJson() {
        // Each getter builds its own snapshot, so two calls return different uuid and timestamp
        // values.
        AnalyticEntity entity = buildSnapshotEntity();
        return GSON.toJson(entity.ids);
    }

    /**
     * 获取 env 块 JSON 字符串。
     */
    public static String getEnvJson() {
        AnalyticEntity entity = buildSnapshotEntity();
        return GSON.toJson(entity.envs);
    }

    /**
     * 获取 ad_info 块 JSON 字符串。
     */
    public static String getAdInfoJson() {
        AnalyticEntity entity = buildSnapshotEntity();
        return GSON.toJson(entity.ads);
    }

    /**
     * 从上下文动态构建完整事件实体 -- ads/ids/times/envs 全部在此时填充。
     * 策略: 公共字段尽量填充，其余字段留空。
     */
    private static AnalyticEntity buildEntity(String eventName, long eventId, Map<String, Object> eventData) {
        Context ctx = JMBase.getAppContext();
        AnalyticEntity entity = new AnalyticEntity();
        entity.eventName = eventName;
        entity.eventId = eventId;
        // A null eventData becomes an empty map, so eventValue serializes as {} instead of being
        // dropped.
        entity.eventValue = eventData != null ? eventData : new HashMap<>();
        entity.eventEnv = env;
        entity.topic = topic;
        entity.extValue = new HashMap<>();

        // ---- ads ----
        AnalyticEntity.AdInfo ad = new AnalyticEntity.AdInfo();
        ad.adChannel = "";
        ad.adChannelType = "";
        ad.appsFlyerId = sAppsFlyerId;  // 应用层传入的 AppsFlyer ID
        ad.firebaseId = sFirebaseId;    // 应用层传入的 Firebase ID
        entity.ads = ad;

        // ---- ids ----
        AnalyticEntity.IdInfo ids = new AnalyticEntity.IdInfo();
        ids.deviceId = DevicesUtil.getDeviceID(ctx);
        ids.globalDeviceId = "";
        ids.eventLifeId = DevicesUtil.getEventLifeId();
        ids.accountLifeId = getAccountLifeId();
        ids.androidId = DevicesUtil.getAndroidID(ctx);
        ids.oaid = JMAnalytics.getInstance().getOaid(); // Android OAID
        ids.idfa = "";             // iOS 专属
        ids.idfv = "";             // iOS 专属
        ids.caid = "";             // 暂未获取
        // A new random UUID per entity, with dashes removed, giving 32 hex characters.
        ids.uuid = UUID.randomUUID().toString().replace("-", "");  // 每次生成
        ids.channelId = "";        // 渠道 ID
        ids.unionId = "";          // 联合 ID
        ids.shumeiDeviceId = "";
        ids.calterenId = JMAnalytics.getInstance().getCalterenId();
        ids.calterenName = JMAnalytics.getInstance().getCalterenName();
        // 从 UserAccount 获取登录态信息
        UserAccount account = JMAnalytics.getInstance().getUserAccount();
        if (account != null) {
            ids.openId = account.accountId;
            ids.userName = account.name;
        } else {
            ids.openId = "";
            ids.userName = "";
        }
        // 从 UserProperty 获取游戏属性
        UserProperty property = JMAnalytics.getInstance().getUserProperty();
        if (property != null) {
            ids.serverId = property.serverId;
            ids.serverName = property.serverName;
            ids.roleId = property.roleId;
            ids.roleName = property.roleName;
            ids.roleLevel = property.roleLevel;
        } else {
            ids.serverId = "";
            ids.serverName = "";
            ids.roleId = "";
            ids.roleName = "";
            ids.roleLevel = 0;
        }
        entity.ids = ids;

        // ---- times ----
        AnalyticEntity.TimeInfo times = new AnalyticEntity.TimeInfo();
        times.recordTimestamp = ServerTimeUtil.currentTimeMillis();
        // The zone is read once into a local variable, so all the server-time fields below use the
        // same zone even if setConfig replaces it meanwhile.
        TimeZone tz = sServerTimeZone;
        times.recordTime = ServerTimeUtil.currentTimeString(tz);
        times.timeZoneName = ServerTimeUtil.timeZoneName(tz);
        times.timeZoneOffset = ServerTimeUtil.timeZoneOffset(tz);
        times.timeZoneUtcOffset = ServerTimeUtil.timeZoneOffsetString(tz);
        times.localTime = ServerTimeUtil.localCurrentTimeString();
        times.localTimeZone = ServerTimeUtil.localTimeZoneOffsetString();
        entity.times = times;

        // ---- envs ----
        AnalyticEntity.Env envInfo = new AnalyticEntity.Env();

        // 系统设置（13 字段）
        envInfo.deviceBattery = DevicesUtil.getBatteryLevel(ctx) + "%";
        envInfo.deviceBluetooth = new ArrayList<>();
        envInfo.deviceBrand = DevicesUtil.getDeviceBrand();
        envInfo.devicePlatform = "Android";
        envInfo.deviceOs = DevicesUtil.getDeviceOS();
        // Stored as the string "true" or "false".
        envInfo.deviceEmulator = String.valueOf(DevicesUtil.isRunOnEmulator());
        envInfo.deviceLangCode = DevicesUtil.getLanguage();
        envInfo.gameLangCode = JMLang.getLanguage();
        envInfo.deviceRatio = DevicesUtil.getRatio(ctx);
        envInfo.deviceUa = DevicesUtil.getDeviceUA(ctx);
        envInfo.packageGameVersion = DevicesUtil.getVersionCode(ctx);
        envInfo.packageGameVersionName = DevicesUtil.getVersionName(ctx);
        envInfo.kafkaTopic = topic;

        // 网络与包信息
        envInfo.net = DevicesUtil.getNetworkState(ctx);
        envInfo.netCarrier = DevicesUtil.getOperatorName(ctx);
        envInfo.packageBundleId = DevicesUtil.getPackageName(ctx);
        envInfo.packageCode = AnalyticsReporter.packageCode;
        envInfo.packageGameCode = gameCode;
        // A fixed literal that does not depend on the app's version fields above.
        envInfo.packageSdkVersion = "1.3.0";
        envInfo.localIp = DevicesUtil.getLocalIPAddress();
        envInfo.sourceMeta = "sdk";
        envInfo.sourceMetaType = "client";
        envInfo.deviceGyroscope = "";

        envInfo.cyrinoVersion = "";
        envInfo.packageChannelId = channelId;
        envInfo.packageChannelName = "";

        // CPU（2 字段）
        AnalyticEntity.CpuInfo cpu = new AnalyticEntity.CpuInfo();
        cpu.name = DevicesUtil.getCPUName();
        cpu.num = String.valueOf(DevicesUtil.getCPUNum());
        envInfo.deviceCpu = cpu;

        // GPU（2 字段，暂时空）
        AnalyticEntity.GpuInfo gpu = new AnalyticEntity.GpuInfo();
        gpu.name = "";
        gpu.memSize = "";
        envInfo.deviceGpu = gpu;

        // 设备内存与存储（4 字段）
        AnalyticEntity.DeviceInfo deviceInfo = new AnalyticEntity.DeviceInfo();
        deviceInfo.availableMemory = DevicesUtil.getAvailableMemorySize(ctx);
        deviceInfo.physicalMemory = DevicesUtil.getPhysicalMemorySize(ctx);
        deviceInfo.freeDiskSize = DevicesUtil.getAvailableDiskSize();
        deviceInfo.diskSize = DevicesUtil.getTotalDiskSize();
        envInfo.deviceM = deviceInfo;

        // WiFi
        AnalyticEntity.WifiInfo wifi = new AnalyticEntity.WifiInfo();
        wifi.ssid = DevicesUtil.getWifiSsid(ctx);
        wifi.mac = DevicesUtil.getWifiMac(ctx);
        envInfo.netWifi = wifi;

        entity.envs = envInfo;

        return entity;
    }

    /**
     * 发送一批事件到服务器 -- 成功后按 ID 编号从 SQLite 删除，失败时保留供下次重试。
     */
    private static void sendBatch(List<String> jsonBatch, long[] ids) {
        if (jsonBatch == null || jsonBatch.isEmpty()) return;

        // Patch oaid: ids.oaid 为空时用当前值补上
        String currentOaid = JMAnalytics.getInstance().getOaid();
        if (!TextUtils.isEmpty(currentOaid)) {
            List<String> patched = new ArrayList<>(jsonBatch.size());
            for (String json : jsonBatch) {
                patched.add(patchOaidIfEmpty(json, currentOaid));
            }
            jsonBatch = patched;
        }

        // The stored row strings are joined into a JSON array, e.g. two rows become [row1,row2],
        // without being parsed again.
        String json = "[" + TextUtils.join(",", jsonBatch) + "]";
        Map<String, Object> body = new HashMap<>();
        // The body is the single key "data", holding the encoded array.
        body.put("data", StringUtils.encode(json));
        String bodyJson = GSON.toJson(body);

        JMHTTP.newCall(JMAnalyticsApi.reportUrl())
                .post()
                .jsonBody(bodyJson)
                .enqueueRaw(new JMRawCallback() {
                    @Override
                    public void onResponse(JMRawResponse response) {
                        // HTTP 成功 + 业务 code=200 才算上报成功，只有此时才能删除本地缓存。
                        if (isBusinessSuccess(response)) {
                            JMLog.i(TAG, "[send] report success, httpCode=" + response.httpCode);
                            // Deletion runs asynchronously, and the ids stay claimed until it
                            // finishes.
                            deletePersisted(ids);
                        } else {
                            JMLog.e(TAG, "[send] report not success, httpCode="
                                    + (response != null ? response.httpCode : -1)
                                    + ", keep in db for retry");
                            // The rows are only released, not deleted, so the next poll can claim
                            // them again.
                            release(ids);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        JMLog.e(TAG, "[send] report failed, code=" + code + ", msg=" + msg + ", keep in db for retry");
                        release(ids);
                    }
                });
    }

    /**
     * 若 JSON 中 ids.oaid 为空或缺失，则替换为传入的值。
     */
    private static String patchOaidIfEmpty(String json, String oaid) {
        try {
            // The JSON is parsed and rewritten with org.json only when oaid is empty or missing.
            // If the ids object is absent, oaid already has a value, or parsing fails, the
            // original string is returned unchanged.
            org.json.JSONObject root = new org.json.JSONObject(json);
            org.json.JSONObject ids = root.optJSONObject("ids");
            if (ids != null) {
                String existing = ids.optString("oaid", "");
                if (existing == null || existing.isEmpty()) {
                    ids.put("oaid", oaid);
                    return root.toString();
                }
            }
        } catch (Exception e) {
            JMLog.w(TAG, "[patchOaid] skip, parse failed: " + e.getMessage());
        }
        return json;
    }

    /**
     * 判断上报是否业务成功：HTTP 成功 + 响应体 JSON 的 code 字段 == 200。
     * 非 200 或无法解析视为失败。
     */
    private static boolean isBusinessSuccess(JMRawResponse response) {
        // For example, HTTP success with body {"code":200} counts as success, while {"code":500},
        // a body without code (read as -1) or an empty body does not.
        if (response == null || !response.isHttpSuccess()) return false;
        if (response.body == null || response.body.isEmpty()) return false;
        try {
            org.json.JSONObject root = new org.json.JSONObject(response.body);
            return root.optInt("code", -1) == 200;
        } catch (Exception e) {
            JMLog.e(TAG, "[isBusinessSuccess] parse response failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * 按 ID 编号批量删除 SQLite 中的事件缓存。
     */
    private static void deletePersisted(long[] ids) {
        if (ids == null || ids.length == 0) return;
        ThreadUtil.exec(() -> {
            List<Long> list = new ArrayList<>();
            for (long id : ids) {
                // Only positive ids are passed to deleteByIds, but every id, skipped or not, is
                // released afterwards.
                if (id > 0) list.add(id);
            }
            if (!list.isEmpty()) {
                JMLog.i(TAG, "[deletePersisted] deleted="
                        + AnalyticsDatabase.getInstance(JMBase.getAppContext()).deleteByIds(list)
                        + "/" + list.size());
            }
            // Releasing only after the delete keeps a poll from re-claiming a row that is still
            // stored after it was uploaded, which would send it a second time.
            release(ids);
        });
    }

    private static void release(long[] ids) {
        for (long id : ids) {
            IN_FLIGHT.remove(id);
        }
    }

    /**
     * 从 SQLite 读取未发送事件并批量上报。
     */
    public static void flushPending(int batchSize) {
        // The query and the upload run on a ThreadUtil worker, so callers, including the poll
        // thread, return at once.
        ThreadUtil.exec(() -> {
            List<String> jsonList = new ArrayList<>();
            List<Long> claimed = new ArrayList<>();
            // Rows whose upload is still in progress are skipped; the rest are claimed here.
            synchronized (IN_FLIGHT) {
                List<AnalyticsDatabase.PendingEvent> pending = AnalyticsDatabase.getInstance(JMBase.getAppContext())
                        .query(batchSize > 0 ? batchSize : 50);
                for (AnalyticsDatabase.PendingEvent p : pending) {
                    long id = p.id;
                    // add returns false for an id already in flight, such as a real-time row that
                    // is awaiting its response. So 100 queried rows with 3 in flight send 97.
                    if (IN_FLIGHT.add(id)) {
                        jsonList.add(p.entity);
                        claimed.add(id);
                    }
                }
            }
            // Nothing was claimed, so no request is made.
            if (jsonList.isEmpty()) return;
            long[] ids = new long[claimed.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = claimed.get(i);
            }
            // totalCount is an extra database query made only for this log line.
            JMLog.i(TAG, "[flushPending] retry count=" + jsonList.size() + "curCount:" + AnalyticsDatabase.getInstance(JMBase.getAppContext()).totalCount());
            sendBatch(jsonList, ids);
        });
    }
}
