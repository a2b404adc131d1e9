/*
 * Base overlay view that picks a design size from the screen orientation, builds a centered white
 * rounded card for subclasses to fill, and hides the soft keyboard when a touch lands outside
 * every EditText. createView returns the innermost layout of a root, shell and body hierarchy.
 * dispatchTouchEvent asks findTouchedEditText whether a tap hit another input before it hides the
 * keyboard.
 */
package com.calteren.jm.base.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calteren.jm.base.utils.JMLog;

/**
 * 基类视图 示例
 */
public class ViewBase<T extends JMViewGroup<T>> extends JMViewGroup<T> {

    private static final float MARGIN_FACTOR = 1.2f;

    private final int WIDTH = 1332;
    private final int HEIGHT = 750;

    public ViewBase(Context context) {
        super(context);
        // Orientation is read once here: 1598 by 900 in landscape, the same numbers swapped in
        // portrait, with no change if the device rotates later.
        Configuration configuration = context.getResources().getConfiguration();
        boolean isLandscape = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (isLandscape) {
            super.setAxureSize(1598, 900);
        } else {
            super.setAxureSize(900, 1598);
        }
    }

    public RelativeLayout createView(int w, int h) {
        RelativeLayout root = new RelativeLayout(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(params);
        addView(root);

        LinearLayout shell = new LinearLayout(getContext());
        // Clipping is off on shell and body so children may draw outside their bounds, for example
        // over the rounded edge.
        shell.setClipChildren(false);
        shell.setClipToPadding(false);
        // Only positive sizes go through the size adapter; zero and negative values pass through
        // unchanged, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) keep their meaning.
        int realWidth = (w > 0) ? getSizeAdapter().realSize(w) : w;
        int realHeight = (h > 0) ? getSizeAdapter().realSize(h) : h;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(realWidth, realHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        shell.setLayoutParams(layoutParams);
        root.addView(shell, layoutParams);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Radius and stroke width use an adapter obtained for the fixed 1332 by 750 size, not the
        // size set in the constructor.
        int radius = JMSizeAdapter.obtain(WIDTH, HEIGHT).realSize(34.0f);
        drawable.setCornerRadius(radius);
        int color = 0xFFFFFFFF;
        drawable.setColor(color);
        int strokeWidth = JMSizeAdapter.obtain(WIDTH, HEIGHT).realSize(30.0f);
        // The stroke uses the same white as the fill, so it widens the white card instead of
        // drawing a contrasting border.
        drawable.setStroke(strokeWidth, color);
        shell.setBackground(drawable);

        RelativeLayout body = new RelativeLayout(getContext());
        body.setClipChildren(false);
        body.setClipToPadding(false);
        shell.addView(body);
        // Callers put their content into body, the innermost layout, which this method returns
        // instead of root.
        return body;
    }

    /**
     * 拦截触摸事件，处理点击空白处收起键盘的逻辑
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is examined, so the decision is made once per gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获取当前焦点的 View
            View v = findFocus();
            // Nothing happens unless an EditText inside this view currently holds focus.
            if (v instanceof EditText) {
                // 获取点击的坐标
                int x = (int) ev.getRawX();
                int y = (int) ev.getRawY();

                // 1. 检查是否点击在当前焦点的 EditText 上
                Rect rect = new Rect();
                v.getGlobalVisibleRect(rect);
                boolean isInFocusEditText = rect.contains(x, y);

                // 2. 如果没点击当前焦点 EditText，且没点击其他 EditText -> 隐藏键盘
                if (!isInFocusEditText) {
                    // 遍历当前 Container 下的所有 EditText，看是否点中某一个
                    // 如果点中了另一个，onTouchEvent 会自动处理焦点切换，不用手动隐藏
                    // 如果没点中任何 EditText (点了按钮或空白处)，则手动隐藏
                    if (findTouchedEditText(this, x, y) == null) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            // The focused EditText's window token tells the input method which
                            // window's keyboard to hide.
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            JMLog.i("ViewBase","[dispatchTouchEvent] hide keyboard on outside touch");
                        }
                    }
                }
            }
        }
        // super is always called, so the touch still reaches children whether or not the keyboard
        // was hidden.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 递归查找当前坐标点下的 EditText
     */
    private View findTouchedEditText(View root, int x, int y) {
        if (root instanceof EditText) {
            Rect rect = new Rect();
            root.getGlobalVisibleRect(rect);
            if (rect.contains(x, y)) {
                return root;
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // 反向遍历，模拟由上至下的层级查找
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View result = findTouchedEditText(group.getChildAt(i), x, y);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
