/*
 * Runs a region agreement gate in front of login and reports its state to the platform module
 * through postInner events. attachBaseContext stores the Context and hands the common server
 * domain, without its scheme, to RegionAgreement. init must follow, because showing the dialog
 * waits on mInitDone. init either restores a consent saved in SharedPreferences, or announces that
 * consent is required and starts a prefetch that retries on failure. check is called at login: it
 * reuses prefetched data or sends its own request, and it holds back its failure while the
 * prefetch is still retrying.
 */
package com.calteren.agreement.calteren;

import android.content.Context;
import android.text.TextUtils;

import com.calteren.jm.agreement.AgreementCallback;
import com.calteren.jm.agreement.CheckCallback;
import com.calteren.jm.agreement.RegionAgreement;
import com.calteren.jm.agreement.model.DataBean;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.SharedPreferencesUtil;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.cyrino.core.Base.JMBaseConfig;
import com.calteren.cyrino.module.regionagreement.RegionAgreementTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * Calteren 区域协议平台模块
 * <p>
 * 职责：
 * - 在 attachBaseContext 保存 Context 并注入域名
 * - 在 init 阶段预获取协议数据（含网络失败自动重试）
 * - 登录前按节流间隔触发弹框，并与预取请求状态合流
 * - 用户同意后通过 postInner 通知 platform；失败时通知 platform
 * - 本地 SP 持久化"已同意"标记
 * </p>
 */
public class RegionAgreementCalteren extends RegionAgreementTemplate {

    private static final String TAG = "RegionAgreementCalteren";
    private static final String PLATFORM_NAME = "calteren";

    private static final String SP_TABLE = "jm_region_agreement";
    private static final String SP_KEY_AGREED = "agreed";

    /** 预取失败重试：最多 3 次，每次间隔 1s */
    private static final int MAX_RETRY = 3;
    /**
     * With MAX_RETRY at 3, the prefetch makes up to four requests in all: the first one plus three
     * retries, each started 1000 ms after the previous failure.
     */
    private static final long RETRY_INTERVAL_MS = 1000L;

    /** 触发节流：1000ms 内多次 check 只处理第一次 */
    private static final long TRIGGER_THROTTLE_MS = 1000L;

    private Context mContext;

    /** 已获取到的协议数据 */
    private volatile DataBean mCachedData;

    /** 用户当前运行期是否已同意协议 */
    private volatile boolean mAgreed;

    /** init 是否已完成（控制弹框触发时机） */
    private volatile boolean mInitDone;

    /** 预取是否进行中 */
    private volatile boolean mPrefetching;

    /** 登录时是否在等待预取重试结束 */
    private volatile boolean mLoginCheckAwaitingPrefetch;

    /** 上次触发 check 的时间戳（节流用） */
    private volatile long mLastTriggerMs;

    /**
     * Passed to showAgreement. Because of the mAgreed guard, a second completion writes nothing
     * and posts no further agreed event.
     */
    private final AgreementCallback mSaveCallback = new AgreementCallback() {
        @Override
        public void onCompleted(boolean isSuccess) {
            if (mAgreed) {
                JMLog.w(TAG, "[onCompleted] already agreed, skip");
                return;
            }
            markAgreed();
            notifyPlatform("region_agreement_agreed");
        }

        @Override
        public void onFailed(String msg) {
            JMLog.e(TAG, "[save] agreement save failed: " + msg);
            notifyFailed(msg);
        }
    };

    @Override
    public void attachBaseContext(Context context, String regionAgreementConfigJson) {
        mContext = context;
        injectHost();
    }

    @Override
    public void init() {
        super.init();
        // Set before the prefetch starts, so a prefetch answer that arrives later can show the
        // dialog through showIfReady.
        mInitDone = true;

        // A consent saved by an earlier run ends the gate at once. No prefetch is made, and every
        // later check returns immediately.
        if (mContext != null && SharedPreferencesUtil.readBool(mContext, SP_TABLE, SP_KEY_AGREED)) {
            mAgreed = true;
            notifyPlatform("region_agreement_agreed");
            return;
        }

        notifyPlatform("region_agreement_required");
        prefetchWithRetry(MAX_RETRY);
    }

    @Override
    public void check(Map<String, Object> params) {
        if (mAgreed) return;

        // The throttle compares against the last call that was processed. mLastTriggerMs starts at
        // 0, so the first call always passes. Example: with calls at 5000 and 5600 ms, the second
        // is dropped (600 < 1000); a call at 6100 ms goes through, because the stamp is still
        // 5000.
        long now = System.currentTimeMillis();
        if (now - mLastTriggerMs < TRIGGER_THROTTLE_MS) {
            JMLog.w(TAG, "[check] throttled, skip");
            return;
        }
        mLastTriggerMs = now;

        if (RegionAgreement.isAgreementShowing()) {
            JMLog.w(TAG, "[check] agreement already showing, skip");
            return;
        }

        if (mCachedData != null) {
            mLoginCheckAwaitingPrefetch = false;
            showIfReady();
            return;
        }

        RegionAgreement.checkAgreement(new CheckCallback() {
            @Override
            public void onNeedAgree(DataBean source) {
                mLoginCheckAwaitingPrefetch = false;
                mCachedData = source;
                showIfReady();
            }

            @Override
            public void onNoNeedAgree() {
                mLoginCheckAwaitingPrefetch = false;
                handleNoNeedAgree();
            }

            @Override
            public void onFailed(String msg) {
                JMLog.e(TAG, "[check] request failed: " + msg);
                // 后台预取仍在重试时，暂不判死刑；等预取重试用完后再决定是否 notifyFailed。
                if (mPrefetching) {
                    // The prefetch's final failure branch reads this flag and reports the failure
                    // on behalf of this check.
                    mLoginCheckAwaitingPrefetch = true;
                    JMLog.w(TAG, "[check] prefetch still retrying, defer login failure");
                    return;
                }
                if (shouldNotifyFailed()) {
                    notifyFailed(msg);
                } else {
                    JMLog.w(TAG, "[check] request failed but login already proceeded, skip failure");
                }
            }
        });
    }

    /**
     * 请求协议数据，失败时按 RETRY_INTERVAL_MS 间隔最多再重试 retriesRemaining 次。
     */
    private void prefetchWithRetry(int retriesRemaining) {
        // Each attempt calls this same method with one fewer retry. Trace: attempts with 3, 2, 1
        // and 0 retries left all fail, and the last one enters the exhausted branch after four
        // requests.
        mPrefetching = true;
        RegionAgreement.checkAgreement(new CheckCallback() {
            @Override
            public void onNeedAgree(DataBean source) {
                mPrefetching = false;
                mLoginCheckAwaitingPrefetch = false;
                mCachedData = source;
                showIfReady();
            }

            @Override
            public void onNoNeedAgree() {
                mPrefetching = false;
                mLoginCheckAwaitingPrefetch = false;
                handleNoNeedAgree();
            }

            @Override
            public void onFailed(String msg) {
                JMLog.e(TAG, "[prefetch] failed, remaining=" + retriesRemaining + ", msg=" + msg);
                if (retriesRemaining > 0) {
                    ThreadUtil.runOnUI(
                        () -> prefetchWithRetry(retriesRemaining - 1),
                        RETRY_INTERVAL_MS
                    );
                } else {
                    // mPrefetching is cleared only here or on an answer, never between retries. So
                    // a check that fails while the chain is still running always defers its
                    // failure.
                    mPrefetching = false;
                    // A failure is posted only if a login check deferred to this chain. A prefetch
                    // that fails with no check waiting posts nothing.
                    if (mLoginCheckAwaitingPrefetch) {
                        mLoginCheckAwaitingPrefetch = false;
                        if (shouldNotifyFailed()) {
                            JMLog.w(TAG, "[prefetch] retries exhausted, notify deferred login failure");
                            notifyFailed(msg);
                        } else {
                            JMLog.w(TAG, "[prefetch] retries exhausted but login already proceeded, skip failure");
                        }
                    }
                }
            }
        });
    }

    /** 数据齐备且 init 完成、未同意、未显示中时才触发弹框 */
    private void showIfReady() {
        if (mAgreed) return;
        // mInitDone stops a check that arrives before init from showing the dialog. The data then
        // waits in mCachedData for a later check or for the prefetch answer.
        if (mInitDone && mCachedData != null && !RegionAgreement.isAgreementShowing()) {
            RegionAgreement.showAgreement(mCachedData, mSaveCallback);
        }
    }

    /** 判定本次请求失败后是否需要通知 platform 阻塞登录 */
    private boolean shouldNotifyFailed() {
        // Once data is cached, consent is given or the dialog is showing, the login still has a
        // way forward, so a failed request is not reported.
        return mCachedData == null && !mAgreed && !RegionAgreement.isAgreementShowing();
    }

    /** 接口提示无需同意：仅当运行期尚未同意时才落地 SP 并通知放行 */
    private void handleNoNeedAgree() {
        if (mAgreed) {
            JMLog.w(TAG, "[handleNoNeedAgree] already agreed, skip");
            return;
        }
        markAgreed();
        notifyPlatform("region_agreement_agreed");
    }

    /** 标记运行期 + 持久化同意态 */
    private void markAgreed() {
        // The runtime flag is set even without a Context, so this run is not blocked when the
        // value cannot be saved.
        mAgreed = true;
        if (mContext != null) {
            SharedPreferencesUtil.writeBool(mContext, SP_TABLE, SP_KEY_AGREED, true);
        }
    }

    /**
     * 将 CYRINO common.domain 去掉协议头后注入协议库。
     */
    private void injectHost() {
        if (mContext == null) return;
        String domain = JMBaseConfig.getInstance().getServerConfig("common").domain;
        if (TextUtils.isEmpty(domain)) {
            JMLog.e(TAG, "[injectHost] common server domain is empty");
            return;
        }
        // Only one leading scheme is removed: eight characters for https, seven for http. Any port
        // or path after the host passes through unchanged.
        if (domain.startsWith("https://")) {
            domain = domain.substring("https://".length());
        } else if (domain.startsWith("http://")) {
            domain = domain.substring("http://".length());
        }
        RegionAgreement.setHost(domain);
    }

    private void notifyPlatform(String event) {
        postInner("platform", event, null);
        JMLog.i(TAG, "[notifyPlatform] event: " + event);
    }

    private void notifyFailed(String msg) {
        Map<String, Object> data = new HashMap<>();
        // A null message is replaced with fixed text, so the platform always receives a msg entry.
        data.put("msg", msg == null ? "region agreement failed" : msg);
        postInner("platform", "region_agreement_failed", data);
        JMLog.i(TAG, "[notifyFailed] notify platform login failed");
    }

    @Override
    public String getAgreementName() {
        return PLATFORM_NAME;
    }

    @Override
    public String getAgreementVersion() {
        return "1.0.0";
    }
}
