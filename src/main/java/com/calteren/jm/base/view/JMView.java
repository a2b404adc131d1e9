/*
 * Plain View that implements IJMView by forwarding each interface method except viewImpl to a
 * JMViewDelegate, which holds the size adapter, the ids, the cancelable flag, the close listener
 * and the attach state. The self-referencing type T lets the chained setters and viewImpl return
 * the concrete subclass type. Window attach and detach first update the delegate, which registers
 * the view with JMViewManager or removes it, then call the onAttached or onDetached hook. Saving
 * instance state calls the onPause hook. A default click listener makes the view consume taps.
 */
package com.calteren.jm.base.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.calteren.jm.base.utils.JMLog;

/**
 * 带尺寸适配与标识能力的基础 View
 */
public class JMView<T extends JMView<T>> extends View implements IJMView {

    /**
     * Created in the field initialiser, so it exists before init runs in every constructor; with
     * no adapter set it lazily falls back to a 1334x750 design when a size is first computed.
     */
    private final JMViewDelegate mDelegate = new JMViewDelegate(this);

    public JMView(Context context) {
        super(context);
        init();
    }

    public JMView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JMView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 默认消费点击事件，仅打印日志
        setOnClickListener(view -> {
            // Group id is null until setGroupAndViewId is called, so the log shows "null" then.
            JMLog.i(JMView.class, "[JMView] ignore this click, " + getGroupId() + " # " + getViewId());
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
        // Goes through obtain, so it shares the static cached adapter with other views using the
        // same design size.
        mDelegate.setAxureSize(axureWidth, axureHeight);
    }

    @Override
    public JMSizeAdapter getSizeAdapter() {
        // Returns null until an adapter is set, unlike realSize and the other size methods, which
        // create the default one on demand.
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
        // Defaults to the runtime class name when no id has been set.
        return mDelegate.getViewId();
    }

    @Override
    public String getGroupId() {
        return mDelegate.getGroupId();
    }

    @Override
    public T setGroupAndViewId(String groupId, String viewId) {
        mDelegate.setGroupAndViewId(groupId, viewId);
        // Unchecked cast; it holds only when T is this object's own class or a supertype of it.
        return (T) this;
    }

    @Override
    public void closeCurrentView() {
        // The delegate posts the removal and the listener call, so both happen later on the view's
        // queue, not during this call.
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
        // Runs after the normal state save has gone through this view.
        onPause();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The delegate runs before the hook, so isAttached is already true inside onAttached.
        mDelegate.onAttachedToWindow();
        onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Likewise isDetached is already true inside onDetached.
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
     * Returns the view itself, cast to T, for callers holding only the IJMView type.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T viewImpl() {
        return (T) this;
    }
}
