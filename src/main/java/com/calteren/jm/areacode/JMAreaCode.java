/*
 * Fetches an area code and a region code once per process from the AreaCode init endpoint and
 * shares the result with every caller. requestAsync either answers at once from cached static
 * fields or queues its callback under LOCK. Only the caller that finds no request in flight starts
 * request(0). request posts device, package and analytics data. On success it caches the codes,
 * marks the class initialized and flushes the queue. On failure it retries through retryIfNeeded
 * until the retries run out, then flushes the queue with the error. dispatch clears sRequesting,
 * so after a final error a later call starts a fresh attempt.
 */
package com.calteren.jm.areacode;

import com.calteren.jm.analytics.JMAnalytics;
import com.calteren.jm.areacode.api.AreaCodeApi;
import com.calteren.jm.areacode.model.AreaCodeData;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.http.JMCallback;
import com.calteren.jm.base.http.JMHTTP;
import com.calteren.jm.base.http.JMResponse;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AreaCode SDK 对外 API。
 *
 * 设计：
 *   - 支持多监听：多次调用时，所有 callback 一次性被回调
 *   - 内部线程安全：多线程并发 requestAsync 不会重复发请求
 *   - 失败自动重试：固定 3 次间隔 1s
 *   - 静默失败：所有异常只记录日志，绝不 crash
 */
public final class JMAreaCode {

    private static final String TAG = "JMAreaCode";

    /** 失败重试最大次数 */
    private static final int MAX_RETRY = 3;

    /** 重试间隔（毫秒） */
    private static final long RETRY_INTERVAL_MS = 1000L;

    /**
     * Stays empty before success, and also after a success whose data is null, even though sInited
     * becomes true then.
     */
    private static volatile String sAreaCode = "";

    private static volatile String sRegionCode = "";

    /**
     * Set only on an HTTP success and never reset, so once it is true no further request is sent.
     */
    private static volatile boolean sInited = false;

    /** 当前是否有请求飞行中（避免重复请求） */
    private static volatile boolean sRequesting = false;

    /** 待通知的 callback 列表（所有调用方共用同一份 callbacks） */
    private static final List<AreaCodeCallback> sPendingCallbacks = new ArrayList<>();

    /**
     * Guards sRequesting and sPendingCallbacks together, so queueing a callback and flushing the
     * queue cannot interleave.
     */
    private static final Object LOCK = new Object();
    private static volatile String sEnv = "";

    private JMAreaCode() {
        // 工具类，禁止实例化
    }

    /**
     * 设置 AreaCode 服务域名，例如 "sdk.example"。
     * 必须在 init 之前调用。
     */
    public static void setHost(String host) {
        // AreaCodeApi ignores a null or empty host and keeps the previous one.
        AreaCodeApi.setHost(host);
    }

    /**
     * 主动触发一次请求。
     */
    public static void init() {
        // With no callback, this still starts a request if none is in flight; the result is only
        // cached.
        requestAsync(null);
    }

    /**
     * 异步请求 AreaCode，结果通过 callback 回调。
     *
     *   - 重复调用：多个 callback 都会被回调
     *   - 已拿到数据：立刻回调 callback，不发请求
     *   - 已存在飞行中的请求：仅注册 callback，等待请求完成
     *   - 失败：自动重试 3 次（间隔 1s），全部失败才走 onError
     */
    public static void requestAsync(AreaCodeCallback callback) {
        // Unlocked fast path: once initialized, the callback runs synchronously on the caller's
        // thread.
        if (sInited) {
            if (callback != null) {
                callback.onSuccess(sAreaCode, sRegionCode);
            }
            return;
        }

        boolean startRequest;
        synchronized (LOCK) {
            // 双重检查，防止在加锁过程中已经完成
            if (sInited) {
                if (callback != null) {
                    callback.onSuccess(sAreaCode, sRegionCode);
                }
                return;
            }
            // For example, if two threads call at once, the first sees sRequesting false and
            // starts the request. The second sees true and only queues its callback.
            startRequest = !sRequesting;
            sRequesting = true;
            if (callback != null) {
                sPendingCallbacks.add(callback);
            }
        }
        if (startRequest) {
            // Runs after LOCK is released. An immediate failure inside request still reaches the
            // callback queued just above.
            request(0);
        }
    }

    /** 暂存的 areaCode（请求前为空串） */
    public static String getAreaCode() {
        return sAreaCode;
    }

    /** 暂存的 regionCode（请求前为空串） */
    public static String getRegionCode() {
        return sRegionCode;
    }

    /**
     * 实际发起网络请求。
     *
     * @param retryCount 当前已重试次数，0 为首次
     */
    private static void request(final int retryCount) {
        // A missing context fails every queued callback at once, without retrying.
        if (JMBase.getAppContext() == null) {
            JMLog.e(TAG, "[request] app context is null, skip");
            dispatchError(-1, "app context is null");
            return;
        }

        try {
            // body
            Map<String, Object> body = new HashMap<>();
            body.put("event_life_id", DevicesUtil.getEventLifeId());
            body.put("package_name", DevicesUtil.getPackageName(JMBase.getAppContext()));

            Map<String, Object> sdkValue = new HashMap<>();

            sdkValue.put("ids", JMAnalytics.getInstance().getIdInfoJson());
            sdkValue.put("env", sEnv);
            sdkValue.put("envs", JMAnalytics.getInstance().getEnvJson());
            sdkValue.put("ads", JMAnalytics.getInstance().getAdInfoJson());
            body.put("sdk_value", sdkValue);

            JMLog.i(TAG, "[request] init start, retry=" + retryCount);
            JMHTTP.newCall(AreaCodeApi.initUrl())
                    .post()
                    .jsonBody(body)
                    .enqueue(new JMCallback<AreaCodeData>() {
                        @Override
                        public void onSuccess(JMResponse<AreaCodeData> response) {
                            if (response != null && response.data != null) {
                                AreaCodeData data = response.data;
                                // Null fields in the response are stored as empty strings, so the
                                // getters never return null.
                                sAreaCode = data.areaCode != null ? data.areaCode : "";
                                sRegionCode = data.regionCode != null ? data.regionCode : "";
                                JMLog.i(TAG, "[request] init success, areaCode="
                                        + sAreaCode + ", regionCode=" + sRegionCode);
                            } else {
                                JMLog.e(TAG, "[request] response data is null, skip");
                                sAreaCode = "";
                                sRegionCode = "";
                            }
                            // Set before dispatch, so a requestAsync racing the flush answers from
                            // the cache instead of starting a second request.
                            sInited = true;
                            dispatchSuccess();
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            JMLog.e(TAG, "[request] http failure, code=" + code + ", msg=" + msg);
                            retryIfNeeded(retryCount, code, msg);
                        }
                    }, AreaCodeData.class);
        } catch (Exception e) {
            // 静默 - 任何异常都不影响业务
            JMLog.e(TAG, "[request] unexpected error: " + e.getMessage());
            // Exceptions thrown while building the call fail at once, without retrying.
            dispatchError(-1, "request error: " + e.getMessage());
        }
    }

    private static void retryIfNeeded(int retryCount, int code, String msg) {
        // retryCount runs from 0 to 3, giving at most four attempts spaced RETRY_INTERVAL_MS apart
        // through ThreadUtil.runOnUI. A failure at retryCount 3 reports that last code and
        // message.
        if (retryCount < MAX_RETRY) {
            ThreadUtil.runOnUI(() -> request(retryCount + 1), RETRY_INTERVAL_MS);
        } else {
            dispatchError(code, msg);
        }
    }

    private static void dispatchSuccess() {
        dispatch(true, 0, null);
    }

    private static void dispatchError(int code, String msg) {
        dispatch(false, code, msg);
    }

    private static void dispatch(boolean success, int code, String msg) {
        List<AreaCodeCallback> callbacks;
        String areaCode;
        String regionCode;
        synchronized (LOCK) {
            sRequesting = false;
            // Copies and clears the queue under the lock, then calls the callbacks outside it.
            // Every callback in the batch gets the same captured codes.
            callbacks = new ArrayList<>(sPendingCallbacks);
            sPendingCallbacks.clear();
            areaCode = sAreaCode;
            regionCode = sRegionCode;
        }
        for (AreaCodeCallback cb : callbacks) {
            try {
                if (success) {
                    cb.onSuccess(areaCode, regionCode);
                } else {
                    // On the error path sInited stays false, so callers that arrive later trigger
                    // a new request.
                    cb.onError(code, msg);
                }
            } catch (Exception e) {
                // 静默：业务方回调异常不影响 SDK
                JMLog.e(TAG, "[dispatch] callback throw: " + e.getMessage());
            }
        }
    }

    public static void setEnv(String env) {
        // Sent as sdk_value.env in the request body; null is stored as an empty string.
        sEnv = env == null ? "" : env;
    }

    /**
     * Called once per requestAsync, either immediately from the cache or from dispatch, and
     * possibly on another thread.
     */
    public interface AreaCodeCallback {
        void onSuccess(String areaCode, String regionCode);
        void onError(int code, String msg);
    }
}
