/*
 * Keeps a process-wide registry of overlay views keyed by group and view id, and shows, hides and
 * closes them inside the current Activity's content area. add and remove keep an ordered stack
 * list and a key map in step, and notify registered lifecycle callbacks. showView moves a view to
 * the end of the stack, which counts as the top, then attaches it on the main thread just below
 * any toast views. Back-press handling walks the stack from the end to find the topmost visible
 * view. All state is static, so one registry serves every Activity.
 */
package com.calteren.jm.base.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 视图管理器
 */
public final class JMViewManager {
    private static final String TAG = "JMViewManager";

    /**
     * Insertion-ordered list whose last element is the top view; copy-on-write lets the for-each
     * loops below run while views are added or removed without a ConcurrentModificationException.
     */
    private static final List<IJMView> sViewStack = new CopyOnWriteArrayList<>();
    /**
     * Keys come from generateKey, so group "dialog" and view "login" are stored under
     * "dialog_login"; only add puts entries here, and getView, show and the hide methods find
     * views only through this map.
     */
    private static final Map<String, IJMView> sViewMap = new ConcurrentHashMap<>(); // 弹窗唯一ID映射 Map，groupId_viewId
    /**
     * Copy-on-write for the same reason: a callback may register or unregister while add or remove
     * is iterating.
     */
    private static final List<ViewLifecycleCallback> LIFECYCLE_CALLBACK = new CopyOnWriteArrayList<>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * 在主线程将视图添加到当前 Activity 的内容区并显示
     */
    public static void showView(IJMView view) {
        if (view == null) {
            return;
        }
        // On the main thread the body runs at once, so the view is attached before showView
        // returns; from any other thread it is posted and runs later.
        runOnMainThread(() -> {
            try {
                Activity activity = JMBase.getActivity();
                // 安全检查：Activity 是否有效
                if (activity == null || activity.isFinishing()) {
                    JMLog.e(TAG, "[JMViewManager] Activity is invalid, skip showView.");
                    return;
                }
                // A destroyed Activity is skipped without a log, unlike the finishing case above.
                if (activity.isDestroyed()) {
                    return;
                }
                // 移动到栈顶
                updateViewStackOrder(view);

                // 规范化布局参数
                ViewGroup.LayoutParams viewParams = view.viewImpl().getLayoutParams();
                // A view without layout params gets match-parent in both directions (-1, -1), so
                // the overlay covers the whole content area.
                if (viewParams == null) {
                    viewParams = new FrameLayout.LayoutParams(-1, -1);
                }
                // android.R.id.content is the Activity's content frame, so views added here sit
                // over the Activity's own layout.
                final ViewGroup container = getActivityContentView(activity);
                if (container == null) {
                    return;
                }
                // 若 view 已被添加到其他父视图，先移除以避免重复 addView 导致异常
                if (view.viewImpl().getParent() != null) {
                    ((ViewGroup) view.viewImpl().getParent()).removeView(view.viewImpl());
                }
                // 计算插入索引：将弹窗插入到最顶部业务View之上，但低于 Toast 层
                int insertIndex = 0;
                // Scans from the last (topmost) child down and stops at the first child that is
                // not a JMToastView. For children [layout, dialog, toast] it skips index 2 and
                // yields insertIndex 2, placing the view under the toast; if the container is
                // empty or holds only toasts, insertIndex stays 0 and the view goes to the bottom.
                int childCount = container.getChildCount();
                for (int i = childCount - 1; i >= 0; i--) {
                    View child = container.getChildAt(i);
                    // 找到第一个非 Toast 的 View 的上方插入
                    if (!(child instanceof JMToastView)) {
                        insertIndex = i + 1;
                        break;
                    }
                }
                if (insertIndex >= 0 && insertIndex <= childCount) {
                    container.addView(view.viewImpl(), insertIndex, viewParams);
                } else {
                    container.addView(view.viewImpl(), viewParams);
                }
                // 确保可见
                view.viewImpl().setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // Errors while attaching are logged and swallowed, so callers get no signal of
                // them.
                JMLog.e(TAG, "[JMViewManager] showView error: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * 显示视图
     * @param groupId 组ID
     * @param viewId 视图ID
     * @param <T> 泛型
     * @return 视图
     */
    public static <T extends IJMView> T show(String groupId, String viewId) {
        T view = getView(groupId, viewId);
        if (view != null) {
            showView(view);
        }
        return view;
    }

    /**
     * Only views registered through add can be hidden; the hiding itself is the view's own
     * hideGone on the main thread, and the view is returned at once even if that call was only
     * posted.
     */
    public static <T extends IJMView> T hideGone(String groupId, String viewId) {
        T view = getView(groupId, viewId);
        if (view != null) {
            runOnMainThread(view::hideGone);
        }
        return view;
    }

    public static <T extends IJMView> T hideInvisible(String groupId, String viewId) {
        T view = getView(groupId, viewId);
        if (view != null) {
            runOnMainThread(view::hideInvisible);
        }
        return view;
    }

    public static void add(IJMView view) {
        if (view == null) {
            return;
        }
        // Both ids are required because together they form the map key; an empty one throws
        // instead of registering.
        if (TextUtils.isEmpty(view.getGroupId())) {
            throw new IllegalArgumentException("[JMViewManager.add] groupId is empty");
        }
        if (TextUtils.isEmpty(view.getViewId())) {
            throw new IllegalArgumentException("[JMViewManager.add] viewId is empty");
        }
        String key = generateKey(view.getGroupId(), view.getViewId());
        // A second view with the same group and view id is ignored: the first registration stays,
        // the new view is not stacked and no callback fires.
        if (!sViewMap.containsKey(key)) {
            JMLog.i(TAG,"[JMViewManager|add]  " + view.getGroupId() + " # " + view.getViewId());
            sViewStack.add(view);
            sViewMap.put(key, view);
            // Callbacks run in registration order, after the view is already in both collections,
            // on whatever thread called add.
            for (ViewLifecycleCallback callback : LIFECYCLE_CALLBACK) {
                callback.addView(view);
            }
        }
    }

    public static void remove(IJMView view) {
        if (view == null) {
            return;
        }
        JMLog.i(TAG,"[JMViewManager|remove] " + view.getGroupId() + " # " + view.getViewId());
        sViewStack.remove(view);
        // The key is rebuilt from the view's current ids, so the entry is found only if those ids
        // are unchanged since add; callbacks are notified even for a view that was never added.
        sViewMap.remove(generateKey(view.getGroupId(), view.getViewId()));
        for (ViewLifecycleCallback callback : LIFECYCLE_CALLBACK) {
            callback.removeView(view);
        }
    }

    /**
     * Closes from the top of the stack downward, each close in its own try so one failing view
     * does not stop the rest, then empties both collections whatever the closes did.
     */
    public synchronized static void cleanAllViews() {
        for (int i = sViewStack.size() - 1; i >= 0; i--) {
            try {
                IJMView view = sViewStack.get(i);
                if (view != null) {
                    view.closeCurrentView();
                }
            } catch (Exception ignored) {}
        }
        sViewStack.clear();
        sViewMap.clear();
    }

    public static <T extends IJMView> T getView(String groupId, String viewId) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(viewId)) {
            return null;
        }
        String key = generateKey(groupId, viewId);
        // The cast is unchecked, so asking for the wrong subtype fails with a ClassCastException
        // where the caller assigns the result, not here.
        @SuppressWarnings("unchecked")
        T view = (T) sViewMap.get(key);
        return view;
    }

    public static boolean closeView(String groupId, String viewId) {
        IJMView view = getView(groupId, viewId);
        if (view != null) {
            view.closeCurrentView();
            // True means closeCurrentView was called, whatever it did; false means nothing is
            // registered under the key.
            return true;
        }
        return false;
    }

    public static boolean closeAllView(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return false;
        }
        boolean anyClosed = false;
        // Closes every view of the group, bottom to top; the loop walks a snapshot, so views that
        // closeCurrentView removes do not disturb it.
        for (IJMView view : sViewStack) {
            if (groupId.equals(view.getGroupId())) {
                view.closeCurrentView();
                anyClosed = true;
            }
        }
        return anyClosed;
    }

    public static boolean containsGroup(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return false;
        }
        // Scans the stack because the map has only combined keys and no index by group.
        for (IJMView view : sViewStack) {
            if (groupId.equals(view.getGroupId())) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(String groupId, String viewId) {
        return sViewMap.containsKey(generateKey(groupId, viewId));
    }

    /**
     * 是否消费返回键事件
     * @return true: 存在可见视图并已消费 false: 未消费
     */
    public static boolean isConsumeBackPressed() {
        if (sViewStack.isEmpty()) {
            return false;
        }
        // 只关闭最顶层的可见 View
        IJMView topView = null;
        // Picks the first view from the top whose own view is VISIBLE; GONE and INVISIBLE views
        // are passed over.
        for (int i = sViewStack.size() - 1; i >= 0; i--) {
            IJMView view = sViewStack.get(i);
            if (view != null && view.viewImpl() != null && view.viewImpl().getVisibility() == View.VISIBLE) {
                topView = view;
                break;
            }
        }
        if (topView == null) {
            return false;
        }
        if (topView.isCancelable()) {
            topView.closeCurrentView();
        } else {
            JMLog.i(TAG,"[JMViewManager|isConsumeBackPressed] view is not cancelable:" + topView.getGroupId() + " # " + topView.getViewId());
        }
        // True is returned even for a non-cancelable view, so it swallows the back key and stays
        // open.
        return true;
    }

    public static void registerViewLifecycleCallbacks(ViewLifecycleCallback callback) {
        if (callback == null) {
            return;
        }
        // Duplicates are ignored, so each callback hears each event at most once.
        if (!LIFECYCLE_CALLBACK.contains(callback)) {
            LIFECYCLE_CALLBACK.add(callback);
        }
    }

    public static void unregisterViewLifecycleCallbacks(ViewLifecycleCallback callback) {
        if (callback == null) {
            return;
        }
        LIFECYCLE_CALLBACK.remove(callback);
    }

    private static String generateKey(String groupId, String viewId) {
        return groupId + "_" + viewId;
    }

    private static void updateViewStackOrder(IJMView view) {
        // Remove-then-add moves the view to the end, the top, and never leaves a duplicate; the
        // lock keeps two concurrent calls from interleaving between the two steps.
        synchronized (JMViewManager.class) {
            sViewStack.remove(view);
            sViewStack.add(view);
        }
    }

    private static void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            sMainHandler.post(r);
        }
    }

    private static ViewGroup getActivityContentView(Activity activity) {
        if (activity == null) {
            return null;
        }
        return activity.findViewById(android.R.id.content);
    }

    public interface ViewLifecycleCallback {
        void addView(IJMView view);
        void removeView(IJMView view);
    }
}
