/*
 * Shows saved accounts on a white card over a dimmed overlay, with a login button and a link for
 * using another account. build stores the callback and a copy of the list, picks the selection,
 * and calls render. render throws away and recreates every child view from three fields: accounts,
 * selected and dropdownOpen. Toggling the dropdown and choosing an account change those fields and
 * call render again. Deleting opens a confirm dialog, and only confirm passes the account to the
 * host. Events go through OuAccount.fireEvent with the account's channel.
 */
package com.calteren.jm.accountou.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calteren.jm.accountou.OuAccount;
import com.calteren.jm.accountou.OuEvents;
import com.calteren.jm.accountou.R;
import com.calteren.jm.accountou.model.Account;
import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.view.ViewBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OU 历史账号页：选中账号（下拉切换）、登录、删除、使用其他账号。
 */
public class OuHistoryView extends ViewBase<OuHistoryView> {

    /**
     * Same string as OuLoginView.GROUP_ID, so both pages share one group.
     */
    public static final String GROUP_ID = "ou_login_view";

    /**
     * The view only reports choices through these methods; on delete it leaves its own accounts
     * list unchanged.
     */
    public interface Callback {
        void onLoginAccount(Account account);

        void onDeleteAccount(Account account);

        void onAddNewAccount();

        void onClose();
    }

    /**
     * Every view on the page, including the delete dialog, is added here, and each render clears
     * it.
     */
    private final RelativeLayout contentLayout;
    /**
     * A copy of the list last given to build, in the order given.
     */
    private final List<Account> accounts = new ArrayList<>();
    private Callback callback;
    /**
     * After build this is one of the entries in accounts, or null only when accounts is empty.
     */
    private Account selected;
    /**
     * build and choosing an account both reset this to false, so the list starts closed.
     */
    private boolean dropdownOpen = false;
    private LinearLayout card;

    public OuHistoryView(Activity activity, String viewId) {
        super(activity);
        setGroupAndViewId(GROUP_ID, viewId);
        // Semi-transparent black behind the card.
        setBackgroundColor(Color.parseColor("#80000000"));
        contentLayout = createView(800, 600);
    }

    /**
     * Shows the list (newest first, as given). Called again after a delete; the selection stays on
     * the same account when it is still listed, else moves to the first one.
     */
    public void build(List<Account> list, Callback cb) {
        this.callback = cb;
        accounts.clear();
        if (list != null) accounts.addAll(list);
        // Matching is by accountId, so the selection survives a list of fresh Account objects. If
        // several entries share the id, the last one wins, and entries with a null accountId never
        // match. Example: selected id "a2" and new list [a1, a2] keeps a2; after a2 is deleted the
        // selection falls to a1; an empty list leaves null.
        Account keep = null;
        for (Account a : accounts) {
            if (selected != null && a.accountId != null && a.accountId.equals(selected.accountId)) keep = a;
        }
        selected = keep != null ? keep : accounts.isEmpty() ? null : accounts.get(0);
        dropdownOpen = false;
        render();
    }

    private void render() {
        // Clearing here also removes any open delete dialog, because it lives in contentLayout
        // too.
        contentLayout.removeAllViews();
        Context ctx = getContext();
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(OuLoginView.bg(Color.WHITE, realSize(24)));
        card.setPadding(realSize(40), realSize(10), realSize(40), realSize(30));
        // The card is a fixed design width of 700 passed through realSize, centred in the overlay.
        RelativeLayout.LayoutParams cardLp = new RelativeLayout.LayoutParams(realSize(700), ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentLayout.addView(card, cardLp);

        RelativeLayout header = new RelativeLayout(ctx);
        card.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, realSize(80)));
        TextView title = new TextView(ctx);
        title.setText(OuLoginView.textOrFallback("login_history", "Choose an account"));
        title.setTextColor(Color.parseColor("#111827"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(34));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        header.addView(title, titleLp);
        ImageView close = new ImageView(ctx);
        close.setImageResource(R.drawable.calteren_close);
        close.setContentDescription(OuLoginView.textOrFallback("close", "Close"));
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(realSize(60), realSize(60));
        closeLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        closeLp.addRule(RelativeLayout.CENTER_VERTICAL);
        header.addView(close, closeLp);
        close.setOnClickListener(v -> {
            if (callback != null) callback.onClose();
        });

        // With an empty list there is no selected row, and the login button below does nothing.
        if (selected != null) {
            // The selected row opens or closes the list of all saved accounts.
            LinearLayout row = accountRow(ctx, selected, dropdownOpen ? R.drawable.close_history : R.drawable.open_history);
            row.setOnClickListener(v -> {
                dropdownOpen = !dropdownOpen;
                render();
            });
            card.addView(row, rowLp(100, 20));
        }
        if (dropdownOpen) {
            // The open list shows every account, including the one already selected.
            for (Account account : accounts) {
                // calteren_close is reused here as the delete mark at the end of each row.
                LinearLayout row = accountRow(ctx, account, R.drawable.calteren_close);
                row.setOnClickListener(v -> {
                    selected = account;
                    dropdownOpen = false;
                    render();
                });
                // This relies on accountRow adding the trailing icon as its last child. Because
                // the icon has its own click listener, a tap on it opens the delete dialog and
                // does not select the row.
                View delete = row.getChildAt(row.getChildCount() - 1);
                delete.setContentDescription("delete " + displayName(account));
                delete.setOnClickListener(v -> confirmDelete(account));
                card.addView(row, rowLp(90, 8));
            }
        }

        Button login = new Button(ctx);
        login.setText(JMLang.getString("login"));
        login.setAllCaps(false);
        login.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(34));
        login.setBackgroundResource(R.drawable.btn_login);
        card.addView(login, rowLp(100, 26));
        login.setOnClickListener(v -> {
            if (selected == null) return;
            // The event fires before the host is called, so it is logged even if the callback is
            // null.
            OuAccount.fireEvent(OuEvents.LOGIN_HISTORY_LOGIN_CLICK, accountParams(selected));
            if (callback != null) callback.onLoginAccount(selected);
        });

        TextView other = new TextView(ctx);
        other.setText(OuLoginView.textOrFallback("use_other_account", "Use another account"));
        other.setTextColor(Color.parseColor("#2563EB"));
        other.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(28));
        other.setGravity(Gravity.CENTER);
        card.addView(other, rowLp(60, 20));
        other.setOnClickListener(v -> {
            OuAccount.fireEvent(OuEvents.LOGIN_HISTORY_NEWLOGIN, null);
            if (callback != null) callback.onAddNewAccount();
        });
    }

    /** Asks before an account is removed from the list; only confirm reaches the callback. */
    private void confirmDelete(Account account) {
        // REMOVE_CLICK fires when the dialog opens; REMOVE fires only on confirm.
        OuAccount.fireEvent(OuEvents.LOGIN_HISTORY_REMOVE_CLICK, accountParams(account));
        Context ctx = getContext();
        LinearLayout dialog = new LinearLayout(ctx);
        dialog.setOrientation(LinearLayout.VERTICAL);
        dialog.setBackground(OuLoginView.bg(Color.WHITE, realSize(24)));
        dialog.setPadding(realSize(40), realSize(40), realSize(40), realSize(30));
        TextView message = new TextView(ctx);
        message.setText(OuLoginView.textOrFallback("delete_account_confirm", "Remove this account from the list?")
                + "\n" + displayName(account));
        message.setTextColor(Color.parseColor("#111827"));
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(28));
        dialog.addView(message);
        LinearLayout buttons = new LinearLayout(ctx);
        dialog.addView(buttons, rowLp(90, 30));
        // The dialog is stacked over the card in contentLayout, centred, at a narrower width of
        // 600.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(realSize(600), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentLayout.addView(dialog, lp);
        // Cancel is added first, so it sits on the left and confirm on the right.
        for (boolean confirm : new boolean[]{false, true}) {
            Button button = new Button(ctx);
            button.setAllCaps(false);
            button.setText(JMLang.getString(confirm ? "confirm" : "cancel"));
            button.setBackgroundResource(confirm ? R.drawable.btn_enable : R.drawable.btn_disable);
            buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            button.setOnClickListener(v -> {
                // Both buttons remove the dialog before anything else; cancel then stops.
                contentLayout.removeView(dialog);
                if (!confirm) return;
                OuAccount.fireEvent(OuEvents.LOGIN_HISTORY_REMOVE, accountParams(account));
                if (callback != null) callback.onDeleteAccount(account);
            });
        }
    }

    /** Channel icon, name, and a trailing icon (the dropdown arrow or the delete mark). */
    private LinearLayout accountRow(Context ctx, Account account, int trailingRes) {
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(OuLoginView.bg(Color.parseColor("#F6F7FB"), realSize(16)));
        row.setPadding(realSize(24), 0, realSize(24), 0);
        ImageView icon = new ImageView(ctx);
        icon.setImageResource(channelIcon(account.channel));
        row.addView(icon, new LinearLayout.LayoutParams(realSize(52), realSize(52)));
        TextView name = new TextView(ctx);
        name.setText(displayName(account));
        name.setTextColor(Color.parseColor("#111827"));
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // With zero width and weight 1, the name takes whatever space the two icons leave, and
        // long names end with an ellipsis.
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nameLp.leftMargin = realSize(24);
        row.addView(name, nameLp);
        ImageView trailing = new ImageView(ctx);
        trailing.setImageResource(trailingRes);
        // This must stay the last child added, because render finds the delete target with
        // getChildAt(getChildCount() - 1).
        row.addView(trailing, new LinearLayout.LayoutParams(realSize(44), realSize(44)));
        return row;
    }

    /** Channels: 5 email, 11 phone, 2 google, 6/12 apple, 13 wechat, 14 qq; others show as guest. */
    private static int channelIcon(int channel) {
        // Example: channel 12 gives the apple icon; channel 3 is not listed and gets the guest
        // icon.
        switch (channel) {
            case 5: return R.drawable.email;
            case 11: return R.drawable.phone;
            case 2: return R.drawable.google;
            case 6: case 12: return R.drawable.apple;
            case 13: return R.drawable.wechat;
            case 14: return R.drawable.qq;
            default: return R.drawable.guest;
        }
    }

    /** An account without a name shows its account id. */
    private static String displayName(Account account) {
        return TextUtils.isEmpty(account.name) ? String.valueOf(account.accountId) : account.name;
    }

    /**
     * Only the channel goes into event parameters; the account id and name are not sent.
     */
    private static Map<String, Object> accountParams(Account account) {
        Map<String, Object> params = new HashMap<>();
        params.put("channel", account.channel);
        return params;
    }

    /**
     * The height is always scaled through realSize, so callers here pass positive design sizes
     * only.
     */
    private LinearLayout.LayoutParams rowLp(int height, int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, realSize(height));
        lp.topMargin = realSize(topMargin);
        return lp;
    }
}
