/*
 * Builds and runs a modal bind dialog in which the user enters an email address or a phone number
 * plus a verification code, then hands the input to a Callback. The constructor fixes the modes
 * and the area-code option, and build(Callback) must run before the dialog works, because it
 * creates every view, wires the listeners and then applies the selected country and the starting
 * mode. Email and phone each own a CodeState holding a code input row, a get-code label and a
 * countdown timer. The host drives the countdown through startCodeCountDown and cancelCodeTimer
 * after it receives onGetCode. A country list supplied through setCountries feeds a floating
 * dropdown that is placed under the phone row each time it opens.
 */
package com.calteren.jm.calteren.account.global.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.view.ViewBase;
import com.calteren.jm.calteren.account.global.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog view with an email/phone switch, per-mode verification-code rows and a country-code
 * dropdown.
 */
public class CalterenBindView extends ViewBase<CalterenBindView> {
    public static final String GROUP_ID = "hlsdk_view";
    private static final String PAGE_ID = "calterenBind";

    private RelativeLayout overlayRoot;

    private LinearLayout card;
    private View dropdownMask;

    private ImageView ivClose;

    private ImageView ivBack;

    private TextView tabEmail;
    private TextView tabPhone;

    private LinearLayout phoneDropdownWrap;
    private ScrollView phoneScroll;
    private LinearLayout phoneList;

    private EditText etEmail;
    private LinearLayout phoneAreaRow;
    private TextView tvPhoneArea;
    private EditText etPhone;

    private TextView tvSelectedName;

    private Button btnBind;

    /**
     * Each mode keeps its own code field, label and timer, so a countdown running in one mode
     * leaves the other mode's row untouched.
     */
    private final CodeState emailCode = new CodeState();
    private final CodeState phoneCode = new CodeState();

    private RelativeLayout contentLayout;
    private Callback callback;

    /**
     * The active mode, read by the button and get-code handlers to decide which input and which
     * area code to report.
     */
    private Mode mode;
    private final boolean hideAreaCode;
    private final List<Mode> availableModes;
    /**
     * Tracks whether the dropdown is open so togglePhoneDropdown can flip it; hidePhoneDropdown
     * always resets it to false so the next toggle opens the list again.
     */
    private boolean phoneDropdownOpen = false;

    private final List<CountryItem> countries = new ArrayList<>();
    /**
     * Index into countries; it is reset to 0 by setCountries and clamped by
     * refreshCountryDropdown, and applySelectedCountry and getAreaCode read it only when the list
     * is non-empty.
     */
    private int selectedCountryIndex = 0;

    /**
     * Any value other than EMAIL, null included, maps to the phone state.
     */
    private CodeState codeStateOf(Mode m) {
        return (m == Mode.EMAIL) ? emailCode : phoneCode;
    }


    public CalterenBindView(Activity activity, Mode initialMode, boolean hideAreaCode, List<Mode> modes) {
        super(activity);
        setGroupAndViewId(GROUP_ID, PAGE_ID);
        this.mode = initialMode;
        this.hideAreaCode = hideAreaCode;
        // A null or empty mode list falls back to a single tab for the initial mode. A mode listed
        // twice gets two tabs, and the tab field keeps the later one.
        this.availableModes = (modes == null || modes.isEmpty())
                ? Collections.singletonList(initialMode)
                : modes;

        // Half-transparent black fill that dims whatever lies behind the dialog.
        setBackgroundColor(Color.parseColor("#80000000"));

        contentLayout = createView(800, 600);
    }

    public enum Mode {EMAIL, PHONE}

    /**
     * Host hooks: onGetCode and onBind carry the current mode, the trimmed account text and the
     * area code, while onBack and onClose fire only after every timer has been cancelled.
     */
    public interface Callback {
        void onBind(Mode mode, String account, String code, String areaCode);

        void onGetCode(Mode mode, String account, String areaCode);

        void onCountrySelected(CountryItem item);

        void onBack();

        void onClose();
    }

    public void setErrorText(String s) {
        // Null or empty messages are dropped, so callers can pass an empty string to show nothing.
        if (s == null || s.isEmpty()) return;
        Context ctx = getContext();
        if (ctx != null) Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Must be called once before the dialog is used, since switchMode and the click handlers
     * dereference views created only here. Calling it again clears contentLayout and rebuilds
     * every view, but the CodeState objects keep their counters.
     */
    public void build(Callback cb) {
        this.callback = cb;

        contentLayout.removeAllViews();
        Context context = getContext();
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        overlayRoot = new RelativeLayout(context);
        // Child clipping is off so views with negative margins, such as the back icon and the
        // header divider, can draw past their parent's bounds.
        overlayRoot.setClipChildren(false);
        overlayRoot.setClipToPadding(false);
        contentLayout.addView(overlayRoot, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClipChildren(false);
        card.setClipToPadding(false);
        card.setBackground(bg(0xFFFFFFFF, realSize(24)));
        card.setPadding(realSize(10), 0, realSize(10), 0);
        RelativeLayout.LayoutParams cardLp = new RelativeLayout.LayoutParams(
                realSize(700),
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlayRoot.addView(card, cardLp);

        // A transparent full-size layer that is shown behind the open dropdown, so a tap anywhere
        // outside the list closes it.
        dropdownMask = new View(context);
        dropdownMask.setBackgroundColor(0x00000000);
        dropdownMask.setVisibility(View.GONE);
        dropdownMask.setOnClickListener(v -> hidePhoneDropdown());
        overlayRoot.addView(dropdownMask, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Order matters: each builder appends to the card in sequence, giving header, tabs, phone
        // row, email field, phone code row, email code row and bind button. The dropdown is added
        // to overlayRoot, so it floats above the card instead of taking space inside it.
        buildHeader(context);
        buildTabs(context);
        buildPhoneArea(context);
        buildEmailArea(context);
        buildCodeRow(context, phoneCode);
        buildCodeRow(context, emailCode);
        buildPhoneDropdown(context);
        buildBindButton(context);

        // These steps run after the views exist: the country labels need tvPhoneArea, switchMode
        // hides the rows of the other mode, and the two update calls give both code labels their
        // initial "get_code" text.
        applySelectedCountry();
        switchMode(mode);

        updateGetCodeUI(emailCode);
        updateGetCodeUI(phoneCode);
    }

    private void buildHeader(Context context) {
        RelativeLayout header = new RelativeLayout(context);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, realSize(80));
        card.addView(header, headerLp);
        ImageView logoImg = new ImageView(context);
        logoImg.setImageResource(R.drawable.calteren_title);
        logoImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams logoLp = new RelativeLayout.LayoutParams(
                realSize(416),
                realSize(54)
        );
        logoLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        logoLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        logoLp.topMargin = realSize(14);
        header.addView(logoImg, logoLp);
        ivClose = new ImageView(context);
        ivClose.setScaleType(ImageView.ScaleType.FIT_XY);
        ivClose.setImageResource(R.drawable.calteren_close);
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(
                realSize(60),
                realSize(60)
        );
        closeLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        closeLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        header.addView(ivClose, closeLp);

        // Timers are cancelled and the dropdown is closed before the host is told, so no countdown
        // keeps updating a dialog that is going away.
        ivClose.setOnClickListener(v -> {
            cancelAllCodeTimers();
            hidePhoneDropdown();
            if (callback != null) callback.onClose();
        });
        ivBack = new ImageView(context);
        ivBack.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivBack.setImageResource(R.drawable.back);
        RelativeLayout.LayoutParams backLp = new RelativeLayout.LayoutParams(
                realSize(60),
                realSize(60)
        );
        backLp.addRule(RelativeLayout.ALIGN_PARENT_START);
        backLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // A negative margin pulls the back icon left past the card's horizontal padding.
        backLp.leftMargin = -realSize(16);
        header.addView(ivBack, backLp);

        ivBack.setOnClickListener(v -> {
            cancelAllCodeTimers();
            hidePhoneDropdown();
            if (callback != null) callback.onBack();
        });

        View divider = new View(context);
        divider.setBackgroundColor(0xFFEEF0F3);
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                realSize(2)
        );
        // Negative side margins let the divider run past the card padding toward the card's edges.
        divLp.leftMargin = -realSize(60);
        divLp.rightMargin = -realSize(60);
        divLp.topMargin = realSize(16);
        card.addView(divider, divLp);
    }

    private void buildTabs(Context context) {
        LinearLayout tabsWrap = new LinearLayout(context);
        tabsWrap.setOrientation(LinearLayout.HORIZONTAL);
        tabsWrap.setPadding(realSize(8), realSize(8), realSize(8), realSize(8));

        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                realSize(72)
        );
        wrapLp.topMargin = realSize(12);
        card.addView(tabsWrap, wrapLp);

        // Tabs are created only for the modes listed, so tabEmail or tabPhone can stay null, and
        // switchMode checks for that. Each tab takes an equal share of the width through weight 1.
        for (Mode m : availableModes) {
            if (m == Mode.EMAIL) {
                tabEmail = buildTab(context, JMLang.getString("email_login"));
                tabsWrap.addView(tabEmail, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                tabEmail.setOnClickListener(v -> switchMode(Mode.EMAIL));
            } else {
                tabPhone = buildTab(context, JMLang.getString("phone_login"));
                tabsWrap.addView(tabPhone, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                tabPhone.setOnClickListener(v -> switchMode(Mode.PHONE));
            }
        }

        tabsWrap.setBackground(bg(0x00FFFFFF, realSize(16)));
    }

    private TextView buildTab(Context context, String text) {
        TextView tab = new TextView(context);
        tab.setText(text);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        return tab;
    }

    private void buildEmailArea(Context context) {
        etEmail = buildEdit(context, JMLang.getString("input_account"));
        etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, realSize(100));
        lp.topMargin = realSize(20);
        card.addView(etEmail, lp);
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Builds one code row for the given state and stores its views in that state, so switchMode
     * can show the row of the active mode and updateGetCodeUI can relabel its button.
     */
    private void buildCodeRow(Context context, CodeState st) {
        LinearLayout codeRow = new LinearLayout(context);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        codeRow.setGravity(Gravity.CENTER_VERTICAL);
        codeRow.setBackground(bg(0xFFF6F7FB, realSize(16)));
        codeRow.setPadding(realSize(24), 0, realSize(24), 0);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, realSize(100));
        rowLp.topMargin = realSize(16);
        card.addView(codeRow, rowLp);
        st.codeRow = codeRow;
        EditText etCode = new EditText(context);
        etCode.setHint(JMLang.getString("empty_captcha"));
        etCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        etCode.setBackgroundColor(0x00000000);
        etCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        etCode.setHintTextColor(0xFF9CA3AF);
        etCode.setTextColor(0xFF111827);
        etCode.setPadding(0, 0, 0, 0);
        codeRow.addView(etCode, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        st.etCode = etCode;
        View div = new View(context);
        div.setBackgroundColor(0xFFE5E7EB);
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(realSize(2), realSize(36));
        divLp.leftMargin = realSize(20);
        divLp.rightMargin = realSize(20);
        codeRow.addView(div, divLp);
        TextView tvGetCode = new TextView(context);
        tvGetCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        tvGetCode.setGravity(Gravity.CENTER);
        codeRow.addView(tvGetCode, new LinearLayout.LayoutParams(realSize(160), LinearLayout.LayoutParams.WRAP_CONTENT));
        st.tvGetCode = tvGetCode;
        // A tap locks the label at once and counts the request, and the host is then expected to
        // start the visible countdown with startCodeCountDown. Until startCodeCountDown or
        // cancelCodeTimer resets isCounting, further taps return early, which blocks duplicate
        // requests.
        tvGetCode.setOnClickListener(v -> {
            if (st.isCounting) return;
            st.isCounting = true;
            tvGetCode.setEnabled(false);
            st.sendCount++;
            // Sends the current mode's account and area code. Only the active mode's code row is
            // visible, so mode matches the state that was tapped.
            if (callback != null) callback.onGetCode(mode, buildAccountText(), getAreaCode());
        });
    }

    private void buildPhoneArea(Context context) {
        phoneAreaRow = new LinearLayout(context);
        phoneAreaRow.setOrientation(LinearLayout.HORIZONTAL);
        phoneAreaRow.setGravity(Gravity.CENTER_VERTICAL);
        phoneAreaRow.setBackground(bg(0xFFF6F7FB, realSize(16)));
        phoneAreaRow.setPadding(realSize(24), 0, realSize(24), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, realSize(100));
        lp.topMargin = realSize(20);
        card.addView(phoneAreaRow, lp);

        // When the area code is hidden, only the number field is added. tvSelectedName and
        // tvPhoneArea then stay null, which makes applySelectedCountry a no-op, and the row gets
        // no click handler.
        if (!hideAreaCode) {
            tvSelectedName = new TextView(context);
            tvSelectedName.setTextColor(0xFF111827);
            tvSelectedName.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
            phoneAreaRow.addView(tvSelectedName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            tvPhoneArea = new TextView(context);
            tvPhoneArea.setTextColor(0xFF111827);
            tvPhoneArea.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
            LinearLayout.LayoutParams areaLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            areaLp.leftMargin = realSize(16);
            phoneAreaRow.addView(tvPhoneArea, areaLp);

            TextView arrow = new TextView(context);
            arrow.setText("▾");
            arrow.setTextColor(0xFF9CA3AF);
            arrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(20));
            LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            arrowLp.leftMargin = realSize(10);
            phoneAreaRow.addView(arrow, arrowLp);

            View div = new View(context);
            div.setBackgroundColor(0xFFE5E7EB);
            LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(realSize(2), realSize(36));
            divLp.leftMargin = realSize(20);
            divLp.rightMargin = realSize(20);
            phoneAreaRow.addView(div, divLp);
        }

        etPhone = new EditText(context);
        etPhone.setHint(JMLang.getString("phone_empty"));
        etPhone.setInputType(InputType.TYPE_CLASS_NUMBER);
        etPhone.setBackgroundColor(0x00000000);
        etPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        etPhone.setHintTextColor(0xFF9CA3AF);
        etPhone.setTextColor(0xFF111827);
        etPhone.setPadding(0, 0, 0, 0);
        phoneAreaRow.addView(etPhone, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        if (!hideAreaCode)
            phoneAreaRow.setOnClickListener(v -> togglePhoneDropdown());
    }

    /**
     * Starts hidden with a fixed size; showPhoneDropdown later sets its margins so it sits under
     * the phone row.
     */
    private void buildPhoneDropdown(Context context) {
        phoneDropdownWrap = new LinearLayout(context);
        phoneDropdownWrap.setOrientation(LinearLayout.VERTICAL);
        phoneDropdownWrap.setBackground(bg(0xFFF6F7FB, realSize(16)));
        phoneDropdownWrap.setPadding(0, realSize(16), realSize(16), realSize(16));
        phoneDropdownWrap.setVisibility(View.GONE);

        phoneScroll = new ScrollView(context);
        phoneScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        phoneDropdownWrap.addView(phoneScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        phoneList = new LinearLayout(context);
        phoneList.setOrientation(LinearLayout.VERTICAL);
        phoneScroll.addView(phoneList, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        renderCountryList(context);

        RelativeLayout.LayoutParams wrapLp = new RelativeLayout.LayoutParams(
                realSize(560),
                realSize(260)
        );
        overlayRoot.addView(phoneDropdownWrap, wrapLp);
    }

    /**
     * Rebuilds every country row from scratch. Selection is shown by a dot that is visible only on
     * the row at selectedCountryIndex, so after the index changes the list is rendered again to
     * move the dot.
     */
    private void renderCountryList(Context context) {
        phoneList.removeAllViews();

        for (int i = 0; i < countries.size(); i++) {
            final int idx = i;
            final CountryItem c = countries.get(i);

            RelativeLayout row = new RelativeLayout(context);
            row.setPadding(realSize(20), realSize(16), realSize(20), realSize(16));
            row.setBackground(bg(0xFFF6F7FB, realSize(12)));

            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) rowLp.topMargin = realSize(12);
            phoneList.addView(row, rowLp);

            TextView main = new TextView(context);
            // The stored code is shown with any plus sign stripped and one added back, so "+44"
            // and "44" both display as "(+44)".
            main.setText(c.name + " (+" + c.code.replace("+", "") + ")");
            main.setTextColor(0xFF111827);
            main.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
            RelativeLayout.LayoutParams nameLp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            nameLp.addRule(RelativeLayout.ALIGN_PARENT_START);
            nameLp.addRule(RelativeLayout.CENTER_VERTICAL);
            row.addView(main, nameLp);

            View dot = new View(context);
            RelativeLayout.LayoutParams dotLp = new RelativeLayout.LayoutParams(realSize(16), realSize(16));
            dotLp.addRule(RelativeLayout.ALIGN_PARENT_END);
            dotLp.addRule(RelativeLayout.CENTER_VERTICAL);
            row.addView(dot, dotLp);

            boolean active = (idx == selectedCountryIndex);
            // The radius is far larger than half the dot's side, which rounds the small square
            // into a circle.
            dot.setBackground(bg(active ? 0xFFFFCD00 : 0, realSize(999)));
            dot.setVisibility(active ? View.VISIBLE : View.INVISIBLE);

            // Selection updates the phone-row labels, re-renders to move the dot, passes the
            // chosen item to the host and closes the list.
            row.setOnClickListener(v -> {
                selectedCountryIndex = idx;
                applySelectedCountry();
                renderCountryList(context);

                if (callback != null) callback.onCountrySelected(countries.get(selectedCountryIndex));
                hidePhoneDropdown();
            });
        }
    }

    private void buildBindButton(Context context) {
        btnBind = new Button(context);
        btnBind.setText(JMLang.getString("login"));
        btnBind.setAllCaps(false);

        btnBind.setTextColor(0xFF111111);
        btnBind.setPadding(0, 0, 0, 0);

        btnBind.setMinWidth(0);
        btnBind.setMinimumWidth(0);

        btnBind.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(34));
        btnBind.setBackgroundResource(R.drawable.btn_login);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, realSize(100));
        lp.topMargin = realSize(26);
        card.addView(btnBind, lp);

        btnBind.setEnabled(true);
        btnBind.setOnClickListener(v -> {
            if (callback == null) return;
            // The code is read from the active mode's row and trimmed; the account and area code
            // follow the same mode, and an empty field yields an empty string.
            callback.onBind(mode, buildAccountText(), safe(codeStateOf(mode).etCode), getAreaCode());
        });
    }

    /**
     * Per-mode countdown state. isCounting locks the get-code label and shows leftSec as "Ns".
     * expired chooses the "reget_code" text after a countdown has run out. sendCount counts
     * get-code taps and is never reset by the timers.
     */
    private static final class CodeState {
        LinearLayout codeRow;
        EditText etCode;
        TextView tvGetCode;
        CountDownTimer timer;

        boolean isCounting = false;
        long leftSec = 0;
        int sendCount = 0;
        boolean expired = false;
    }

    public int getSendCodeCount(Mode m) {
        return codeStateOf(m).sendCount;
    }

    /**
     * Replaces any running timer for the mode, shows the full count at once, and then ticks once a
     * second. For example, seconds = 60 creates a 60000 ms timer whose ticks show values such as
     * 59s, 58s and so on.
     */
    public void startCodeCountDown(Mode m, int seconds) {
        CodeState st = codeStateOf(m);

        cancelCodeTimer(m);

        st.isCounting = true;
        st.expired = false;
        st.leftSec = seconds;

        updateGetCodeUI(st);

        // seconds is widened to long before multiplying, so large values do not overflow int
        // milliseconds.
        st.timer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction. A tick at 59980 ms shows 59s, and a late
                // tick under 1000 ms gives 0, which ends the countdown early instead of showing
                // "0s".
                long sec = millisUntilFinished / 1000L;
                if (sec <= 0) {
                    finishCountDown(st);
                    return;
                }
                st.leftSec = sec;
                updateGetCodeUI(st);
            }

            @Override
            public void onFinish() {
                finishCountDown(st);
            }
        };
        st.timer.start();
    }

    /**
     * Unlike cancelCodeTimer, this marks the state expired, so the label reads "reget_code"
     * instead of "get_code". Cancelling here as well makes a second call harmless whether it comes
     * from onTick or onFinish.
     */
    private void finishCountDown(CodeState st) {
        if (st.timer != null) {
            st.timer.cancel();
            st.timer = null;
        }
        st.isCounting = false;
        st.leftSec = 0;
        st.expired = true;
        updateGetCodeUI(st);
    }

    /**
     * Stops the timer and restores the plain "get_code" label. It is also the way to unlock the
     * label after a tap when the host decides not to start a countdown.
     */
    public void cancelCodeTimer(Mode m) {
        CodeState st = codeStateOf(m);
        if (st.timer != null) {
            st.timer.cancel();
            st.timer = null;
        }
        st.isCounting = false;
        st.leftSec = 0;
        st.expired = false;
        updateGetCodeUI(st);
    }

    public void cancelAllCodeTimers() {
        cancelCodeTimer(Mode.EMAIL);
        cancelCodeTimer(Mode.PHONE);
    }

    private void updateGetCodeUI(CodeState st) {
        // Returns early before build has created the label, so the timer methods can run at any
        // point.
        if (st == null || st.tvGetCode == null) return;

        if (st.isCounting) {
            st.tvGetCode.setText(st.leftSec + "s");
            st.tvGetCode.setTextColor(0xFF9CA3AF);
            st.tvGetCode.setEnabled(false);
        } else {
            st.tvGetCode.setText(JMLang.getString(st.expired ? "reget_code" : "get_code"));
            st.tvGetCode.setTextColor(0xFF6B7280);
            st.tvGetCode.setEnabled(true);
        }
    }

    /**
     * Colours the active tab and gives it a white rounded background, shows only that mode's input
     * and code row, closes the dropdown and refreshes the active mode's code label.
     */
    private void switchMode(Mode newMode) {
        this.mode = newMode;
        boolean emailMode = this.mode == Mode.EMAIL;
        if (tabEmail != null) {
            tabEmail.setTextColor(emailMode ? 0xFF111827 : 0xFF9CA3AF);
            tabEmail.setBackground(emailMode ? bg(0xFFFFFFFF, realSize(12)) : null);
        }
        if (tabPhone != null) {
            tabPhone.setTextColor(emailMode ? 0xFF9CA3AF : 0xFF111827);
            tabPhone.setBackground(emailMode ? null : bg(0xFFFFFFFF, realSize(12)));
        }
        etEmail.setVisibility(emailMode ? View.VISIBLE : View.GONE);
        phoneAreaRow.setVisibility(emailMode ? View.GONE : View.VISIBLE);
        if (emailCode.codeRow != null)
            emailCode.codeRow.setVisibility(emailMode ? View.VISIBLE : View.GONE);
        if (phoneCode.codeRow != null)
            phoneCode.codeRow.setVisibility(emailMode ? View.GONE : View.VISIBLE);

        hidePhoneDropdown();
        updateGetCodeUI(codeStateOf(mode));
        setErrorText("");
    }

    private void togglePhoneDropdown() {
        // The dropdown only opens in phone mode, even though the phone row is hidden in email mode
        // anyway.
        if (mode != Mode.PHONE) return;
        phoneDropdownOpen = !phoneDropdownOpen;
        if (phoneDropdownOpen) showPhoneDropdown();
        else hidePhoneDropdown();
    }

    private void showPhoneDropdown() {
        if (phoneDropdownWrap == null || overlayRoot == null || phoneAreaRow == null) return;
        if (dropdownMask != null) {
            dropdownMask.setVisibility(View.VISIBLE);
            // bringToFront places the mask above the card, and the list is raised after it, so the
            // list sits on top of the mask and taps on the list reach the list.
            dropdownMask.bringToFront();
        }
        int[] rowInWindow = new int[2];
        phoneAreaRow.getLocationInWindow(rowInWindow);
        int[] overlayInWindow = new int[2];
        overlayRoot.getLocationInWindow(overlayInWindow);
        // Window coordinates of both views are subtracted to get the row's position inside
        // overlayRoot. For example, a row at window (100, 400) inside an overlay at (0, 50) gives
        // left 100, and top 350 plus the row height plus a small gap.
        int left = rowInWindow[0] - overlayInWindow[0];
        int top = rowInWindow[1] - overlayInWindow[1] + phoneAreaRow.getHeight() + realSize(10);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) phoneDropdownWrap.getLayoutParams();
        lp.leftMargin = left;
        lp.topMargin = top;

        int overlayH = overlayRoot.getHeight();
        int listH = (lp.height > 0) ? lp.height : realSize(260);
        // If the list would run past the overlay's bottom, it is lifted to end a small gap above
        // it, but never above the top. For example, with overlay height 600, list height 260 and
        // top 450 (and the gap taken as 10), 710 is over 600, so top becomes 330.
        if (overlayH > 0 && (lp.topMargin + listH) > overlayH) {
            lp.topMargin = Math.max(0, overlayH - listH - realSize(10));
        }

        phoneDropdownWrap.setLayoutParams(lp);

        phoneDropdownWrap.setVisibility(View.VISIBLE);
        phoneDropdownWrap.bringToFront();
    }

    private void hidePhoneDropdown() {
        phoneDropdownOpen = false;
        if (phoneDropdownWrap != null) phoneDropdownWrap.setVisibility(View.GONE);
        if (dropdownMask != null) dropdownMask.setVisibility(View.GONE);
    }

    private void applySelectedCountry() {
        // Both checks are needed: there must be a country to read, and the label views exist only
        // when the area code is shown and build has run.
        if (countries.isEmpty()) return;
        if (tvPhoneArea == null || tvSelectedName == null) return;

        CountryItem c = countries.get(selectedCountryIndex);
        // Strips any stored plus sign and adds one back, matching the format used in the list
        // rows.
        tvPhoneArea.setText("(+" + c.code.replace("+", "") + ")");
        tvSelectedName.setText(c.name);
    }

    private String buildAccountText() {
        return (mode == Mode.EMAIL) ? safe(etEmail) : safe(etPhone);
    }

    /**
     * Email mode has no area code. With the picker hidden, a fixed code is returned; otherwise the
     * selected item's code is returned as stored, plus sign included, unlike the display text.
     */
    private String getAreaCode() {
        if (mode == Mode.EMAIL) return "";
        if (hideAreaCode) {
            return "86";
        }
        CountryItem c = countries.isEmpty() ? null : countries.get(selectedCountryIndex);
        return c != null ? c.code : "";
    }

    private EditText buildEdit(Context context, String hint) {
        EditText e = new EditText(context);
        e.setHint(hint);
        e.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        e.setHintTextColor(0xFF9CA3AF);
        e.setTextColor(0xFF111827);
        e.setPadding(realSize(24), 0, realSize(24), 0);
        e.setBackground(bg(0xFFF6F7FB, realSize(16)));
        return e;
    }

    /**
     * Null items are dropped and the selection returns to the first entry. Rendering is posted to
     * contentLayout, so it happens on the UI thread after the current work; if build has not run
     * yet, the refresh finds no list and the later build renders the countries instead.
     */
    public void setCountries(List<CountryItem> list) {
        countries.clear();
        if (list != null) {
            for (CountryItem item : list) {
                if (item != null) countries.add(item);
            }
        }
        selectedCountryIndex = 0;
        if (contentLayout != null) contentLayout.post(this::refreshCountryDropdown);
    }

    private void refreshCountryDropdown() {
        if (phoneList == null || phoneDropdownWrap == null) return;

        // Clamps the index into range; with an empty list it becomes 0, and applySelectedCountry
        // then returns without touching the labels.
        if (selectedCountryIndex < 0) selectedCountryIndex = 0;
        if (selectedCountryIndex >= countries.size()) selectedCountryIndex = Math.max(0, countries.size() - 1);

        renderCountryList(getContext());

        applySelectedCountry();
    }

    private String safe(EditText e) {
        // A null field gives "", and otherwise the text is trimmed, so input made only of spaces
        // is sent as "".
        return e == null ? "" : String.valueOf(e.getText()).trim();
    }

    /**
     * Shared helper for the solid rounded backgrounds used across the dialog; radius is in pixels.
     */
    public static Drawable bg(int color, int radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(radius);
        return gd;
    }

    /**
     * A country's display name and its dialling code; the code may be stored with or without a
     * leading plus.
     */
    public static class CountryItem {
        public String name, code;

        public CountryItem(String name, String code) {
            this.name = name;
            this.code = code;
        }
    }
}
