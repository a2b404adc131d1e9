package com.calteren.jm.base.view;

import android.view.View;

/**
 * Implemented by JMView and JMViewGroup, which forward every call to a JMViewDelegate. When no
 * adapter has been set, the sizing calls fall back to a default design size.
 */
public interface IJMView {

    /**
     * 隐藏控件，由于设置 {@link View#setVisibility(int)}，View 占据的空间会被回收
     */
    void hideGone();

    /**
     * 隐藏控件，由于设置 {@link View#setVisibility(int)}，但是 View 占据的空间不会被回收他原来的位置将显示空白
     */
    void hideInvisible();

    /**
     * 显示控件（visible）
     */
    void show();

    /**
     * 设置尺寸适配器，用于计算实际像素值
     * @param sizeAdapter 尺寸适配器
     */
    void setSizeAdapter(JMSizeAdapter sizeAdapter);

    /**
     * 设置设计图尺寸，用于计算实际像素值
     * @param width 设计图宽度
     * @param height 设计图高度
     */
    void setAxureSize(int width, int height);

    /**
     * 获取尺寸适配
     * @return 尺寸适配器
     */
    JMSizeAdapter getSizeAdapter();

    /**
     * 获取当前设计图适配到当前屏幕的缩放值
     * 注意：这个值请勿用来作为计算控件的尺寸，或者其他尺寸，此值仅建议用来计算其他缩放时使用<br/>
     * 例如：圆角按钮，弧形按钮，部分控件可能需要计算此值
     * @return 适配到当前设计图的缩放值
     */
    float realScale();

    /**
     * 获取适配到当前屏幕缩放的像素值（int）
     * 如果此像素值小于 1，会自动转化为 1
     * @param originPixelSize 原始像素值，可通过设计图直接获取到，作为输入值传入此函数计算真实像素值
     * @return 适配到当前屏幕缩放值之后的像素值
     */
    int realSize(float originPixelSize);

    /**
     * 获取适配到当前屏幕缩放的像素值（float）
     * 注意：这个值请勿作为尺寸单位去使用，字体大小，按钮宽度等请勿使用此种
     * @param originPixelSize 原始像素值，可通过设计图直接获取到，作为输入值传入此函数计算真实像素值
     * @return 适配到当前屏幕缩放值之后的像素值
     */
    float realSizeF(float originPixelSize);

    /**
     * 获取当前屏幕宽
     * @return 当前屏幕宽
     */
    int scWidth();

    /**
     * 获取当前屏幕高
     * @return 当前屏幕高
     */
    int scHeight();

    /**
     * 获取唯一标记
     * @return 当前控件唯一标记
     */
    String getViewId();

    /**
     * 获取分组标记
     * @return 最外层控件唯一标记
     */
    String getGroupId();

    /**
     * 由外部设置分组标记和控件唯一标记
     * 调用 {@link #getViewId()} 只能获取到默认实现的唯一标记（class name）或者外部自定义的唯一标记
     * @param groupId 最外层标记
     * @param viewId 控件标记
     * @return 当前控件
     */
    IJMView setGroupAndViewId(String groupId, String viewId);

    /**
     * 关闭当前控件，会自动从父控件中移除并回调关闭监听
     */
    void closeCurrentView();

    /**
     * 设置是否可以取消
     * @param cancelable true，表示可以取消
     * @return 当前控件
     */
    IJMView setCancelable(boolean cancelable);

    /**
     * 获取当前控件是否可以取消
     * @return true，表示可以取消
     */
    boolean isCancelable();

    /**
     * 设置关闭事件监听器
     * @param closeListener 关闭事件监听器
     * @return 当前控件
     */
    IJMView setOnCloseListener(OnCloseListener closeListener);

    /**
     * 控件是否依附在一个 window 上
     * @return true，表示依附
     */
    boolean isAttached();

    /**
     * 控件是否已经从 window 上移除
     * @return true，表示为从 window 上移除
     */
    boolean isDetached();

    /**
     * Returns the implementing View itself, so callers can add it to a parent or change its layout
     * without a cast.
     */
    View viewImpl();

    interface OnCloseListener {
        /**
         * Called through View.post on the UI thread, after the view has been removed from its
         * parent.
         */
        void onClosed(IJMView jmView);
    }
}
