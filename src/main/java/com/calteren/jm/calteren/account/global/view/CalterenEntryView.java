/*
 * Builds a full-screen dimmed overlay holding a centered sign-in panel that lists login options
 * and a terms/privacy line, and reports each tap through a Callback. The constructor sets the
 * group and view ids and creates contentLayout. build must then be called with a comma-separated
 * entry list and a callback, and it rebuilds the whole tree under contentLayout on each call. The
 * tree is built in vertical order: a stretched-image panel, a header with title and close button,
 * one button per recognized entry, then the agreement line. Every label goes through
 * textOrFallback, so a missing language string shows the built-in English text.
 */
package com.calteren.jm.calteren.account.global.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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
import com.calteren.jm.calteren.account.global.ui.R;

import java.util.regex.Matcher;

/**
 * 海外统一入口面板。
 *
 * 主入口面板只负责“选择一种登录方式”。
 */
public class CalterenEntryView extends ViewBase<CalterenEntryView> {

    /**
     * Passed as the group id, together with each instance's own viewId, to setGroupAndViewId in
     * the constructor.
     */
    public static final String GROUP_ID = "hlsdk_view";

    /**
     * Receives the user's choice. Every listener built here checks the callback field for null
     * when clicked, so with no callback a tap does nothing.
     */
    public interface Callback {
        void onSocialLogin(int channel, String channelName);
        void onCalterenLogin();
        void onGuestLogin();
        void onClose();
        void onOpenTerms();
        void onOpenPrivacy();
    }

    /**
     * Read by the click listeners at click time, not captured when a button is built; assigned by
     * build.
     */
    private Callback callback;
    /**
     * Comma-separated entry names as given to build; buildEntryButtons turns each recognized name
     * into one button.
     */
    private String loginEntries;
    /**
     * Created once in the constructor; build empties and refills it on every call.
     */
    private RelativeLayout contentLayout;

    public CalterenEntryView(Activity activity, String viewId) {
        super(activity);
        setGroupAndViewId(GROUP_ID, viewId);
        // Semi-transparent black covers the whole view behind the panel.
        setBackgroundColor(Color.parseColor("#80000000"));

        contentLayout = createView(800, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Safe to call again: removeAllViews drops the previous tree first, so buttons from an earlier
     * entry list do not pile up.
     */
    public void build(String loginEntries, final Callback callback) {
        this.loginEntries = loginEntries;
        this.callback = callback;
        contentLayout.removeAllViews();

        Context context = getContext();
        ((ViewGroup) contentLayout.getParent()).setBackground(null);
        // contentLayout is stretched to fill its parent so that the centered root below centers
        // the panel on the whole area.
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        RelativeLayout root = new RelativeLayout(context);
        contentLayout.addView(root, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));

        FrameLayout panel = createPanel(context);
        RelativeLayout.LayoutParams panelLp = new RelativeLayout.LayoutParams(
                realSize(800),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        panelLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(panel, panelLp);

        LinearLayout body = createPanelBody(context);
        panel.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        buildHeader(context, body, textOrFallback("choice_login_methods", "Choose a sign-in method"));
        LinearLayout authOptions = new LinearLayout(context);
        authOptions.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams authLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Gap between the header and the first entry button; spacing between buttons is added per
        // button in buildEntryButton.
        authLp.topMargin = realSize(50);
        body.addView(authOptions, authLp);
        buildEntryButtons(context, authOptions);
        buildAgreementText(context, body);
    }

    /**
     * Clipping is turned off on the panel so its children may draw beyond its bounds and padding.
     */
    private FrameLayout createPanel(Context context) {
        FrameLayout panel = new StretchImagePanel(context);
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        return panel;
    }

    private LinearLayout createPanelBody(Context context) {
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(realSize(64), realSize(42), realSize(64), realSize(100));
        return body;
    }

    /**
     * The header row has a fixed height: title centered in it, close icon pinned to the end edge
     * and vertically centered.
     */
    private void buildHeader(Context context, LinearLayout body, String title) {
        RelativeLayout header = new RelativeLayout(context);
        body.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                realSize(64)
        ));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(34));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        // Single line with end ellipsis plus a width cap keeps a long translated title to one
        // centered line.
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setMaxWidth(realSize(560));
        titleView.setIncludeFontPadding(false);
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        titleLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        header.addView(titleView, titleLp);

        ImageView close = new ImageView(context);
        close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        close.setImageResource(R.drawable.login_kof_close);
        close.setContentDescription(textOrFallback("close", "Close"));
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(realSize(42), realSize(42));
        closeLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        closeLp.addRule(RelativeLayout.CENTER_VERTICAL);
        header.addView(close, closeLp);
        close.setOnClickListener(v -> {
            if (callback != null) {
                callback.onClose();
            }
        });
    }

    /**
     * Example: " Google ,,apple,foo" trims and lowercases to "google", "", "apple", "foo". The
     * empty item is skipped and "foo" matches no case, so only the Google and Apple buttons
     * appear. A non-empty list such as "," yields no buttons at all.
     */
    private void buildEntryButtons(Context context, LinearLayout parent) {
        String rawEntries = loginEntries;
        // A null or empty list still offers one way in, the email (Calteren) button.
        if (TextUtils.isEmpty(rawEntries)) {
            buildCalterenButton(context, parent);
            return;
        }

        String[] entries = rawEntries.split(",");
        for (String entry : entries) {
            // Trimming and lowercasing make " Google " and "GOOGLE" match the "google" case.
            String type = entry.trim().toLowerCase();
            if (type.isEmpty()) {
                continue;
            }
            // Buttons appear in list order; a name listed twice produces two identical buttons,
            // and unknown names add nothing.
            switch (type) {
                case "calteren":
                    buildCalterenButton(context, parent);
                    break;
                case "google":
                    buildEntryButton(context, parent, R.drawable.google,
                            textOrFallback("google_login", "Sign in with Google"),
                            v -> {
                                if (callback != null) {
                                    // Each social case passes a fixed channel number together with
                                    // its lowercase name; the number and name travel as a pair to
                                    // onSocialLogin.
                                    callback.onSocialLogin(2, "google");
                                }
                            });
                    break;
                case "apple":
                    buildEntryButton(context, parent, R.drawable.apple,
                            textOrFallback("apple_login", "Sign in with Apple"),
                            v -> {
                                if (callback != null) {
                                    callback.onSocialLogin(6, "apple");
                                }
                            });
                    break;
                case "line":
                    buildEntryButton(context, parent, R.drawable.line,
                            textOrFallback("line_login", "Sign in with LINE"),
                            v -> {
                                if (callback != null) {
                                    callback.onSocialLogin(9, "line");
                                }
                            });
                    break;
                case "wechat":
                    buildEntryButton(context, parent, R.drawable.wechat,
                            textOrFallback("wechat_login", "Sign in with WeChat"),
                            v -> {
                                if (callback != null) {
                                    callback.onSocialLogin(13, "wechat");
                                }
                            });
                    break;
                case "qq":
                    buildEntryButton(context, parent, R.drawable.qq,
                            textOrFallback("qq_login", "Sign in with QQ"),
                            v -> {
                                if (callback != null) {
                                    callback.onSocialLogin(14, "qq");
                                }
                            });
                    break;
                case "guest":
                    buildEntryButton(context, parent, R.drawable.guest,
                            textOrFallback("guest_login", "Guest sign-in"),
                            v -> {
                                if (callback != null) {
                                    callback.onGuestLogin();
                                }
                            });
                default:
                    break;
            }
        }
    }

    /**
     * The "calteren" entry and the empty-list fallback both use this, so the email button always
     * calls onCalterenLogin.
     */
    private void buildCalterenButton(Context context, LinearLayout parent) {
        buildEntryButton(context, parent, R.drawable.email,
                textOrFallback("email_login", "Email"),
                v -> {
            if (callback != null) {
                callback.onCalterenLogin();
            }
        });
    }

    /**
     * Each button is a fixed-height white row with an icon at the start and a grey bold label
     * filling the rest; the whole row receives the click.
     */
    private void buildEntryButton(Context context, LinearLayout parent, int iconRes, String label, View.OnClickListener listener) {
        RelativeLayout button = new RelativeLayout(context);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setBackground(entryButtonBackground());
        button.setPadding(realSize(34), 0, realSize(28), 0);
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                realSize(128)
        );
        // Only buttons after the first get a top margin, so spacing sits between buttons and not
        // above the first one.
        if (parent.getChildCount() > 0) {
            buttonLp.topMargin = realSize(38);
        }
        parent.addView(button, buttonLp);

        // The icon needs an id so the label can be placed RIGHT_OF it in the RelativeLayout.
        int iconId = View.generateViewId();
        ImageView icon = new ImageView(context);
        icon.setId(iconId);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageResource(iconRes);
        RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(realSize(62), realSize(62));
        iconLp.addRule(RelativeLayout.ALIGN_PARENT_START);
        iconLp.addRule(RelativeLayout.CENTER_VERTICAL);
        button.addView(icon, iconLp);

        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextColor(Color.parseColor("#999999"));
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        labelView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        labelView.setSingleLine(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setIncludeFontPadding(false);
        RelativeLayout.LayoutParams labelLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // RIGHT_OF together with ALIGN_PARENT_END makes the label span from after the icon to the
        // row's end edge, where long text ellipsizes.
        labelLp.addRule(RelativeLayout.RIGHT_OF, iconId);
        labelLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        labelLp.leftMargin = realSize(42);
        button.addView(labelView, labelLp);

        button.setOnClickListener(listener);
    }

    /**
     * A new drawable is made for each button, so no background state is shared between buttons.
     */
    private android.graphics.drawable.GradientDrawable entryButtonBackground() {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(realSize(6));
        return drawable;
    }

    /**
     * The agreement line sits under the buttons, white, centered, and at most two lines.
     */
    private void buildAgreementText(Context context, LinearLayout body) {
        TextView agree = new TextView(context);
        agree.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(22));
        agree.setTextColor(Color.WHITE);
        // Without LinkMovementMethod the ClickableSpans set in setLink would not receive taps.
        agree.setMovementMethod(LinkMovementMethod.getInstance());
        agree.setGravity(Gravity.CENTER);
        agree.setIncludeFontPadding(false);
        agree.setMaxLines(2);
        agree.setText(buildAgreeSpannable());
        LinearLayout.LayoutParams agreeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        agreeLp.topMargin = realSize(20);
        body.addView(agree, agreeLp);
    }

    /**
     * With the fallbacks, "By signing in, you agree to our {n} and {n}" becomes "By signing in,
     * you agree to our Terms and Privacy Policy", and each inserted word becomes its own link.
     */
    private SpannableString buildAgreeSpannable() {
        String template = textOrFallback("agree_agreement_and_privacy", "By signing in, you agree to our {n} and {n}");
        String terms = textOrFallback("user_agreement_link", "Terms");
        String privacy = textOrFallback("privacy_policy_link", "Privacy Policy");
        // Each pass replaces only the first "{n}" or "{}", so the first placeholder gets the terms
        // text and the second gets the privacy text. quoteReplacement keeps any "$" or "\" in a
        // translation literal.
        String text = template.replaceFirst("\\{n\\}|\\{\\}", Matcher.quoteReplacement(terms));
        text = text.replaceFirst("\\{n\\}|\\{\\}", Matcher.quoteReplacement(privacy));
        SpannableString spannable = new SpannableString(text);
        int color = Color.parseColor("#FFD02B");
        setLink(spannable, text, terms, color, v -> {
            if (callback != null) {
                callback.onOpenTerms();
            }
        });
        setLink(spannable, text, privacy, color, v -> {
            if (callback != null) {
                callback.onOpenPrivacy();
            }
        });
        return spannable;
    }

    /**
     * Marks the first occurrence of keyword in text as a yellow bold link; an empty keyword or one
     * not found leaves the text unstyled.
     */
    private void setLink(
            SpannableString spannable,
            String text,
            String keyword,
            int color,
            View.OnClickListener listener
    ) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        // indexOf finds the first occurrence only, so if the keyword also appears earlier in the
        // sentence, that earlier spot gets the link.
        int start = text.indexOf(keyword);
        if (start < 0) {
            return;
        }
        int end = start + keyword.length();
        spannable.setSpan(
                new ForegroundColorSpan(color),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        spannable.setSpan(
                new StyleSpan(android.graphics.Typeface.BOLD),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        // updateDrawState overrides the default link look, removing the underline and keeping the
        // same color and bold face as the spans above.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                listener.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
                ds.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * FrameLayout that draws the login background image stretched to its full size beneath its
     * children, whatever the panel's aspect ratio.
     */
    private static final class StretchImagePanel extends FrameLayout {

        private final Drawable backgroundImage;

        StretchImagePanel(Context context) {
            super(context);
            backgroundImage = context.getDrawable(R.drawable.login_bg);
            // FrameLayout skips onDraw by default when it has no background; this makes onDraw run
            // so the image is painted.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (backgroundImage != null) {
                // Bounds are reset on every draw, so the image follows the panel's current size
                // after relayout.
                backgroundImage.setBounds(0, 0, getWidth(), getHeight());
                backgroundImage.draw(canvas);
            }
            // The image is drawn first; the children are drawn afterwards, on top of it.
            super.onDraw(canvas);
        }
    }

    /**
     * Looks up the localized string by name; a null or empty result returns the English fallback
     * instead.
     */
    private static String textOrFallback(String name, String fallback) {
        String value = JMLang.getString(name);
        return TextUtils.isEmpty(value) ? fallback : value;
    }

}
