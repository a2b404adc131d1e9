/*
 * Single process-wide instance offering a background executor plus main-thread posting through a
 * lazily created Handler. runOnUI runs immediately when called on the main thread and otherwise
 * posts. CatchRunnable wraps task bodies so an Exception goes to an overridable handler instead of
 * escaping run.
 */
package com.calteren.jm.base.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtil {
    private static final ThreadUtil INSTANCE = new ThreadUtil();

    private final AtomicInteger mThreadNumber = new AtomicInteger(0);
    /**
     * No core threads plus a SynchronousQueue means each task goes to an idle thread or a newly
     * created one, with no upper limit. Threads idle for 30 seconds are discarded.
     */
    private final ExecutorService mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            30L, TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            r -> {
                // Counter starts at 0, so threads are named "Fun-Thread-0", "Fun-Thread-1" and so
                // on, each name unique.
                String name = "Fun-Thread-" + mThreadNumber.getAndIncrement();
                JMLog.i(ThreadUtil.class, "[ThreadUtil|newThread] name:" + name);
                return new Thread(r,name);
            });

    private ThreadUtil() { }

    /**
     * Bound to the main looper, so it can be created from any thread on first use.
     */
    private Handler mHandler;
    private Handler mainHandler() {
        if (mHandler == null) {
            synchronized (ThreadUtil.class) {
                if (mHandler == null) {
                    mHandler = new Handler(Looper.getMainLooper());
                }
            }
        }

        return mHandler;
    }

    public static ExecutorService executor() {
        return INSTANCE.mExecutor;
    }

    /**
     * Run on a background thread
     */
    public static void exec(Runnable runnable) {
        INSTANCE.mExecutor.execute(runnable);
    }

    /**
     * Run on the UI thread, directly if already on it
     */
    public static void runOnUI(Runnable runnable) {
        if (isUIThread()) {
            // Runs synchronously, so the caller sees its effects before runOnUI returns.
            runnable.run();
        } else {
            INSTANCE.mainHandler()
                    .post(runnable);
        }
    }

    /**
     * Run on the UI thread after a delay in milliseconds
     */
    public static void runOnUI(Runnable runnable, long delay) {
        // Always posted, even when already on the main thread.
        INSTANCE.mainHandler()
                .postDelayed(runnable, delay);
    }

    /**
     * Remove a pending runnable from the UI thread
     */
    public static void clearRunnable(Runnable runnable) {
        // Cancels only pending posts of this exact Runnable instance; one that has already started
        // is unaffected.
        INSTANCE.mainHandler()
                .removeCallbacks(runnable);
    }

    public static boolean isUIThread() {
        // myLooper is null on threads without a looper, so this returns false there.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static abstract class CatchRunnable implements Runnable {
        @Override
        public void run() {
            // Only Exception is caught; Errors still propagate out of run.
            try {
                catchRun();
            } catch (Exception e) {
                onException(e);
            }
        }

        /**
         * Default handling just logs; subclasses override this to react differently.
         */
        public void onException(Exception e) {
            JMLog.e(ThreadUtil.class, "[CatchRunnable|onException]=>", e);
        }

        public abstract void catchRun();
    }
}
