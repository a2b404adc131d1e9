/*
 * Builds the login card on a dimmed overlay: title and close, an optional phone/email tab strip,
 * an account field, a code row with a get-code button, a login button, an agreement checkbox with
 * two links, and third-party and guest buttons. build recreates all of it from config and
 * OuAccount settings, then picks a mode, so setConfig must come before build to take effect. User
 * actions go out through Callback and are logged through OuAccount.fireEvent; the view never sends
 * codes or logs in itself. The get-code button is driven by isCounting, expired and leftSec. A tap
 * locks it, and the host then calls startCodeCountDown or cancelCodeTimer to release it.
 */
package com.calteren.jm.accountou.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calteren.jm.accountou.OuAccount;
import com.calteren.jm.accountou.OuEvents;
import com.calteren.jm.accountou.R;
import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.view.ViewBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * OU 登录页：手机号 / 邮箱 + 验证码、协议勾选、第三方与游客登录。
 */
public class OuLoginView extends ViewBase<OuLoginView> {

    /**
     * Same string as OuHistoryView.GROUP_ID.
     */
    public static final String GROUP_ID = "ou_login_view";

    /**
     * The mode sets the account field's hint and input type and the media_type value sent with
     * events.
     */
    public enum Mode {
        EMAIL,  // 邮箱+验证码
        PHONE   // 手机号+验证码
    }

    /**
     * 登录页配置：顶部可切换的本地登录方式（"phone" / "email"）。
     */
    public static class Config {
        /**
         * Only "phone" and "email" have any effect; other entries are skipped, and a repeated
         * entry still gives one tab.
         */
        private List<String> headMethods = new ArrayList<>();

        public Config() {
        }

        public void setHeadMethods(List<String> headMethods) {
            this.headMethods = headMethods;
        }

        public List<String> getHeadMethods() {
            return headMethods;
        }
    }

    /**
     * Every call made by this view passes "" as the token argument.
     */
    public interface Callback {
        void onGetCode(Mode mode, String account, String token);

        void onLogin(Mode mode, String account, String code, String token, boolean agreed);

        void onClose();

        void onOpenPrivacy();

        void onOpenTerms();

        void onGuestLogin();

        /** socialType: 2 = google, 6 = apple, 13 = wechat, 14 = qq. */
        void onSocialLogin(int socialType, String socialTypeStr, boolean agreed);
    }

    private final RelativeLayout contentLayout;
    private Config config = new Config();
    private Callback callback;
    /**
     * null until the first build; later builds keep it when a tab for it still exists.
     */
    private Mode mode;

    private LinearLayout card;
    /**
     * Rebuilt on each build. build also uses it to decide whether the previous mode can be kept.
     */
    private final Map<Mode, TextView> tabs = new HashMap<>();
    private EditText etAccount;
    private EditText etCode;
    private TextView tvGetCode;
    private CheckBox cbAgree;
    /**
     * Non-null while the agreement dialog is on screen; it blocks a second copy.
     */
    private View confirmDialog;

    /**
     * Countdown state. isCounting is also true between a get-code tap and the host's reply, so the
     * button stays locked during that gap.
     */
    private CountDownTimer timer;
    private boolean isCounting = false;
    private boolean expired = false;
    private long leftSec = 0;
    /**
     * Counts get-code taps for the whole life of the view; build does not reset it.
     */
    private int sendCount = 0;

    public OuLoginView(Activity activity, String viewId) {
        super(activity);
        setGroupAndViewId(GROUP_ID, viewId);
        // 半透明黑色背景
        setBackgroundColor(Color.parseColor("#80000000"));
        contentLayout = createView(800, 600);
    }

    public void setConfig(Config config) {
        // A null config becomes an empty one, which gives no tabs and a phone start.
        this.config = config == null ? new Config() : config;
    }

    /**
     * Rebuilds the whole page. The first recognised head method chooses the starting mode; with
     * none it starts on phone.
     */
    public void build(Callback cb) {
        this.callback = cb;
        // A running code countdown is not cancelled here; updateGetCodeUI at the end of build
        // shows its state on the new button.
        contentLayout.removeAllViews();
        // The dialog's view was just removed with everything else, so the guard is cleared too.
        confirmDialog = null;
        tabs.clear();
        Context ctx = getContext();
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(bg(Color.WHITE, realSize(24)));
        card.setPadding(realSize(40), realSize(10), realSize(40), realSize(30));
        RelativeLayout.LayoutParams cardLp = new RelativeLayout.LayoutParams(realSize(700), ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentLayout.addView(card, cardLp);

        buildHeader(ctx);
        buildTabs(ctx);

        // The field is created bare; switchMode sets its hint and input type later in build.
        etAccount = buildEdit(ctx);
        card.addView(etAccount, rowLp(100, 20));
        etAccount.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) fire(OuEvents.LOGIN_MEDIA_INPUT, "media_type", mediaType());
        });

        buildCodeRow(ctx);

        Button btnLogin = new Button(ctx);
        btnLogin.setText(JMLang.getString("login"));
        btnLogin.setAllCaps(false);
        btnLogin.setTextColor(Color.parseColor("#111111"));
        btnLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(34));
        btnLogin.setBackgroundResource(R.drawable.btn_login);
        card.addView(btnLogin, rowLp(100, 26));
        btnLogin.setOnClickListener(v -> {
            if (callback != null) {
                // The agreed flag is passed as it stands, and the host decides what an unticked
                // box means. The account and code are trimmed.
                callback.onLogin(mode, text(etAccount), text(etCode), "", cbAgree.isChecked());
            }
        });

        buildAgreement(ctx);
        buildThirdMethods(ctx);

        // The first recognised entry sets the start mode. Example: ["qq", "email", "phone"] skips
        // qq and starts on EMAIL; an empty list starts on PHONE.
        Mode start = Mode.PHONE;
        for (String method : config.getHeadMethods()) {
            if ("phone".equals(method) || "email".equals(method)) {
                start = "email".equals(method) ? Mode.EMAIL : Mode.PHONE;
                break;
            }
        }
        // Example: after the user picks EMAIL, a rebuild with ["phone", "email"] keeps EMAIL, but
        // a rebuild with ["phone"] goes to PHONE. With no recognised methods, tabs is empty, so
        // every build uses start.
        switchMode(mode != null && tabs.containsKey(mode) ? mode : start);
        // switchMode does not touch the code button, so its label and enabled state are set here
        // for the new view.
        updateGetCodeUI();
    }

    private void buildHeader(Context ctx) {
        RelativeLayout header = new RelativeLayout(ctx);
        card.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, realSize(80)));

        ImageView ivTitle = new ImageView(ctx);
        ivTitle.setImageResource(R.drawable.ou_title);
        ivTitle.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(realSize(416), realSize(54));
        titleLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        header.addView(ivTitle, titleLp);

        ImageView ivClose = new ImageView(ctx);
        ivClose.setImageResource(R.drawable.calteren_close);
        ivClose.setContentDescription(textOrFallback("close", "Close"));
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(realSize(60), realSize(60));
        closeLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        closeLp.addRule(RelativeLayout.CENTER_VERTICAL);
        header.addView(ivClose, closeLp);
        // The timer is cancelled before the host is told, so no tick touches a closed view.
        ivClose.setOnClickListener(v -> {
            cancelCodeTimer();
            if (callback != null) callback.onClose();
        });
    }

    /** One tab per recognised head method, in list order; a single method gets no tab strip. */
    private void buildTabs(Context ctx) {
        // The strip is always built but is attached only when there are two tabs.
        LinearLayout strip = new LinearLayout(ctx);
        strip.setPadding(realSize(8), realSize(8), realSize(8), realSize(8));
        strip.setBackground(bg(Color.parseColor("#EEF2F6"), realSize(16)));
        for (String method : config.getHeadMethods()) {
            Mode m = "phone".equals(method) ? Mode.PHONE : "email".equals(method) ? Mode.EMAIL : null;
            // Unknown methods are skipped. A second "phone" or "email" is skipped too, which keeps
            // one tab per mode.
            if (m == null || tabs.containsKey(m)) continue;
            TextView tab = new TextView(ctx);
            tab.setText(JMLang.getString(m == Mode.PHONE ? "phone_login" : "email_login"));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            strip.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tab.setOnClickListener(v -> {
                switchMode(m);
                fire(OuEvents.LOGIN_METHOD_SELECT, "method", method);
            });
            tabs.put(m, tab);
        }
        // With a single method its tab still sits in the map but never reaches the screen;
        // switchMode's colouring of it has no visible effect.
        if (tabs.size() > 1) card.addView(strip, rowLp(72, 12));
    }

    private void buildCodeRow(Context ctx) {
        LinearLayout codeRow = new LinearLayout(ctx);
        codeRow.setGravity(Gravity.CENTER_VERTICAL);
        codeRow.setBackground(bg(Color.parseColor("#F6F7FB"), realSize(16)));
        codeRow.setPadding(realSize(24), 0, realSize(24), 0);
        card.addView(codeRow, rowLp(100, 16));

        etCode = new EditText(ctx);
        etCode.setHint(JMLang.getString("empty_captcha"));
        // The code field accepts digits only.
        etCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        etCode.setBackgroundColor(Color.TRANSPARENT);
        etCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        etCode.setPadding(0, 0, 0, 0);
        codeRow.addView(etCode, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        etCode.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) fire(OuEvents.LOGIN_MEDIA_CODE_INPUT, "media_type", mediaType());
        });

        tvGetCode = new TextView(ctx);
        tvGetCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        tvGetCode.setGravity(Gravity.CENTER);
        codeRow.addView(tvGetCode, new LinearLayout.LayoutParams(realSize(180), ViewGroup.LayoutParams.WRAP_CONTENT));
        // The tap disables the button until the host calls startCodeCountDown or cancelCodeTimer.
        tvGetCode.setOnClickListener(v -> {
            // Taps while a request or countdown is running are ignored, even though the button is
            // also disabled.
            if (isCounting) return;
            isCounting = true;
            tvGetCode.setEnabled(false);
            // The count rises before the callback null check, so a tap counts even when no
            // callback is set.
            sendCount++;
            if (callback != null) callback.onGetCode(mode, text(etAccount), "");
        });
    }

    private void buildAgreement(Context ctx) {
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(row, rowLp(ViewGroup.LayoutParams.WRAP_CONTENT, 16));

        String terms = textOrFallback("user_agreement_link", "Terms");
        String privacy = textOrFallback("privacy_policy_link", "Privacy Policy");
        String template = textOrFallback("agree_agreement_and_privacy", "By signing in, you agree to our {n} and {n}");
        // The first two "{n}" or "{}" placeholders are filled in order, terms then privacy.
        // quoteReplacement keeps a "$" or "\" in a translation literal. Example: the fallback
        // template becomes "By signing in, you agree to our Terms and Privacy Policy".
        String text = template.replaceFirst("\\{n\\}|\\{\\}", Matcher.quoteReplacement(terms))
                .replaceFirst("\\{n\\}|\\{\\}", Matcher.quoteReplacement(privacy));
        SpannableString spannable = new SpannableString(text);
        // Only the first occurrence of each label in the finished sentence becomes a link.
        link(spannable, text, terms, () -> {
            if (callback != null) callback.onOpenTerms();
        });
        link(spannable, text, privacy, () -> {
            if (callback != null) callback.onOpenPrivacy();
        });
        // The sentence is the checkbox's own label; its two links open the pages instead of ticking.
        cbAgree = new CheckBox(ctx);
        cbAgree.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(22));
        cbAgree.setTextColor(Color.parseColor("#6B7280"));
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        cbAgree.setMovementMethod(LinkMovementMethod.getInstance());
        cbAgree.setText(spannable);
        row.addView(cbAgree, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private void link(SpannableString spannable, String text, String keyword, Runnable action) {
        // An empty label, or one not found in the sentence, leaves the text without a link.
        int start = TextUtils.isEmpty(keyword) ? -1 : text.indexOf(keyword);
        if (start < 0) return;
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                action.run();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#2563EB"));
                ds.setUnderlineText(false);
            }
        }, start, start + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Third-party buttons from OuAccount.THIRD_LOGIN_METHODS in list order; guest only when
     * OuAccount.GUEST_ENABLED. Unknown entries add nothing.
     */
    private void buildThirdMethods(Context ctx) {
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER);
        // The setting is a comma-separated list, trimmed and lower-cased per entry. Example: "
        // Google,qq ,x" gives google and qq buttons, and x adds nothing. A null setting gives no
        // buttons at all.
        String raw = OuAccount.THIRD_LOGIN_METHODS;
        for (String entry : (raw == null ? "" : raw).split(",")) {
            String method = entry.trim().toLowerCase();
            switch (method) {
                case "google":
                    thirdButton(ctx, row, R.drawable.google, textOrFallback("link_google", "Google"), method, 2);
                    break;
                case "apple":
                    thirdButton(ctx, row, R.drawable.apple, textOrFallback("link_apple", "Apple"), method, 6);
                    break;
                case "wechat":
                    thirdButton(ctx, row, R.drawable.wechat, textOrFallback("wechat_login", "WeChat"), method, 13);
                    break;
                case "qq":
                    thirdButton(ctx, row, R.drawable.qq, textOrFallback("qq_login", "QQ"), method, 14);
                    break;
                case "guest":
                    if (OuAccount.GUEST_ENABLED) {
                        // socialType 3 is the value thirdButton treats as guest.
                        thirdButton(ctx, row, R.drawable.guest, textOrFallback("guest_login", "Guest"), method, 3);
                    }
                    break;
                default:
                    break;
            }
        }
        // The row is left out entirely when no entry produced a button.
        if (row.getChildCount() > 0) card.addView(row, rowLp(ViewGroup.LayoutParams.WRAP_CONTENT, 24));
    }

    private void thirdButton(Context ctx, LinearLayout row, int iconRes, String label, String method, int socialType) {
        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView icon = new ImageView(ctx);
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cell.addView(icon, new LinearLayout.LayoutParams(realSize(72), realSize(72)));
        TextView name = new TextView(ctx);
        name.setText(label);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(22));
        name.setTextColor(Color.parseColor("#6B7280"));
        cell.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each cell has weight 1, so the buttons share the row width equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        row.addView(cell, lp);
        cell.setOnClickListener(v -> {
            // The event is sent before the null check, so it is logged even without a callback.
            fire(OuEvents.LOGIN_METHOD_THIRD_SELECT, "method", method);
            if (callback == null) return;
            // Guest login skips the agreement flag; every other type passes the checkbox state.
            if (socialType == 3) {
                callback.onGuestLogin();
            } else {
                callback.onSocialLogin(socialType, method, cbAgree.isChecked());
            }
        });
    }

    /**
     * Any call, including a tap on the tab already active, clears the account field.
     */
    private void switchMode(Mode m) {
        mode = m;
        for (Map.Entry<Mode, TextView> tab : tabs.entrySet()) {
            // The active tab gets dark text on a white pill; the others get grey text and no
            // background.
            boolean on = tab.getKey() == m;
            tab.getValue().setTextColor(Color.parseColor(on ? "#111827" : "#9CA3AF"));
            tab.getValue().setBackground(on ? bg(Color.WHITE, realSize(12)) : null);
        }
        etAccount.setText("");
        etAccount.setHint(JMLang.getString(m == Mode.EMAIL ? "input_account" : "phone_empty"));
        // Email mode uses the email text keyboard, and phone mode the phone keypad.
        etAccount.setInputType(m == Mode.EMAIL
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_PHONE);
    }

    /** Fires login_media_code_send with the media type, whether the send was stopped, and the tap count. */
    public void reportMediaCodeSend(Mode mode, boolean intercept) {
        Map<String, Object> params = new HashMap<>();
        // The media type comes from the mode argument, not from the page's current mode.
        params.put("media_type", mode == Mode.EMAIL ? "email" : "phone");
        params.put("intercept", intercept);
        params.put("send_count", sendCount);
        OuAccount.fireEvent(OuEvents.LOGIN_MEDIA_CODE_SEND, params);
    }

    public int getSendCodeCount() {
        return sendCount;
    }

    /**
     * Cancelling first ensures only one timer runs. Example: 60 shows "60s" at once, then updates
     * about once a second, and onFinish shows the reget_code text and re-enables the button.
     */
    public void startCodeCountDown(int seconds) {
        cancelCodeTimer();
        isCounting = true;
        expired = false;
        leftSec = seconds;
        updateGetCodeUI();
        timer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long ms) {
                // Integer division truncates, so 59,400 ms shows 59. The floor of 1 keeps a late
                // tick from ever showing "0s".
                leftSec = Math.max(1, ms / 1000L);
                updateGetCodeUI();
            }

            @Override
            public void onFinish() {
                // Clearing the reference means a later cancelCodeTimer has nothing to cancel.
                timer = null;
                isCounting = false;
                expired = true;
                updateGetCodeUI();
            }
        };
        timer.start();
    }

    /**
     * This unlocks the button and resets expired, so the label goes back to get_code rather than
     * reget_code.
     */
    public void cancelCodeTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        isCounting = false;
        expired = false;
        updateGetCodeUI();
    }

    private void updateGetCodeUI() {
        // Before the first build there is no button to update.
        if (tvGetCode == null) return;
        // Example: isCounting with leftSec 42 shows "42s"; otherwise the label shows the get_code
        // or reget_code text.
        tvGetCode.setText(isCounting ? leftSec + "s" : JMLang.getString(expired ? "reget_code" : "get_code"));
        tvGetCode.setTextColor(Color.parseColor(isCounting ? "#9CA3AF" : "#2563EB"));
        tvGetCode.setEnabled(!isCounting);
    }

    public void setErrorText(String val) {
        // Null or empty messages show nothing.
        if (TextUtils.isEmpty(val)) return;
        Toast.makeText(getContext(), val, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the user to accept the agreement. Confirm ticks the box and logs in again; cancel
     * returns to the page.
     */
    public void showAgreementConfirmDialog() {
        if (confirmDialog != null) return;
        Context ctx = getContext();
        OuAccount.fireEvent(OuEvents.LOGIN_CONSENT_REMIND_SHOW, null);
        LinearLayout dialog = new LinearLayout(ctx);
        dialog.setOrientation(LinearLayout.VERTICAL);
        dialog.setBackground(bg(Color.WHITE, realSize(24)));
        dialog.setPadding(realSize(40), realSize(40), realSize(40), realSize(30));
        TextView message = new TextView(ctx);
        message.setText(JMLang.getString("ensure_agreement_desc"));
        message.setTextColor(Color.parseColor("#111827"));
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(28));
        dialog.addView(message);
        LinearLayout buttons = new LinearLayout(ctx);
        dialog.addView(buttons, rowLp(90, 30));
        // Cancel is added first, so it sits on the left and agree on the right.
        for (boolean agree : new boolean[]{false, true}) {
            Button button = new Button(ctx);
            button.setAllCaps(false);
            button.setText(JMLang.getString(agree ? "confirm" : "cancel"));
            button.setBackgroundResource(agree ? R.drawable.btn_enable : R.drawable.btn_disable);
            buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            button.setOnClickListener(v -> {
                // The dialog is removed and the guard cleared before the callback, so the host may
                // open it again at once.
                contentLayout.removeView(confirmDialog);
                confirmDialog = null;
                fire(OuEvents.LOGIN_CONSENT_REMIND_RESULT, "result", agree ? "agree" : "back");
                if (agree) {
                    // The box is ticked first, so the page matches the true agreed flag sent with
                    // the repeated login.
                    cbAgree.setChecked(true);
                    if (callback != null) callback.onLogin(mode, text(etAccount), text(etCode), "", true);
                }
            });
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(realSize(600), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The field is set as the view is added, so the check at the top blocks a second dialog.
        confirmDialog = dialog;
        contentLayout.addView(dialog, lp);
    }

    private String mediaType() {
        return mode == Mode.EMAIL ? "email" : "phone";
    }

    /**
     * Wraps a single key and value in a fresh map for the event.
     */
    private static void fire(String event, String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        OuAccount.fireEvent(event, params);
    }

    private EditText buildEdit(Context ctx) {
        EditText et = new EditText(ctx);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        et.setHintTextColor(Color.parseColor("#9CA3AF"));
        et.setTextColor(Color.parseColor("#111827"));
        et.setPadding(realSize(24), 0, realSize(24), 0);
        et.setBackground(bg(Color.parseColor("#F6F7FB"), realSize(16)));
        return et;
    }

    private LinearLayout.LayoutParams rowLp(int height, int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? realSize(height) : height);
        lp.topMargin = realSize(topMargin);
        return lp;
    }

    /**
     * Package-private, so OuHistoryView draws its card, rows and dialog with the same rounded
     * fill.
     */
    static Drawable bg(int color, int radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    private static String text(EditText et) {
        // Field text is trimmed, and a missing field gives "".
        return et == null ? "" : String.valueOf(et.getText()).trim();
    }

    /**
     * A null or empty translation falls back to the given English text.
     */
    static String textOrFallback(String name, String fallback) {
        String value = JMLang.getString(name);
        return TextUtils.isEmpty(value) ? fallback : value;
    }
}
