/*
 * Full-size overlay added on top of the current activity's content view that removes itself after
 * a delay, acting as an in-app toast. A static list tracks every instance attached to a window; it
 * is filled in onAttachedToWindow and emptied in onDetachedFromWindow. show cancels all listed
 * toasts, then detaches and re-adds itself, plays the optional show animation and schedules
 * cancel. cancel runs once per show: it drops the scheduled task, then removes the view at once or
 * when the cancel animation ends. Subclasses provide the design size through initAxureSize and the
 * animations through the protected setters.
 */
package com.calteren.jm.base.view;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示在当前 Activity 内容区域之上的 Toast View，供子类扩展
 */
public abstract class JMToastView extends LinearLayout {

    private static final String TAG = "JMToastView";

    /**
     * Static, so it holds toasts from any activity while they stay attached; 5 is only an initial
     * capacity.
     */
    private static final List<JMToastView> sCurrentList = new ArrayList<>(5);

    /**
     * One Runnable instance so the same reference can be cleared and posted again by show and
     * cancel.
     */
    private final Runnable mAutoCancelTask = this::cancel;

    /**
     * 标识是否已经处于取消状态
     */
    private boolean mIsCancelling = false;

    protected JMSizeAdapter mSizeAdapter;

    /**
     * 清除上一个 toast
     */
    public static void clearBeforeToast() {
        // 如果当前集合不为空，则执行清除逻辑
        if (!sCurrentList.isEmpty()) {
            // 复制一份再遍历，cancel 时会从集合中移除元素
            final List<JMToastView> toasts = new ArrayList<>(sCurrentList);
            // The copy may include this toast when show is called on one already showing; it is
            // cancelled and then re-added below.
            for (JMToastView toastView : toasts) {
                if (toastView != null) {
                    toastView.cancel();
                }
            }
        }
    }

    protected JMToastView(Context context) {
        super(context);
        // Called from the constructor before subclass fields are initialised, so an override of
        // initAxureSize must not read its own instance fields.
        final JMSizeAdapter.JMSize axureSize = initAxureSize();
        mSizeAdapter = JMSizeAdapter.obtain(axureSize.width, axureSize.height);
    }

    protected JMSizeAdapter.JMSize initAxureSize() {
        // Default design size: width 1334, height 750.
        return new JMSizeAdapter.JMSize(1334, 750);
    }

    /**
     * 默认 3 秒后自动消失的 Toast，{@link #show(long)}
     */
    public void show() {
        show(3000L);
    }

    /**
     * 在多久之后销毁当前 Toast
     *
     * @param delayTime 以毫秒作为单位的时间
     */
    public void show(final long delayTime) {
        // 清除上一个 toast 信息
        clearBeforeToast();

        // The earlier toasts are already cancelled even if this call then returns without showing.
        final ViewGroup contentView = getActivityContentView();

        // 如果获取不到 content view，则跳过显示
        if (contentView == null) {
            JMLog.e(TAG, "[JMToastView] content view is null, skip show.");
            return;
        }

        // 初始化相关值
        mIsCancelling = false;

        // A toast still shown or in its cancel animation leaves its parent first, so it can be added again.
        clearAnimation();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }

        contentView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 触发进入动画
        if (mShowAnim != null) {
            // With no show animation set, the toast appears immediately.
            startAnimation(mShowAnim);
        }

        // Clearing before posting makes a repeated show restart the timer instead of running two
        // timers.
        ThreadUtil.clearRunnable(mAutoCancelTask);
        ThreadUtil.runOnUI(mAutoCancelTask, delayTime);
    }

    /**
     * 取消当前弹层
     */
    public void cancel() {
        // 防止重复取消
        if (mIsCancelling) {
            // The flag is reset only in show, so once cancelled a toast stays inert until show is
            // called again.
            return;
        }

        // 标记当前状态为取消中
        mIsCancelling = true;

        // 移除自动取消任务
        ThreadUtil.clearRunnable(mAutoCancelTask);
        final ViewParent viewParent = getParent();
        // If not attached, the flag still stays true, so a later cancel also does nothing.
        if (!(viewParent instanceof ViewGroup)) {
            return; // return when parent null
        }
        final ViewGroup parent = (ViewGroup) viewParent;

        if (mCancelAnim == null) {
            parent.removeView(this);
        } else {
            // A new listener is set on each cancel; the view, and so its entry in the static list,
            // stays until the animation ends.
            mCancelAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // no need
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    parent.removeView(JMToastView.this);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // no need
                }
            });
            // 开始进行动画
            startAnimation(mCancelAnim);
        }
    }

    /**
     * Null means no animation; both are read only in show and cancel.
     */
    private Animation mShowAnim;
    private Animation mCancelAnim;

    /**
     * 设置入场动画
     *
     * @param showAnim 入场动画
     */
    protected void setShowAnimation(Animation showAnim) {
        mShowAnim = showAnim;
    }

    /**
     * 设置出场动画（结束后自动删除 View）
     *
     * @param cancelAnim 出场动画
     */
    protected void setCancelAnimation(Animation cancelAnim) {
        mCancelAnim = cancelAnim;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 如果 toast 被添加到 window 中，则记录当前的 toast
        sCurrentList.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 从 window 中移除后，在集合中移除
        sCurrentList.remove(this);
    }

    /**
     * Returns null when no activity is available, which makes show log and skip.
     */
    private ViewGroup getActivityContentView() {
        if (!JMBase.isActivityAvailable()) {
            return null;
        }

        return JMBase.getActivity().findViewById(android.R.id.content);
    }
}
