/*
 * Builds a user-center dialog page: a white rounded card holding a title bar with a close icon, a
 * scrollable list of sign-in method rows, and an account-deletion footer. A caller passes
 * MethodItem rows and a Callback to build(), which rebuilds the whole card top to bottom.
 * refresh() later swaps only the rows inside listContainer. Rows that are not logged in, the close
 * icon and the delete button report clicks through the Callback stored by the latest build(). All
 * sizes go through realSize and all visible text is looked up by key through JMLang.getString.
 */
package com.calteren.jm.calteren.account.global.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.view.ViewBase;
import com.calteren.jm.calteren.account.global.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * CalterenUserCenterView
 * <p/>
 * 用户中心 view：登录方式列表（已绑→已登录态 / 未绑→点击触发授权）+ 注销账号入口。
 */
public class CalterenUserCenterView extends ViewBase<CalterenUserCenterView> {

    /**
     * Passed with PAGE_ID to setGroupAndViewId in the constructor; it is public so other code can
     * refer to the same group.
     */
    public static final String GROUP_ID = "hlsdk_view";
    private static final String PAGE_ID = "calterenUserCenter";

    /**
     * Receives the user's actions from this view. onBindMethod fires only from rows whose item is
     * not logged in, onLogoff from the delete button, and onClose from the header icon.
     */
    public interface Callback {
        void onBindMethod(int channel, String channelName);

        void onLogoff();

        void onClose();
    }

    /**
     * One row in the method list; its fields are final, so a changed login state needs a new item
     * and a build() or refresh() call.
     */
    public static class MethodItem {
        public final int channel;
        public final String channelName;
        public final String displayName;
        public final boolean loggedIn;

        public MethodItem(int channel, String channelName, String displayName, boolean loggedIn) {
            this.channel = channel;
            this.channelName = channelName;
            this.displayName = displayName;
            this.loggedIn = loggedIn;
        }
    }

    /**
     * The view's own copy of the caller's rows; build() and refresh() clear it and refill it, so
     * later changes to the caller's list do not reach it.
     */
    private final List<MethodItem> items = new ArrayList<>();
    private Callback callback;
    private LinearLayout card;
    private LinearLayout listContainer;
    /**
     * Read by buildList() and refresh(); when true, a hint line is placed above the method rows.
     */
    private boolean mIsGuest = false;
    private RelativeLayout contentLayout;

    /**
     * Only creates the empty content container; nothing is drawn until build() is called.
     */
    public CalterenUserCenterView(Activity activity) {
        super(activity);
        setGroupAndViewId(GROUP_ID, PAGE_ID);
        contentLayout = createView(760, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Stores the callback, guest flag and rows first, because buildList() reads those fields while
     * creating rows. A null list leaves no rows, so a guest with null items sees only the hint
     * line.
     */
    public void build(List<MethodItem> items, boolean isGuest, Callback cb) {
        this.callback = cb;
        this.mIsGuest = isGuest;
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        // Clearing first lets build() be called again without stacking a second card under the old
        // one.
        contentLayout.removeAllViews();
        Context ctx = getContext();
        // The layout params are replaced on each build with full width and content height.
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout root = new RelativeLayout(ctx);
        contentLayout.addView(root, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClipChildren(false);
        card.setClipToPadding(false);
        // The card has rounded corners of radius realSize(24), drawn by the bg() helper.
        card.setBackground(bg(Color.WHITE, realSize(24)));
        card.setPadding(realSize(48), realSize(36), realSize(48), realSize(36));
        RelativeLayout.LayoutParams cardLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(card, cardLp);

        // The card is a vertical LinearLayout, so this call order sets the on-screen order:
        // header, then list, then footer. buildList() and buildLogoffButton() also need card to be
        // set already.
        buildHeader(ctx);
        buildList(ctx);
        buildLogoffButton(ctx);
    }

    /**
     * 动态更新登录方式列表。
     */
    public void refresh(List<MethodItem> items, boolean isGuest) {
        // The new rows are saved even when the list has not been built; a later build() call
        // replaces them with its own arguments.
        this.mIsGuest = isGuest;
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        // listContainer exists only after build(), so a refresh() before build() draws nothing.
        if (listContainer == null) {
            return;
        }
        listContainer.removeAllViews();
        Context ctx = getContext();
        // If no context is available, the old rows have already been removed, so the list stays
        // empty.
        if (ctx == null) {
            return;
        }
        // Same row order as buildList(): the guest hint first, then one row per item.
        if (mIsGuest) {
            listContainer.addView(buildBindTipRow(ctx));
        }
        for (MethodItem item : this.items) {
            listContainer.addView(buildMethodRow(ctx, item));
        }
    }

    // ---------- header ----------

    private void buildHeader(Context ctx) {
        // The header is a fixed realSize(60) tall, the same as the close icon, so both sit on one
        // line with the title centred.
        RelativeLayout header = new RelativeLayout(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, realSize(60));
        card.addView(header, lp);

        TextView title = new TextView(ctx);
        title.setText(JMLang.getString("user_center"));
        title.setTextColor(Color.parseColor("#111827"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(34));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleLp.addRule(RelativeLayout.CENTER_VERTICAL);
        header.addView(title, titleLp);

        ImageView close = new ImageView(ctx);
        close.setScaleType(ImageView.ScaleType.FIT_XY);
        close.setImageResource(R.drawable.calteren_close);
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(realSize(60), realSize(60));
        closeLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        closeLp.addRule(RelativeLayout.CENTER_VERTICAL);
        header.addView(close, closeLp);
        // Reads this.callback when the click happens, so a later build() with a new Callback takes
        // effect for this icon too.
        close.setOnClickListener(v -> {
            Callback cb = this.callback;
            if (cb != null) {
                cb.onClose();
            }
        });

        // A thin line realSize(2) high, realSize(8) below the header, separating it from the list.
        View divider = new View(ctx);
        divider.setBackgroundColor(Color.parseColor("#EEF0F3"));
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, realSize(2));
        dLp.topMargin = realSize(8);
        card.addView(divider, dLp);
    }

    // ---------- method list ----------

    private void buildList(Context ctx) {
        // The ScrollView lets a long list of rows scroll inside the card.
        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sLp.topMargin = realSize(16);
        card.addView(scroll, sLp);

        // Kept as a field so refresh() can replace its children without rebuilding the card.
        listContainer = new LinearLayout(ctx);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(listContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (mIsGuest) {
            listContainer.addView(buildBindTipRow(ctx));
        }
        for (MethodItem item : items) {
            listContainer.addView(buildMethodRow(ctx, item));
        }
    }

    /**
     * Returns a new hint TextView on each call, because one view cannot be added to a parent
     * twice.
     */
    private View buildBindTipRow(Context ctx) {
        TextView tip = new TextView(ctx);
        tip.setText(JMLang.getString("link_notice"));
        tip.setTextColor(Color.parseColor("#9CA3AF"));
        tip.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(24));
        tip.setLineSpacing(realSize(4), 1.0f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = realSize(8);
        tip.setLayoutParams(lp);
        return tip;
    }

    /**
     * Lays out one row realSize(120) tall: an optional icon at the start, the display name beside
     * it, and a status pill at the end.
     */
    private View buildMethodRow(Context ctx, MethodItem item) {
        RelativeLayout row = new RelativeLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, realSize(120));
        rowLp.topMargin = realSize(20);
        row.setLayoutParams(rowLp);
        // Logged-in rows get a tinted fill; others stay white. Both have the same grey border.
        row.setBackground(methodRowBackground(item.loggedIn));
        row.setPadding(realSize(24), 0, realSize(24), 0);

        // A result of 0 means socialIconOf knows no icon for this channel, and the row then has no
        // icon view.
        int iconRes = socialIconOf(item.channel);
        int iconId = View.generateViewId();
        if (iconRes != 0) {
            ImageView icon = new ImageView(ctx);
            icon.setId(iconId);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImageResource(iconRes);
            RelativeLayout.LayoutParams icoLp = new RelativeLayout.LayoutParams(realSize(64), realSize(64));
            icoLp.addRule(RelativeLayout.ALIGN_PARENT_START);
            icoLp.addRule(RelativeLayout.CENTER_VERTICAL);
            row.addView(icon, icoLp);
        }

        TextView name = new TextView(ctx);
        name.setText(item.displayName);
        name.setTextColor(Color.parseColor("#111827"));
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        name.setTypeface(Typeface.DEFAULT_BOLD);
        RelativeLayout.LayoutParams nameLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.addRule(RelativeLayout.CENTER_VERTICAL);
        // With an icon, the name is placed to the right of it using the generated id; without one,
        // the name takes the row's start edge.
        if (iconRes != 0) {
            nameLp.addRule(RelativeLayout.RIGHT_OF, iconId);
            nameLp.leftMargin = realSize(20);
        } else {
            nameLp.addRule(RelativeLayout.ALIGN_PARENT_START);
        }
        row.addView(name, nameLp);

        TextView status = new TextView(ctx);
        // The status text key and, below, the pill and text colours are all chosen by loggedIn.
        status.setText(JMLang.getString(item.loggedIn ? "link_logged_in" : "link_unlink"));
        status.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(26));
        status.setTypeface(Typeface.DEFAULT_BOLD);
        status.setGravity(Gravity.CENTER);
        status.setPadding(realSize(24), 0, realSize(24), 0);
        // The pill is realSize(56) tall. statusBackground uses a corner radius of realSize(28),
        // half of that, so both ends are fully round.
        RelativeLayout.LayoutParams stLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, realSize(56));
        stLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        stLp.addRule(RelativeLayout.CENTER_VERTICAL);
        status.setBackground(statusBackground(item.loggedIn));
        status.setTextColor(Color.parseColor(item.loggedIn ? "#16A34A" : "#8B4513"));
        row.addView(status, stLp);

        // Only unbound rows are clickable. A logged-in row has no listener and never calls
        // onBindMethod.
        if (!item.loggedIn) {
            row.setOnClickListener(v -> {
                if (callback != null) {
                    callback.onBindMethod(item.channel, item.channelName);
                }
            });
        }
        return row;
    }

    /**
     * Builds the footer: a title and a notice stacked on the left, and a fixed-size delete button
     * on the right.
     */
    private void buildLogoffButton(Context ctx) {
        RelativeLayout footer = new RelativeLayout(ctx);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams fLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fLp.topMargin = realSize(32);
        card.addView(footer, fLp);

        // The id is made before the text block, because the text block's LEFT_OF rule refers to
        // the button's id before the button is added.
        int btnId = View.generateViewId();

        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams tLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tLp.addRule(RelativeLayout.ALIGN_PARENT_START);
        tLp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Keeps the text block left of the button, so long notice text wraps instead of running
        // under it.
        tLp.addRule(RelativeLayout.LEFT_OF, btnId);
        footer.addView(texts, tLp);

        TextView logoffTitle = new TextView(ctx);
        logoffTitle.setText(JMLang.getString("destroy_account"));
        logoffTitle.setTextColor(Color.parseColor("#111827"));
        logoffTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        logoffTitle.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(logoffTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView logoffNotice = new TextView(ctx);
        logoffNotice.setText(JMLang.getString("destroy_account_notice"));
        logoffNotice.setTextColor(Color.parseColor("#9CA3AF"));
        logoffNotice.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(22));
        LinearLayout.LayoutParams logoffNoticeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoffNoticeLp.topMargin = realSize(6);
        texts.addView(logoffNotice, logoffNoticeLp);

        Button logoff = new Button(ctx);
        logoff.setId(btnId);
        logoff.setText(JMLang.getString("destroy_account"));
        logoff.setAllCaps(false);
        logoff.setTextColor(Color.parseColor("#EF4444"));
        // Zero padding and both minimum widths set to 0 let the text fit the fixed realSize(160)
        // by realSize(64) box, without the Button's default minimum size or padding.
        logoff.setPadding(0, 0, 0, 0);
        logoff.setMinWidth(0);
        logoff.setMinimumWidth(0);
        logoff.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(26));
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.WHITE);
        btnBg.setCornerRadius(realSize(12));
        btnBg.setStroke(realSize(2), Color.parseColor("#EF4444"));
        logoff.setBackground(btnBg);
        RelativeLayout.LayoutParams bLp = new RelativeLayout.LayoutParams(realSize(160), realSize(64));
        bLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        bLp.addRule(RelativeLayout.CENTER_VERTICAL);
        footer.addView(logoff, bLp);
        // Like the other handlers, this reads callback at click time and does nothing while it is
        // null.
        logoff.setOnClickListener(v -> {
            if (callback != null) {
                callback.onLogoff();
            }
        });
    }

    // ---------- drawable helpers ----------

    private GradientDrawable methodRowBackground(boolean logged) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(logged ? Color.parseColor("#F6F7FB") : Color.WHITE);
        bg.setCornerRadius(realSize(16));
        bg.setStroke(realSize(2), Color.parseColor("#E5E7EB"));
        return bg;
    }

    /**
     * Gives the status pill a fill colour chosen by the login state. Its corner radius pairs with
     * the pill height set in buildMethodRow.
     */
    private Drawable statusBackground(boolean logged) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(logged ? "#E7F7EE" : "#FFF3C4"));
        bg.setCornerRadius(realSize(28));
        return bg;
    }

    /**
     * Maps a channel number to its drawable: 11 phone, 6 apple, 14 qq, 13 wechat, 2 google, 5
     * email, 3 guest.
     */
    public static int socialIconOf(int channel) {
        switch (channel) {
            case 11:
                return R.drawable.phone;
            case 6:
                return R.drawable.apple;
            case 14:
                return R.drawable.qq;
            case 13:
                return R.drawable.wechat;
            case 2:
                return R.drawable.google;
            case 5:
                return R.drawable.email;
            case 3:
                return R.drawable.guest;
            // Any other channel gets 0. Callers treat 0 as no icon and must not pass it to
            // setImageResource.
            default:
                return 0;
        }
    }

    /**
     * A solid rounded rectangle with the given colour and corner radius in pixels; it is public
     * static, so the radius is not passed through realSize here.
     */
    public static Drawable bg(int color, int radius) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(radius);
        return bg;
    }
}
