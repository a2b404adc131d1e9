/*
 * Works out whether the app is in the foreground by counting activities between onActivityStarted
 * and onActivityStopped. It tells listeners when that count moves from 0 to 1 or from 1 to 0. One
 * shared instance registers the lifecycle callbacks once, either through init or lazily through
 * ensureInitialized. ensureInitialized runs when a listener is added or the state is queried, and
 * uses the app context from JMBase. The count changes only in the callbacks, which Android
 * delivers on the main thread. The foreground flag is volatile so other threads can read it.
 */
package com.calteren.jm.base.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.calteren.jm.base.JMBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用前后台状态管理器。
 *
 * <p>使用 {@link Application.ActivityLifecycleCallbacks} 在进程内监听任意 Activity 的
 * started/stopped 计数，从无到有即视为应用进入前台，降到 0 即视为进入后台。</p>
 *
 * <h2>推荐接入</h2>
 * <pre>
 * Application application = ...;            // 在 Application.onCreate() / SDK 启动处
 * AppForegroundStateManager.getInstance().init(application);
 *
 * // 监听前后台切换
 * AppForegroundStateManager.getInstance().addListener(new AppForegroundStateManager.OnAppStateChangeListener() {
 *     @Override
 *     public void onAppForeground() { ... }
 *     @Override
 *     public void onAppBackground() { ... }
 * });
 *
 * // 随时查询
 * boolean fg = AppForegroundStateManager.getInstance().isAppInForeground();
 * boolean bg = AppForegroundStateManager.getInstance().isAppInBackground();
 * </pre>
 *
 * <h2>兜底策略</h2>
 * <p>未主动 {@link #init(Application)} 时，查询或 {@link #addListener(OnAppStateChangeListener)}
 * 会尝试从 {@link JMBase#getAppContext()} 自动初始化。</p>
 */
public final class AppForegroundStateManager {

    private static final String TAG = "AppForegroundState";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile AppForegroundStateManager sInstance;

    /**
     * 当前 started（即可见/运行中）Activity 数量。
     * <p>仅由主线程 Activity 生命周期回调修改，外部读取允许最终一致。</p>
     */
    private int mActiveActivityCount = 0;

    /**
     * Mirrors whether the count is above zero; only handleActivityStarted and
     * handleActivityStopped change it.
     */
    private volatile boolean mIsForeground = false;

    /** 是否已通过 {@link #init(Application)} 注册生命周期回调。 */
    private volatile boolean mInitialized = false;

    /**
     * Copy-on-write, so the notify loops go through a snapshot and a listener that removes itself
     * mid-callback does not break the iteration.
     */
    private final List<OnAppStateChangeListener> mListeners = new CopyOnWriteArrayList<>();

    private AppForegroundStateManager() {
    }

    public static AppForegroundStateManager getInstance() {
        if (sInstance == null) {
            synchronized (AppForegroundStateManager.class) {
                if (sInstance == null) {
                    sInstance = new AppForegroundStateManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 注册 Application 生命周期，开始监听前后台切换。
     *
     * <p>幂等：重复调用会忽略；application 为 null 时记录错误并跳过。</p>
     *
     * @param application 应用 Application，通常在 Application.onCreate() 调用
     */
    public void init(Application application) {
        // A null application leaves mInitialized false, so a later init or ensureInitialized call
        // can still register.
        if (mInitialized) {
            return;
        }
        if (application == null) {
            JMLog.e(TAG, "[init] application is null, skip.");
            return;
        }
        application.registerActivityLifecycleCallbacks(mCallbacks);
        mInitialized = true;
        JMLog.i(TAG, "[init] registered activity lifecycle callbacks.");
    }

    /**
     * 兜底：若未通过 {@link #init(Application)} 主动初始化，尝试从 {@link JMBase#getAppContext()}
     * 拿到 Application 自动注册，避免部分接入路径未显式 init 导致状态永远不变。
     */
    private void ensureInitialized() {
        if (mInitialized) {
            return;
        }
        Context ctx = JMBase.getAppContext();
        // If the app context is missing or not an Application, nothing is registered and queries
        // keep reporting background.
        if (ctx instanceof Application) {
            init((Application) ctx);
        }
    }

    /**
     * 添加前后台状态监听器。
     *
     * @param listener 监听器（null 忽略，自动去重）
     */
    public void addListener(OnAppStateChangeListener listener) {
        if (listener == null) {
            return;
        }
        ensureInitialized();
        // Duplicates are detected with equals, so registering the same listener twice still
        // notifies it once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(OnAppStateChangeListener listener) {
        if (listener == null) {
            return;
        }
        mListeners.remove(listener);
    }

    public boolean isAppInForeground() {
        ensureInitialized();
        // Stays false until an activity starts after registration; activities that were already
        // started are never counted.
        return mIsForeground;
    }

    public boolean isAppInBackground() {
        // Exact negation, so the uninitialized state counts as background.
        return !isAppInForeground();
    }

    // ---------------------------- 内部 ----------------------------

    private final Application.ActivityLifecycleCallbacks mCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    handleActivityStarted();
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    handleActivityStopped();
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // 此处不计数，由 onStarted/onStopped 统一驱动
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }
            };

    /**
     * 任意 Activity 进入 Started：
     * <ul>
     *     <li>计数从 0 -> 1 视为应用进入前台</li>
     * </ul>
     */
    private void handleActivityStarted() {
        mActiveActivityCount++;
        // Switching between activities raises no event: the new activity's onStart comes before
        // the old one's onStop, so the count goes 1 to 2 to 1. Only the very first start, 0 to 1,
        // sets the flag and notifies.
        if (mActiveActivityCount == 1 && !mIsForeground) {
            mIsForeground = true;
            JMLog.i(TAG, "[onAppForeground] app enter foreground.");
            notifyForeground();
        }
    }

    /**
     * 任意 Activity 进入 Stopped：
     * <ul>
     *     <li>计数从 1 -> 0 视为应用进入后台</li>
     * </ul>
     */
    private void handleActivityStopped() {
        mActiveActivityCount--;
        // For example, after a late registration the stop of an already started activity takes the
        // count from 0 to -1; it is reset to 0 and no background event fires because the flag was
        // never set.
        if (mActiveActivityCount < 0) {
            // 防御：生命周期回调不平衡导致计数为负时，修正到 0
            mActiveActivityCount = 0;
        }
        // Requiring the flag set means repeated stops at zero do not notify twice.
        if (mActiveActivityCount == 0 && mIsForeground) {
            mIsForeground = false;
            JMLog.i(TAG, "[onAppBackground] app enter background.");
            notifyBackground();
        }
    }

    private void notifyForeground() {
        // Each listener runs inside its own try, so one that throws is logged and the others are
        // still called.
        for (OnAppStateChangeListener listener : mListeners) {
            try {
                listener.onAppForeground();
            } catch (Exception e) {
                JMLog.e(TAG, "[notifyForeground] listener error: " + e.getMessage());
            }
        }
    }

    private void notifyBackground() {
        for (OnAppStateChangeListener listener : mListeners) {
            try {
                listener.onAppBackground();
            } catch (Exception e) {
                JMLog.e(TAG, "[notifyBackground] listener error: " + e.getMessage());
            }
        }
    }

    /** 应用前后台状态变化监听器 */
    public interface OnAppStateChangeListener {

        /** 应用切换到前台时被调用 */
        void onAppForeground();

        /** 应用切换到后台时被调用 */
        void onAppBackground();
    }
}
