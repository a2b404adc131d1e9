/*
 * Builds a centered panel of bind-method buttons on a dimmed full-screen backdrop. The constructor
 * registers the page ids with ViewBase and creates contentLayout; build then stores the method
 * strings and callback, clears contentLayout, and assembles a full-size root, a panel with a
 * stretched background, a header with title and close icon, and one white row per recognized
 * method. The method strings are comma-separated names mapped to LoginChannel codes; each row
 * click reports the code and the normalized name through Callback.onBindMethod, and the close icon
 * reports onClose. All sizes are design values passed through realSize.
 */
package com.calteren.jm.calteren.account.global.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.view.ViewBase;
import com.calteren.jm.calteren.account.global.enu.LoginChannel;
import com.calteren.jm.calteren.account.global.ui.R;

public class CalterenBindEntryView extends ViewBase<CalterenBindEntryView> {

    public static final String GROUP_ID = "hlsdk_view";
    private static final String PAGE_ID = "calterenBindEntry";

    private String loginMethods;
    private String thirdLoginMethods;
    /**
     * May be null: every click listener checks it at click time before calling it.
     */
    private Callback callback;
    /**
     * 外层承载容器，本视图的所有内容（panel / header / 列表）都挂在 contentLayout 下。
     */
    private RelativeLayout contentLayout;

    public CalterenBindEntryView(Activity activity) {
        super(activity);
        setGroupAndViewId(GROUP_ID, PAGE_ID);
        // ARGB color with alpha 0x80, a half-transparent black backdrop behind the panel.
        setBackgroundColor(Color.parseColor("#80000000"));
        // Starts 800 wide and wrapping its content; build later replaces these params with
        // full-size ones.
        contentLayout = createView(800, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Nothing is shown until this is called. Calling it again discards the previous views and
     * rebuilds from the new arguments.
     */
    public void build(String loginMethods, String thirdLoginMethods, Callback callback) {
        this.loginMethods = loginMethods;
        this.thirdLoginMethods = thirdLoginMethods;
        this.callback = callback;

        // Clearing first makes a repeated build replace the panel rather than add a second one.
        contentLayout.removeAllViews();
        Context context = getContext();

        // 清空父级背景，只保留 panel 自身的背景图
        ((ViewGroup) contentLayout.getParent()).setBackground(null);

        // Full size here lets root center the panel over the whole area instead of the 800-wide
        // box set in the constructor.
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // root 占满 contentLayout，panel 用 CENTER_IN_PARENT 居中
        RelativeLayout root = new RelativeLayout(context);
        contentLayout.addView(root, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout panel = createPanel(context);
        // Width is fixed at realSize(800) while height follows the body, so more method rows make
        // the panel taller and its stretched background grows with it.
        RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(realSize(800),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        panelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(panel, panelParams);

        LinearLayout panelBody = createPanelBody(context);
        panel.addView(panelBody, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The title comes from the JMLang key choice_login_methods, with English text when that
        // key gives null or empty.
        buildHeader(context, panelBody, textOrFallback("choice_login_methods", "Select login method"));

        LinearLayout buttonList = new LinearLayout(context);
        buttonList.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listParams.topMargin = realSize(50);
        panelBody.addView(buttonList, listParams);

        // Runs after the header has been added, so the rows appear below it inside panelBody.
        buildBindButtons(context, buttonList);
    }

    // ============================================================
    // Panel / Header / Button
    // ============================================================

    private FrameLayout createPanel(Context context) {
        FrameLayout panel = new StretchImagePanel(context);
        // Clipping is off so children are not cut at the panel bounds or at its padding edge.
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        return panel;
    }

    private LinearLayout createPanelBody(Context context) {
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        // Padding in design units: 64 on the left and right, 42 on top, 100 at the bottom, keeping
        // the content inside the background art.
        body.setPadding(realSize(64), realSize(42), realSize(64), realSize(100));
        return body;
    }

    /**
     * 绘制阶段把背景图拉伸到面板的实际 width/height，
     * 在 super.onDraw 之前绘制以保证背景位于子 View 之下。
     */
    private static final class StretchImagePanel extends FrameLayout {
        private final Drawable backgroundImage;

        StretchImagePanel(Context context) {
            super(context);
            backgroundImage = context.getDrawable(R.drawable.login_bg);
            // A FrameLayout skips onDraw by default; without this call the background image would
            // never be painted.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // If login_bg cannot be loaded, the panel simply draws no background.
            if (backgroundImage != null) {
                // Bounds are reset on every draw so the image tracks the current size; an 800x600
                // panel gets the image stretched to exactly 800x600.
                backgroundImage.setBounds(0, 0, getWidth(), getHeight());
                backgroundImage.draw(canvas);
            }
            super.onDraw(canvas);
        }
    }

    private void buildHeader(Context context, LinearLayout body, String title) {
        RelativeLayout headerLayout = new RelativeLayout(context);
        // The header row is a fixed realSize(64) tall; the title and close icon are centered
        // vertically within it.
        body.addView(headerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, realSize(64)));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(34));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // The cap keeps a long title from running under the close icon; extra text is cut with an
        // ellipsis at the end.
        titleView.setMaxWidth(realSize(560));
        titleView.setIncludeFontPadding(false);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        headerLayout.addView(titleView, titleParams);

        ImageView closeView = new ImageView(context);
        closeView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeView.setImageResource(R.drawable.login_kof_close);
        closeView.setContentDescription(textOrFallback("close", "Close"));
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(realSize(42), realSize(42));
        // The close icon sits at the end edge, so it lands on the right in left-to-right layouts
        // and on the left in right-to-left ones.
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        headerLayout.addView(closeView, closeParams);

        // callback is read when the click happens; with a null callback the click does nothing.
        closeView.setOnClickListener(v -> {
            if (callback != null) {
                callback.onClose();
            }
        });
    }

    private void buildBindButtons(Context context, LinearLayout layout) {
        // loginMethods rows come first, then thirdLoginMethods rows, each in its string's order,
        // all in one list so row spacing continues across both.
        addBindMethod(context, layout, loginMethods);
        addBindMethod(context, layout, thirdLoginMethods);
    }

    private void addBindMethod(Context context, LinearLayout layout, String methodList) {
        // A null or empty string adds no rows.
        if (TextUtils.isEmpty(methodList)) return;
        String[] methods = methodList.split(",");
        for (String raw : methods) {
            // Entries are trimmed and lowercased, so " Google" matches case "google".
            String method = raw.trim().toLowerCase();
            // Empty entries, as in "google,,apple", are skipped, and so is guest, which never gets
            // a row here.
            if (method.isEmpty() || "guest".equals(method)) continue;
            int iconRes;
            String label;
            int channel;
            // Only the seven names below produce rows; any other name reaches default and is
            // skipped. Duplicates are not filtered, so google in both strings gives two Google
            // rows.
            switch (method) {
                case "google":
                    iconRes = R.drawable.google;
                    label = textOrFallback("google_login", "Sign in with Google");
                    channel = LoginChannel.GOOGLE;
                    break;
                case "apple":
                    iconRes = R.drawable.apple;
                    label = textOrFallback("apple_login", "Sign in with Apple");
                    channel = LoginChannel.FIREBASE_APPLE;
                    break;
                case "line":
                    iconRes = R.drawable.line;
                    label = textOrFallback("line_login", "Sign in with LINE");
                    channel = LoginChannel.LINE;
                    break;
                case "wechat":
                    iconRes = R.drawable.wechat;
                    label = textOrFallback("wechat_login", "Sign in with WeChat");
                    channel = LoginChannel.WECHAT;
                    break;
                case "qq":
                    iconRes = R.drawable.qq;
                    label = textOrFallback("qq_login", "Sign in with QQ");
                    channel = LoginChannel.QQ;
                    break;
                case "email":
                    iconRes = R.drawable.email;
                    label = textOrFallback("email_login", "Email");
                    channel = LoginChannel.EMAIL;
                    break;
                case "phone":
                    iconRes = R.drawable.phone;
                    label = textOrFallback("phone_login", "Phone");
                    channel = LoginChannel.PHONE_NUMBER;
                    break;
                default:
                    continue;
            }
            buildBindButton(context, layout, iconRes, label, v -> {
                if (callback != null) {
                    callback.onBindMethod(channel, method);
                }
            });
        }
    }

    /**
     * 绑定方式按钮：白色圆角背景、左侧 icon、右侧文案，整行点击。
     * 非首个按钮顶部留出间隔。
     */
    private void buildBindButton(Context context, LinearLayout layout,
                                 int iconRes, String label, View.OnClickListener onClick) {
        RelativeLayout row = new RelativeLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(entryButtonBackground());
        row.setPadding(realSize(34), 0, realSize(28), 0);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, realSize(128));
        // Only rows after the first get a realSize(38) top gap, so the first row sits directly at
        // the list's 50-unit top margin.
        if (layout.getChildCount() > 0) {
            rowParams.topMargin = realSize(38);
        }
        layout.addView(row, rowParams);

        // A generated id lets the label be placed END_OF the icon inside the RelativeLayout.
        int iconId = View.generateViewId();
        ImageView icon = new ImageView(context);
        icon.setId(iconId);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageResource(iconRes);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(realSize(62), realSize(62));
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        row.addView(icon, iconParams);

        TextView text = new TextView(context);
        text.setText(label);
        text.setTextColor(Color.parseColor("#999999"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setIncludeFontPadding(false);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The label fills the space from 42 units after the icon to the row end; long labels are
        // cut with an ellipsis.
        textParams.addRule(RelativeLayout.END_OF, iconId);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        textParams.leftMargin = realSize(42);
        row.addView(text, textParams);

        // The listener is on the whole row, so a tap on the icon, the text or the padding all
        // count.
        row.setOnClickListener(onClick);
    }

    /**
     * A new drawable is made for each row: white fill with corner radius realSize(6).
     */
    private GradientDrawable entryButtonBackground() {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        gd.setCornerRadius(realSize(6));
        return gd;
    }

    /**
     * Returns JMLang.getString(key) unless it is null or empty; in that case it returns the
     * English fallback.
     */
    private static String textOrFallback(String key, String fallback) {
        String value = JMLang.getString(key);
        return !TextUtils.isEmpty(value) ? value : fallback;
    }

    /**
     * The host implements this; onBindMethod receives a LoginChannel code and the lowercased name,
     * for example LoginChannel.LINE with "line".
     */
    public interface Callback {
        void onCalterenBind();
        void onBindMethod(int channel, String methodStr);
        void onClose();
    }
}
