/*
 * RelativeLayout container that implements IJMView by handing each interface method except
 * viewImpl to a JMViewDelegate, which keeps the size adapter, ids, cancelable flag, close listener
 * and attach state. The self-referencing type T makes the chained setters and viewImpl return the
 * concrete subclass type. On attach and detach the delegate is updated first, registering with or
 * leaving JMViewManager, and then the onAttached or onDetached hook runs. Saving instance state
 * triggers the onPause hook. A default click listener consumes taps on the container.
 */
package com.calteren.jm.base.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.RelativeLayout;

import com.calteren.jm.base.utils.JMLog;

/**
 * 带尺寸适配与标识能力的基础 ViewGroup
 */
public class JMViewGroup<T extends JMViewGroup<T>> extends RelativeLayout implements IJMView {

    /**
     * Built in the field initialiser, before init in any constructor; without an adapter it falls
     * back lazily to a 1334x750 design on the first size call.
     */
    private final JMViewDelegate mDelegate = new JMViewDelegate(this);

    public JMViewGroup(Context context) {
        super(context);
        init();
    }

    public JMViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JMViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 默认消费点击事件，仅打印日志
        setOnClickListener(view -> {
            // Prints "null" for the group until setGroupAndViewId supplies one.
            JMLog.i(JMViewGroup.class, "[JMViewGroup] ignore this click, " + getGroupId() + " # " + getViewId());
        });
    }

    @Override
    public void hideGone() {
        mDelegate.hideGone();
    }

    @Override
    public void hideInvisible() {
        mDelegate.hideInvisible();
    }

    @Override
    public void show() {
        mDelegate.show();
    }

    @Override
    public void setSizeAdapter(JMSizeAdapter sizeAdapter) {
        mDelegate.setSizeAdapter(sizeAdapter);
    }

    @Override
    public void setAxureSize(int axureWidth, int axureHeight) {
        // Uses obtain, so views with the same design size share one cached adapter.
        mDelegate.setAxureSize(axureWidth, axureHeight);
    }

    @Override
    public JMSizeAdapter getSizeAdapter() {
        // Null until an adapter is set; the size methods instead create the default on demand.
        return mDelegate.getSizeAdapter();
    }

    @Override
    public float realScale() {
        return mDelegate.realScale();
    }

    @Override
    public int realSize(float size) {
        return mDelegate.realSize(size);
    }

    @Override
    public float realSizeF(float size) {
        return mDelegate.realSizeF(size);
    }

    @Override
    public int scWidth() {
        return mDelegate.scWidth();
    }

    @Override
    public int scHeight() {
        return mDelegate.scHeight();
    }

    @Override
    public String getViewId() {
        // Falls back to the runtime class name when no id was set.
        return mDelegate.getViewId();
    }

    @Override
    public String getGroupId() {
        return mDelegate.getGroupId();
    }

    @Override
    public T setGroupAndViewId(String groupId, String viewId) {
        mDelegate.setGroupAndViewId(groupId, viewId);
        // Unchecked cast that is valid only when T is this object's class or one of its
        // supertypes.
        return (T) this;
    }

    @Override
    public void closeCurrentView() {
        // Removal from the parent and the close callback are posted, so they run after this call
        // returns.
        mDelegate.closeCurrentView();
    }

    @Override
    public T setCancelable(boolean cancelable) {
        mDelegate.setCancelable(cancelable);
        return (T) this;
    }

    @Override
    public boolean isCancelable() {
        return mDelegate.isCancelable();
    }

    @Override
    public T setOnCloseListener(OnCloseListener closeListener) {
        mDelegate.setOnCloseListener(closeListener);
        return (T) this;
    }

    @Override
    public boolean isAttached() {
        return mDelegate.isAttached();
    }

    @Override
    public boolean isDetached() {
        return mDelegate.isDetached();
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchSaveInstanceState(container);
        // Runs after the default save has dispatched through this group and its children.
        onPause();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Delegate first, so isAttached reads true inside onAttached.
        mDelegate.onAttachedToWindow();
        onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Delegate first, so isDetached reads true inside onDetached.
        mDelegate.onDetachedFromWindow();
        onDetached();
    }

    protected void onAttached() {

    }

    protected void onDetached() {

    }

    protected void onPause() {

    }

    /**
     * Returns this group typed as T for callers that only hold an IJMView.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T viewImpl() {
        return (T) this;
    }
}
