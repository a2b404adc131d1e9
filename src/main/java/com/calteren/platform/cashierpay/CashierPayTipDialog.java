/*
 * Builds a full-screen dialog entirely in code: a dimmed backdrop with a centered white card
 * holding a localized title, a prompt and an accept button. onCreate removes the title bar, makes
 * the window transparent and full-screen, and then installs the view tree from buildContentView.
 * All sizes in that tree come from JMSizeAdapter in design units. Tapping accept dismisses the
 * dialog and then calls the listener given to setOnConfirmListener. The dialog cannot be
 * cancelled, so that tap or an external dismiss are the only ways to close it.
 */
package com.calteren.platform.cashierpay;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.view.JMSizeAdapter;

/**
 * CashierPayTipDialog
 *
 * <p>SDK 内部使用的支付提示弹窗，用户点击「接受」后回调上游继续后续流程。</p>
 */
public class CashierPayTipDialog extends Dialog {

    // ==================== 回调接口 ====================

    /**
     * 确认回调接口。
     */
    public interface OnConfirmListener {
        /** 用户点击「接受」按钮 */
        void onConfirm();
    }

    /**
     * The listener is read at click time, so one set after show() still receives the tap; with no
     * listener set, the button only dismisses.
     */
    private OnConfirmListener onConfirmListener;

    // ==================== 常量 ====================

    // 未被布局使用的设计尺寸常量
    private static final int    DESIGN_WIDTH    = 1332;
    private static final int    DESIGN_HEIGHT   = 750;
    private static final float MARGIN_FACTOR = 1.2f;

    // ==================== 构造 ====================

    public CashierPayTipDialog(Context context) {
        super(context);
    }

    // ==================== 公开方法 ====================

    /**
     * 设置确认监听。
     *
     * @param listener 回调
     */
    public void setOnConfirmListener(OnConfirmListener listener) {
        this.onConfirmListener = listener;
    }

    // ==================== 生命周期 ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不显示系统标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Window changes come before setContentView because requestWindowFeature throws once
        // content has been added.
        Window window = getWindow();
        if (window != null) {
            // 透明背景（由 contentView 全屏背景色填充）
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // 全屏显示
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // 构建并设置内容视图
        setContentView(buildContentView());

        // With both flags off, the back key and taps outside do nothing, so only the accept button
        // or a caller's dismiss() closes the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    // ==================== 布局构建 ====================

    /**
     * 用 Java 代码构建弹窗整体布局， 内部使用 JMSizeAdapter 进行尺寸自适应。
     */
    private ViewGroup buildContentView() {
        Context context = getContext();
        // 判断是否横屏
        boolean isLandscape = context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;

        // 初始化尺寸适配器，设计稿 1598×900，竖屏时宽高交换
        // JMSizeAdapter 内部按 scale 缩放，返回真实 px
        JMSizeAdapter adapter = JMSizeAdapter.obtain(
                isLandscape ? 1598 : 900,
                isLandscape ? 900 : 1598);

        // ---- 根布局（全屏遮罩）----
        RelativeLayout root = new RelativeLayout(context);
        // This is an ARGB colour with alpha 0x66, which is black at roughly 40% opacity over the
        // full-screen window.
        root.setBackgroundColor(Color.parseColor("#66000000"));

        // ---- 居中白色面板 ----
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(bg(Color.WHITE, adapter.realSize(28f)));
        card.setPadding(
                adapter.realSize(48f),
                adapter.realSize(44f),
                adapter.realSize(48f),
                adapter.realSize(40f));

        // ---- 标题 ----
        TextView titleView = new TextView(context);
        // Texts are resolved from JMLang keys once while the view is built, so a language change
        // does not update a dialog that is already open.
        titleView.setText(JMLang.getString("payment_tip"));
        titleView.setTextColor(Color.parseColor("#111827"));
        // The unit is pixels because realSize already returns scaled px; a scaled unit such as sp
        // would scale the size a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, adapter.realSize(36f));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        // 标题 参数初始化
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        card.addView(titleView, titleLp);

        // ---- 提示文字 ----
        TextView tipView = new TextView(context);
        // 弹窗内容 
        tipView.setText(JMLang.getString("payment_prompt"));
        tipView.setTextColor(Color.parseColor("#9CA3AF"));
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, adapter.realSize(26f));
        tipView.setGravity(Gravity.CENTER);
        // 正文参数初始化
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipLp.topMargin = adapter.realSize(24f);
        card.addView(tipView, tipLp);

        // ---- 黄色「接受」按钮 ----
        TextView acceptButton = new TextView(context);
        acceptButton.setText(JMLang.getString("accept"));
        acceptButton.setTextColor(Color.parseColor("#111111"));
        acceptButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, adapter.realSize(32f));
        acceptButton.setTypeface(Typeface.DEFAULT_BOLD);
        acceptButton.setGravity(Gravity.CENTER);
        acceptButton.setBackground(bg(Color.parseColor("#FFCD00"), adapter.realSize(16f)));
        // 接受按钮参数初始化
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, adapter.realSize(96f));
        btnLp.topMargin = adapter.realSize(44f);
        card.addView(acceptButton, btnLp);

        // ---- 「接受」按钮点击：dismiss 弹窗 + 回调 onConfirm（fire-and-forget）----
        acceptButton.setOnClickListener(v -> {
            // Dismissing before the callback means a listener that checks isShowing or dismisses
            // again finds the dialog already closed.
            dismiss();
            if (onConfirmListener != null) {
                onConfirmListener.onConfirm();
            }
        });

        // 将卡片居中加入根布局
        RelativeLayout.LayoutParams cardLp = new RelativeLayout.LayoutParams(
                adapter.realSize(680f), // 卡片宽
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The card is centered in the full-screen root; its width is fixed at 680 design units and
        // its height follows the content.
        cardLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(card, cardLp);

        return root;
    }

    // ==================== 工具方法 ====================

    /** 快速构建纯色圆角背景 Drawable */
    private static GradientDrawable bg(int color, int radius) {
        // The card and the button both use this helper; the int pixel radius is widened to a float
        // for setCornerRadius.
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }
}
