package com.calteren.jm.base.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Shared state and behaviour behind JMView and JMViewGroup; each host owns exactly one delegate.
 */
final class JMViewDelegate {

    private final View mHost;
    private final IJMView mHostView;
    private JMSizeAdapter mSizeAdapter;

    private String mViewId;
    private String mGroupId;

    private IJMView.OnCloseListener mCloseListener;

    private boolean mIsCancelable = false;
    private boolean mIsAttached = false;
    private boolean mIsDetached = true;

    <V extends View & IJMView> JMViewDelegate(V view) {
        mHost = view;
        mHostView = view;
    }

    /**
     * 隐藏控件，由于设置 {@link View#setVisibility(int)}，View 占据的空间会被回收
     */
    @SuppressWarnings("all")
    void hideGone() {
        mHost.setVisibility(View.GONE);
    }

    /**
     * 隐藏控件，由于设置 {@link View#setVisibility(int)}，但是 View 占据的空间不会被回收他原来的位置将显示空白
     */
    void hideInvisible() {
        mHost.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示控件（visible）
     */
    void show() {
        mHost.setVisibility(View.VISIBLE);
    }

    /**
     * 设置尺寸适配器，用于计算实际像素值
     * @param sizeAdapter 尺寸适配器
     */
    void setSizeAdapter(JMSizeAdapter sizeAdapter) {
        mSizeAdapter = sizeAdapter;
    }

    /**
     * 设置设计图尺寸，用于计算实际像素值
     * @param axureWidth 设计图宽度
     * @param axureHeight 设计图高度
     */
    void setAxureSize(int axureWidth, int axureHeight) {
        mSizeAdapter = JMSizeAdapter.obtain(axureWidth, axureHeight);
    }

    /**
     * 获取尺寸适配
     * @return 尺寸适配器
     */
    JMSizeAdapter getSizeAdapter() {
        // Returns the raw field, so the result is null until an adapter is set or a sizing method
        // creates the default.
        return mSizeAdapter;
    }

    /**
     * Lazily falls back to the default design size. Later setSizeAdapter or setAxureSize calls
     * replace it.
     */
    private JMSizeAdapter sizeAdapter() {
        if (mSizeAdapter == null) {
            // 如果未设置尺寸适配器，则使用默认设计图尺寸
            mSizeAdapter = JMSizeAdapter.obtain(1334, 750);
        }
        return mSizeAdapter;
    }

    /**
     * 获取当前设计图适配到当前屏幕的缩放值
     * 注意：这个值请勿用来作为计算控件的尺寸，或者其他尺寸，此值仅建议用来计算其他缩放时使用<br/>
     * 例如：圆角按钮，弧形按钮，部分控件可能需要计算此值
     * @return 适配到当前设计图的缩放值
     */
    float realScale() {
        return sizeAdapter().realScale();
    }

    /**
     * 获取适配到当前屏幕缩放的像素值（int）
     * 如果此像素值小于 1，会自动转化为 1
     * @param originPixelSize 原始像素值，可通过设计图直接获取到，作为输入值传入此函数计算真实像素值
     * @return 适配到当前屏幕缩放值之后的像素值
     */
    int realSize(float originPixelSize) {
        return sizeAdapter().realSize(originPixelSize);
    }

    /**
     * 获取适配到当前屏幕缩放的像素值（float）
     * 注意：这个值请勿作为尺寸单位去使用，字体大小，按钮宽度等请勿使用此种
     * @param originPixelSize 原始像素值，可通过设计图直接获取到，作为输入值传入此函数计算真实像素值
     * @return 适配到当前屏幕缩放值之后的像素值
     */
    float realSizeF(float originPixelSize) {
        return sizeAdapter().realSizeF(originPixelSize);
    }

    /**
     * 获取当前屏幕宽
     * @return 当前屏幕宽
     */
    int scWidth() {
        return sizeAdapter().scWidth();
    }

    /**
     * 获取当前屏幕高
     * @return 当前屏幕高
     */
    int scHeight() {
        return sizeAdapter().scHeight();
    }

    /**
     * 获取唯一标记，未设置时默认为宿主的类名
     * @return 当前控件唯一标记
     */
    String getViewId() {
        // Checked on every call while unset, so passing a null viewId to setGroupAndViewId
        // restores the class-name default.
        if (mViewId == null) {
            mViewId = mHost.getClass().getName();
        }
        return mViewId;
    }

    /**
     * 获取分组标记
     * @return 最外层控件唯一标记
     */
    String getGroupId() {
        // Null until setGroupAndViewId is called.
        return mGroupId;
    }

    /**
     * 由外部设置分组标记和控件唯一标记
     * 调用 {@link #getViewId()} 只能获取到默认实现的唯一标记（class name）或者外部自定义的唯一标记
     * @param groupId 最外层标记
     * @param viewId 控件标记
     */
    void setGroupAndViewId(String groupId, String viewId) {
        mGroupId = groupId;
        mViewId = viewId;
    }

    /**
     * 关闭当前控件，会自动从父控件中移除并回调关闭监听
     */
    void closeCurrentView() {
        // Posted to the host, so removal and the listener run later on the UI thread. The listener
        // fires even when the view had no parent.
        mHost.post(() -> {
            ViewParent parent = mHost.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mHost);
            }
            if (mCloseListener != null) {
                mCloseListener.onClosed(mHostView);
            }
        });
    }

    /**
     * 设置是否可以取消
     * @param cancelable true，表示可以取消
     */
    void setCancelable(boolean cancelable) {
        mIsCancelable = cancelable;
    }

    /**
     * 获取当前控件是否可以取消
     * @return true，表示可以取消
     */
    boolean isCancelable() {
        return mIsCancelable;
    }

    /**
     * 设置关闭事件监听器
     * @param closeListener 关闭事件监听器
     */
    void setOnCloseListener(IJMView.OnCloseListener closeListener) {
        mCloseListener = closeListener;
    }

    /**
     * 控件是否依附在一个 window 上
     * @return true，表示依附
     */
    boolean isAttached() {
        return mIsAttached;
    }

    /**
     * 控件是否已经从 window 上移除
     * @return true，表示为从 window 上移除
     */
    boolean isDetached() {
        return mIsDetached;
    }

    /**
     * Registers the host with JMViewManager while it is attached. The two flags start opposite and
     * each callback keeps them opposite.
     */
    void onAttachedToWindow() {
        JMViewManager.add(mHostView);
        mIsAttached = true;
        mIsDetached = false;
    }

    /**
     * Mirror of onAttachedToWindow: unregisters first, then flips both flags.
     */
    void onDetachedFromWindow() {
        JMViewManager.remove(mHostView);
        mIsAttached = false;
        mIsDetached = true;
    }
}
