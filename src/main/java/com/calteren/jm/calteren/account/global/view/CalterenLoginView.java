/*
 * Builds, entirely in code, a modal login card on a translucent backdrop where the user signs in
 * by email or by phone number with a verification code, and reports each user action to a host
 * through Callback. The host calls setHeadMethods, optionally setCountries, and then build, which
 * clears the content layout and adds the header, method tabs, inputs, one code row per mode, the
 * country dropdown and the login button, then applies the current mode. Two CodeState objects hold
 * each mode's request counter, countdown timer and row views, so the email and phone countdowns
 * run independently. After onGetCode the host drives the countdown through startCodeCountDown or
 * cancelCodeTimer. It receives the entered account, code and area code as arguments of onGetCode
 * and onLogin.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.List;

/**
 * Extends ViewBase with itself as the type argument; the constructor registers each instance under
 * GROUP_ID and the view id the caller passes in.
 */
public class CalterenLoginView extends ViewBase<CalterenLoginView> {
    // ==========================
    // ViewBase identity
    // ==========================
    public static final String GROUP_ID = "hlsdk_view";

    /**
     * Selects which input and which code row are visible and which CodeState is used; a null mode,
     * which stays when no tab is built, is treated like PHONE by switchMode, codeStateOf,
     * currentMediaType and buildAccountText.
     */
    public enum Mode {
        EMAIL,  // 邮箱+验证码
        PHONE   // 国家代码+手机号+验证码
    }

    /**
     * 手机号国家码数据结构
     */
    public static class CountryItem {
        public String name; // 展示名，如：中国 / Vietnam / United State
        public String code; // 国家代码，如：86 / 84 / 1

        public CountryItem(String name, String code) {
            this.name = name;
            this.code = code;
        }
    }

    /**
     * Every call site checks callback for null before calling it, so a view built with a null
     * callback does not throw on taps.
     */
    public interface Callback {
        void onMethodSelected(String method); //方式选择切换回调

        void onClose();

        void onBack();

        //让接入层获取验证码，areaCode 是手机号对应的国家号，邮箱登录时区号为空。account 可能是邮箱或者手机
        void onGetCode(Mode mode,String account, String areaCode);

        void onCountrySelected(CountryItem item);  //手机号国家选择

        void onMediaInput(String mediaType);   //media 只有两种类型 phone 和 email，对应输入框获得焦点时回调

        void onMediaCodeInput(String mediaType); //验证码输入框获得焦点时，通知 mediaType

        /**
         * 点击登录按钮回调
         *
         * @param mode     当前模式：EMAIL / PHONE
         * @param account  邮箱 or 手机号
         * @param code     验证码
         * @param areaCode 手机国家码
         */
        void onLogin(Mode mode, String account, String code, String areaCode);
    }

    private final boolean hideAreaCode; //是否隐藏国家区号
    /**
     * Created once in the constructor through createView; build clears and refills it, so calling
     * build again rebuilds the whole card and reassigns every view field.
     */
    private RelativeLayout contentLayout;

    /**
     * Method keys in display order; only buildTabs reads them, so setHeadMethods must run before
     * build to have any effect.
     */
    private final List<String> headMethods = new ArrayList<>();

    // UI
    private RelativeLayout overlayRoot;
    /**
     * Vertical column holding all visible controls; its child order is the order in which build
     * calls the build* methods.
     */
    private LinearLayout card;
    private View dropdownMask;  //遮罩
    private ImageView ivClose;
    private ImageView ivBack;

    private TextView tabEmail;
    private TextView tabPhone;

    // 内容容器
    private EditText etEmail;

    private LinearLayout phoneAreaRow;
    private TextView tvPhoneArea;
    private EditText etPhone;
    private TextView tvSelectedName;
    private LinearLayout phoneDropdownWrap;
    private ScrollView phoneScroll;
    private LinearLayout phoneList;

    private Button btnLogin;

    // 模式 & 状态
    private Mode mode = null;

    /**
     * Tracks whether the dropdown is open; hidePhoneDropdown clears it on every close path, so the
     * flip in togglePhoneDropdown stays in step with what is shown.
     */
    private boolean phoneDropdownOpen = false;

    /**
     * Copy of the list given to setCountries with null entries dropped; when it is empty, no rows
     * render, no area text is set and getAreaCode returns an empty string in phone mode.
     */
    private final List<CountryItem> countries = new ArrayList<>();
    /**
     * Index into countries; setCountries resets it to 0, refreshCountryDropdown clamps it, and a
     * tap on a row sets it.
     */
    private int selectedCountryIndex = 0;

    private Callback callback;

    /**
     * One state per mode, and switchMode cancels no timer, so an email countdown keeps running and
     * updating its hidden label while the phone tab is shown, and the other way round.
     */
    private final CodeState emailCode = new CodeState();
    private final CodeState phoneCode = new CodeState();

    /**
     * The backdrop color is set on the view itself, so it fills the area behind the centred card;
     * initView runs here, so contentLayout already exists when setCountries posts to it.
     */
    public CalterenLoginView(Activity activity, String viewId,boolean hideAreaCode) {
        super(activity);
        this.hideAreaCode = hideAreaCode;
        setGroupAndViewId(GROUP_ID, viewId);
        // 半透明黑色背景
        setBackgroundColor(Color.parseColor("#80000000"));
        initView(activity);
    }

    /**
     * Anything other than EMAIL, null included, maps to phoneCode.
     */
    private CodeState codeStateOf(Mode m) {
        return (m == Mode.EMAIL) ? emailCode : phoneCode;
    }

    private void initView(Context context) {
        contentLayout = createView(800, 600);
    }

    /**
     * Returns a new solid rounded-rectangle drawable on each call; the radius is in pixels, so
     * callers pass realSize values, and GradientDrawable limits the radius to half the shorter
     * side, which is why realSize(999) draws the small selection dot as a circle.
     */
    public static Drawable bg(int color, int radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    /**
     * Per-mode code state; buildCodeRow fills the view fields, which stay null until build runs,
     * and updateGetCodeUI checks for that.
     */
    private static final class CodeState {
        /**
         * Counts accepted get-code taps for this mode; it rises before onGetCode fires, and
         * nothing in this class resets it, cancelCodeTimer included.
         */
        int sendCount = 0;
        /**
         * True from an accepted get-code tap until finishCountDown or cancelCodeTimer; while true,
         * further taps are ignored.
         */
        boolean isCounting = false;
        /**
         * Seconds left, shown as the label text while counting and updated on each tick.
         */
        long leftSec = 0;
        CountDownTimer timer;
        TextView tvGetCode;
        EditText etCode;
        boolean expired = false;  //超时回到 重新获取验证码
        LinearLayout codeRow;
    }

    /**
     * Null or empty text is ignored, so the call with "" in switchMode shows nothing; any other
     * text appears as a short Toast in this view's context.
     */
    public void setErrorText(String val) {
        if (TextUtils.isEmpty(val)) return;
        // 直接 Toast
        Context ctx = getContext();
        if (ctx != null) {
            Toast.makeText(ctx, val, Toast.LENGTH_SHORT).show();

        }
    }

    // ==========================
    // 对外：构建界面
    // ==========================
    public void build(Callback cb) {
        // Stored before any build* method runs, because the listeners those methods install read
        // this field when they fire.
        this.callback = cb;

        contentLayout.removeAllViews();
        final Context ctx = getContext();
        // ✅ 关键：contentLayout 必须 fill parent
        LinearLayout.LayoutParams rootLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        contentLayout.setLayoutParams(rootLp);
        // 用一个 overlayRoot 做“下拉浮层”定位
        overlayRoot = new RelativeLayout(ctx);
        overlayRoot.setClipChildren(false);
        overlayRoot.setClipToPadding(false);
        contentLayout.addView(overlayRoot, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // 卡片容器
        card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClipChildren(false);
        card.setClipToPadding(false);
        card.setBackground(bg(Color.WHITE, realSize(24)));
        card.setPadding(realSize(10), 0, realSize(10), 0);


        RelativeLayout.LayoutParams cardLp = new RelativeLayout.LayoutParams(
                realSize(700), ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cardLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The card is added before the mask and the dropdown, so both draw above it;
        // showPhoneDropdown also raises them with bringToFront.
        overlayRoot.addView(card, cardLp);

        // ✅ 遮罩：只在下拉展开时拦截触摸，点击空白处收起
        dropdownMask = new View(ctx);
        dropdownMask.setBackgroundColor(Color.TRANSPARENT);
        dropdownMask.setVisibility(View.GONE);
        // The mask stays GONE until showPhoneDropdown; while visible it covers the whole overlay,
        // so a tap anywhere outside the raised dropdown lands here and closes it.
        dropdownMask.setOnClickListener(v -> hidePhoneDropdown());
        overlayRoot.addView(dropdownMask, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Header
        buildHeader(ctx);

        //methods
        buildTabs(ctx); //切换方式

        //phone / email 输入
        buildPhoneArea(ctx);
        // The phone row is added above the email field; switchMode keeps only one of them visible.
        buildEmailArea(ctx);

        // Both code rows go into the card, phone first; switchMode shows only the active mode's
        // row.
        buildCodeRow(ctx, phoneCode);
        buildCodeRow(ctx, emailCode);


        // 手机号下拉（国家/区号选择）
        buildPhoneDropdown(ctx);

        // 登录按钮
        buildLoginAndAgreement(ctx);

        // Fills the name and area text for the current selection; it returns early when countries
        // is empty or the area views were not created.
        applySelectedCountry();

        // mode was set by buildTabs to the first recognised key in headMethods, or kept from an
        // earlier build because buildTabs only fills a null mode; a null mode shows the phone
        // layout.
        switchMode(mode);

        // Both labels are set here because switchMode only refreshes the active mode's label.
        updateGetCodeUI(emailCode);
        updateGetCodeUI(phoneCode);
    }

    /**
     * Builds a fixed-height header with the title image centred at the top, back at the start and
     * close at the end, then adds a divider line below it inside the card.
     */
    private void buildHeader(Context ctx) {
        RelativeLayout header = new RelativeLayout(ctx);
        LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, realSize(80));
        card.addView(header, hLp);


        ImageView ivIcon =new ImageView(ctx);
        ivIcon.setImageResource(R.drawable.calteren_title);
        ivIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);  //  居中并等比例缩放（保持纵横比，完整显示）
        RelativeLayout.LayoutParams llp =
                new RelativeLayout.LayoutParams(realSize(416), realSize(54));
        llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        //设置距离头顶的 间隔
        llp.topMargin = realSize(14);
        header.addView(ivIcon,llp);  //嵌入到 子控件中


        ivClose = new ImageView(ctx);
        ivClose.setScaleType(ImageView.ScaleType.FIT_XY);

        ivClose.setImageResource(R.drawable.calteren_close);
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(
                realSize(60), realSize(60)
        );
        closeLp.addRule(RelativeLayout.ALIGN_PARENT_END);  //靠右
        closeLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        header.addView(ivClose, closeLp);
        // Close and back both stop both countdowns and close the dropdown before telling the host,
        // so no timer keeps changing a dismissed view.
        ivClose.setOnClickListener(v -> {
            cancelAllCodeTimers();
            hidePhoneDropdown();
            if (callback != null) callback.onClose();
        });

        ivBack = new ImageView(ctx);

        ivBack.setScaleType(ImageView.ScaleType.FIT_CENTER);  //  居中并等比例缩放（保持纵横比，完整显示）


        ivBack.setImageResource(R.drawable.back);
        RelativeLayout.LayoutParams backLp = new RelativeLayout.LayoutParams(
                realSize(60), realSize(60)  //外部图片尺寸
        );
        backLp.addRule(RelativeLayout.ALIGN_PARENT_START);  //靠左
        backLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);  //靠近上方协助居中
        //Icon 和 光标协同位置，这里稍微偏移一点
        backLp.leftMargin = -realSize(16);
        header.addView(ivBack, backLp);
        ivBack.setOnClickListener(v -> {
            cancelAllCodeTimers();
            hidePhoneDropdown();
            if (callback != null) callback.onBack();
        });

        View headerLine = new View(ctx);
        headerLine.setBackgroundColor(Color.parseColor("#EEF0F3"));
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, realSize(2)
        );
        // Negative side margins make the divider wider than the card's content area.
        lineLp.leftMargin = -realSize(60);
        lineLp.rightMargin = -realSize(60);
        lineLp.topMargin = realSize(16);
        card.addView(headerLine, lineLp);
    }


    /**
     * Adds one equal-weight tab for each "phone" or "email" key, in list order, skipping nulls and
     * other strings; the first such key fills mode if it is still null. Example: ["email",
     * "phone"] gives an Email tab then a Phone tab, mode EMAIL and count 2, so the grey track is
     * drawn; ["phone"] gives one tab on a transparent track. A repeated key adds another tab, and
     * the field keeps only the last one.
     */
    private void buildTabs(Context ctx) {
        LinearLayout tabs = new LinearLayout(ctx);  //最外层的渲染部分
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(realSize(8), realSize(8), realSize(8), realSize(8));
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, realSize(72)
        );  //切换按钮的高度
        tLp.topMargin = realSize(12);
        card.addView(tabs, tLp);
        int count = 0;

        for (String one : headMethods) {
            if (one != null && one.equals("phone")) {
                count++;  //累计数量 最后用于判断
                // 手机号
                tabPhone = buildTab(ctx, JMLang.getString("phone_login"));
                LinearLayout.LayoutParams phoneTabLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                tabs.addView(tabPhone, phoneTabLp);
                tabPhone.setOnClickListener(v -> {
                    switchMode(Mode.PHONE);
                    if (callback != null) {
                        callback.onMethodSelected("phone");
                    }
                });
                if(mode == null){ //当前如果是空，就把这个渲染上
                    this.mode = Mode.PHONE;
                }
            }

            if (one != null && one.equals("email")) {
                count++;  //累计数量 最后用于判断
                // Email
                tabEmail = buildTab(ctx, JMLang.getString("email_login"));
                LinearLayout.LayoutParams emailTabLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                tabs.addView(tabEmail, emailTabLp);
                tabEmail.setOnClickListener(v -> {
                    switchMode(Mode.EMAIL);
                    if (callback != null) {
                        callback.onMethodSelected("email");
                    }
                });
                if(mode == null){ //当前如果是空，就把这个渲染上
                    mode = Mode.EMAIL;
                }
            }
        }
        if (count > 1) {  // 大于1就是都有
            tabs.setBackground(bg(Color.parseColor("#EEF2F6"), realSize(16)));
        } else {  //只有一个或没有，去掉最外层的颜色（透明白）
            tabs.setBackground(bg(0x00FFFFFF, realSize(16)));
        }
    }

    /**
     * Sets text only; switchMode applies the colour and background according to the active mode.
     */
    private TextView buildTab(Context ctx, String text) {
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    // ==========================
    // Email 区域：邮箱
    // ==========================
    private void buildEmailArea(Context ctx) {
        etEmail = buildEdit(ctx, JMLang.getString("input_account"));
        etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, realSize(100));
        lp.topMargin = realSize(20);
        card.addView(etEmail, lp);

        // Tells the host "email" only when the field gains focus; losing focus sends nothing.
        etEmail.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && callback != null) {
                callback.onMediaInput("email");
            }
        });
        // Each edit re-runs updateLoginBtnState, which keeps the button enabled.
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginBtnState();
            }
        });
    }

    /**
     * Builds one code row, an input then a separator then a get-code label, and stores the row and
     * both views in the given CodeState; that link is how later countdown updates reach this row's
     * label.
     */
    private void buildCodeRow(Context ctx, CodeState state) {
        LinearLayout codeRow = new LinearLayout(ctx);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        codeRow.setGravity(Gravity.CENTER_VERTICAL);
        codeRow.setBackground(bg(Color.parseColor("#F6F7FB"), realSize(16)));
        codeRow.setPadding(realSize(24), 0, realSize(24), 0);

        LinearLayout.LayoutParams crLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, realSize(100)
        );
        crLp.topMargin = realSize(16);
        card.addView(codeRow, crLp);
        state.codeRow = codeRow;
        // 验证码输入
        EditText etCode = new EditText(ctx);
        etCode.setHint(JMLang.getString("empty_captcha"));
        etCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        etCode.setBackgroundColor(Color.TRANSPARENT);
        etCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        etCode.setHintTextColor(Color.parseColor("#9CA3AF"));
        etCode.setTextColor(Color.parseColor("#111827"));
        etCode.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams eLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        codeRow.addView(etCode, eLp);
        state.etCode = etCode;

        // Reports the mode active at focus time through currentMediaType, not this row's own mode;
        // the two agree because the other mode's row is GONE and cannot take focus.
        etCode.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && callback != null) {
                callback.onMediaCodeInput(currentMediaType());
            }
        });

        // 竖线
        View vLine = new View(ctx);
        vLine.setBackgroundColor(Color.parseColor("#E5E7EB"));
        LinearLayout.LayoutParams vLp = new LinearLayout.LayoutParams(realSize(2), realSize(36));
        vLp.leftMargin = realSize(20);
        vLp.rightMargin = realSize(20);
        codeRow.addView(vLine, vLp);

        // 获取验证码
        TextView tvGetCode = new TextView(ctx);

        tvGetCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        tvGetCode.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams gLp = new LinearLayout.LayoutParams(realSize(160), ViewGroup.LayoutParams.WRAP_CONTENT);
        codeRow.addView(tvGetCode, gLp);
        state.tvGetCode = tvGetCode;
        // The tap only marks the state as counting and disables the label without changing its
        // text; no timer starts here, so the label stays disabled until the host calls
        // startCodeCountDown or cancelCodeTimer for this mode.
        tvGetCode.setOnClickListener(v -> {
            if (state.isCounting) return;
            state.isCounting = true;
            tvGetCode.setEnabled(false);

            // Counted before the callback, so getSendCodeCount already includes this request while
            // onGetCode runs.
            state.sendCount++;

            if (callback != null) {
                callback.onGetCode(mode, buildAccountText(), getAreaCode());
            }
        });
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginBtnState();
            }
        });
    }

    // ==========================
    // Phone 区域：区号 + 手机号
    // ==========================
    private void buildPhoneArea(Context ctx) {
        // 区号/国家选择 行
        phoneAreaRow = new LinearLayout(ctx);
        phoneAreaRow.setOrientation(LinearLayout.HORIZONTAL);
        phoneAreaRow.setGravity(Gravity.CENTER_VERTICAL);
        phoneAreaRow.setBackground(bg(Color.parseColor("#F6F7FB"), realSize(16)));
        phoneAreaRow.setPadding(realSize(24), 0, realSize(24), 0);
        LinearLayout.LayoutParams aLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, realSize(100));
        aLp.topMargin = realSize(20);
        card.addView(phoneAreaRow, aLp);

        // When hideAreaCode is true, tvSelectedName and tvPhoneArea are never created and stay
        // null. applySelectedCountry then returns early, the row is not clickable, and getAreaCode
        // sends "86".
        if (!this.hideAreaCode) { //隐藏国家区号的情况 ，就不需要显示 国家选单
            tvSelectedName = new TextView(ctx);
            tvSelectedName.setTextColor(Color.parseColor("#111827"));
            tvSelectedName.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
            LinearLayout.LayoutParams cnLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            phoneAreaRow.addView(tvSelectedName, cnLp);


            tvPhoneArea = new TextView(ctx);
            tvPhoneArea.setTextColor(Color.parseColor("#111827"));
            tvPhoneArea.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
            LinearLayout.LayoutParams arLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            arLp.leftMargin = realSize(16);
            phoneAreaRow.addView(tvPhoneArea, arLp);

            TextView tvArrow = new TextView(ctx);
            tvArrow.setText("▾"); // android 字符
            tvArrow.setTextColor(Color.parseColor("#9CA3AF"));
            tvArrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(20));
            LinearLayout.LayoutParams caLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            caLp.leftMargin = realSize(10);
            phoneAreaRow.addView(tvArrow, caLp);

            // 竖线
            View vLine = new View(ctx);
            vLine.setBackgroundColor(Color.parseColor("#E5E7EB"));
            LinearLayout.LayoutParams vLp = new LinearLayout.LayoutParams(realSize(2), realSize(36));
            vLp.leftMargin = realSize(20);
            vLp.rightMargin = realSize(20);
            phoneAreaRow.addView(vLine, vLp);

        }

        // 手机号输入
        etPhone = new EditText(ctx);
        etPhone.setHint(JMLang.getString("phone_empty"));
        etPhone.setInputType(InputType.TYPE_CLASS_NUMBER);
        etPhone.setBackgroundColor(Color.TRANSPARENT);
        etPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        etPhone.setHintTextColor(Color.parseColor("#9CA3AF"));
        etPhone.setTextColor(Color.parseColor("#111827"));
        etPhone.setPadding(0, 0, 0, 0);

        // Tells the host "phone" only when the number field gains focus.
        etPhone.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && callback != null) {
                callback.onMediaInput("phone");
            }
        });

        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginBtnState();
            }
        });
        // The number field takes the width left after the optional country views, so it fills the
        // row when hideAreaCode left them out.
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        phoneAreaRow.addView(etPhone, pLp);


        if (!this.hideAreaCode) { //如果是不显示国家区号 点击事件无效
            // 点击区号行，展开下拉
            phoneAreaRow.setOnClickListener(v -> togglePhoneDropdown());
        }

    }

    /**
     * 手机号下拉（区号选择）
     * 说明：这里使用 overlayRoot 做浮层定位
     */
    private void buildPhoneDropdown(Context ctx) {
        phoneDropdownWrap = new LinearLayout(ctx);
        phoneDropdownWrap.setOrientation(LinearLayout.VERTICAL);
        phoneDropdownWrap.setBackground(bg(Color.parseColor("#F6F7FB"), realSize(16)));
        phoneDropdownWrap.setPadding(0, realSize(16), realSize(16), realSize(16));
        // Starts hidden; showPhoneDropdown recomputes its margins each time it opens.
        phoneDropdownWrap.setVisibility(View.GONE);

        phoneScroll = new ScrollView(ctx);
        phoneScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        phoneDropdownWrap.addView(phoneScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));

        phoneList = new LinearLayout(ctx);
        phoneList.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView holds one child, so all rows go into phoneList and scroll once they exceed
        // the fixed dropdown height.
        phoneScroll.addView(phoneList, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 初次渲染占位
        renderCountryList(ctx);

        // 放进 overlayRoot（浮层）
        RelativeLayout.LayoutParams wLp = new RelativeLayout.LayoutParams(realSize(560), realSize(260));
        wLp.leftMargin = 0;
        wLp.topMargin = 0;
        // Added to overlayRoot rather than the card, so it floats over the fields below the area
        // row without pushing them down.
        overlayRoot.addView(phoneDropdownWrap, wLp);
    }

    /**
     * Rebuilds every row from countries on each call; the selection dot moves by re-rendering, not
     * by editing existing rows.
     */
    private void renderCountryList(Context ctx) {
        phoneList.removeAllViews();
        for (int i = 0; i < countries.size(); i++) {
            // Copied into an effectively final local so each click listener keeps its own row
            // index.
            int idx = i;
            CountryItem it = countries.get(i);

            RelativeLayout item = new RelativeLayout(ctx);
            item.setPadding(realSize(20), realSize(16), realSize(20), realSize(16));
            item.setBackground(bg(Color.parseColor("#F6F7FB"), realSize(12)));

            LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) iLp.topMargin = realSize(12);
            phoneList.addView(item, iLp);

            LinearLayout left = new LinearLayout(ctx);
            left.setOrientation(LinearLayout.HORIZONTAL);
            left.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams lLp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lLp.addRule(RelativeLayout.ALIGN_PARENT_START);
            lLp.addRule(RelativeLayout.CENTER_VERTICAL);
            item.addView(left, lLp);

            TextView tv = new TextView(ctx);
            // Any "+" in the code is removed and one is added back, so the codes "+84" and "84"
            // both render as "(+84)" after the name.
            tv.setText(it.name + " (+" + it.code.replace("+", "") + ")");
            tv.setTextColor(Color.parseColor("#111827"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
            LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvLp.leftMargin = realSize(16);
            left.addView(tv, tvLp);

            View dot = new View(ctx);
            RelativeLayout.LayoutParams dLp = new RelativeLayout.LayoutParams(realSize(16), realSize(16));
            dLp.addRule(RelativeLayout.ALIGN_PARENT_END);
            dLp.addRule(RelativeLayout.CENTER_VERTICAL);
            item.addView(dot, dLp);

            // Only the selected row's dot is visible and coloured; the others stay INVISIBLE,
            // keeping their layout space.
            boolean selected = (idx == selectedCountryIndex);
            dot.setBackground(bg(
                    selected ? Color.parseColor("#FFCD00") : Color.TRANSPARENT, realSize(999))
            );
            dot.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

            // The order matters: the index is set first, then the area text, then the list is
            // re-rendered to move the dot, then the host gets the chosen item, then the dropdown
            // closes.
            item.setOnClickListener(v -> {
                selectedCountryIndex = idx;
                applySelectedCountry();
                renderCountryList(ctx);

                if (callback != null) {
                    callback.onCountrySelected(countries.get(selectedCountryIndex));
                }
                hidePhoneDropdown();
            });
        }
        // Trailing spacer below the last row.
        View view = new View(ctx);
        LinearLayout.LayoutParams vLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, realSize(10)
        );
        phoneList.addView(view, vLp);
    }

    // ==========================
    // 登录按钮
    // ==========================
    private void buildLoginAndAgreement(Context ctx) {
        btnLogin = new Button(ctx);
        btnLogin.setText(JMLang.getString("login"));
        btnLogin.setAllCaps(false);
        btnLogin.setTextColor(Color.parseColor("#111111"));

        btnLogin.setPadding(0, 0, 0, 0);
        btnLogin.setMinWidth(0);
        btnLogin.setMinimumWidth(0);

        btnLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(34));
        btnLogin.setBackgroundResource(R.drawable.btn_login);
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, realSize(100)
        );
        bLp.topMargin = realSize(26);
        card.addView(btnLogin, bLp);

        // Login fires whenever a callback is set, even with empty fields; account and code are
        // trimmed text, and the code comes from the active mode's row.
        btnLogin.setOnClickListener(v -> {
            if (callback == null) return;
            CodeState cs = codeStateOf(mode);
            callback.onLogin(mode, /* account */ buildAccountText(), /* code */ safe(cs.etCode), /* areaCode */ getAreaCode());
        });
        updateLoginBtnState();
    }

    /**
     * Any mode other than EMAIL, null included, reports "phone".
     */
    private String currentMediaType() {
        return (mode == Mode.EMAIL) ? "email" : "phone";
    }

    /**
     * Accepted get-code taps for the given mode since this view was built; a null mode reads the
     * phone counter.
     */
    public int getSendCodeCount(Mode m) {
        return codeStateOf(m).sendCount;
    }

    // ==========================
    // 验证码倒计时（预留：接入层可调用）
    // ==========================
    public void startCodeCountDown(Mode m, int seconds) {
        // Cancelling first makes a repeated call replace the running timer instead of starting a
        // second one.
        CodeState cs = codeStateOf(m);
        cancelCodeTimer(m);

        cs.isCounting = true;
        cs.expired = false;               // ✅ 新开始倒计时，清过期标记
        cs.leftSec = seconds;
        updateGetCodeUI(cs);

        // The multiply uses a long, so large second counts do not overflow int. onTick truncates:
        // a 60 s count shows 59 on a tick with 59999 ms left, and a tick with under 1000 ms left
        // gives 0 and ends the count early through finishCountDown. Zero or negative seconds make
        // CountDownTimer finish at once, which marks the state expired.
        cs.timer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long ms) {
                long sec = ms / 1000L;
                if (sec <= 0) {
                    // Ending here cancels the timer, so onFinish does not also run.
                    finishCountDown(cs);
                    return;
                }
                cs.leftSec = sec;
                updateGetCodeUI(cs);
            }

            @Override
            public void onFinish() {
                finishCountDown(cs);
            }
        };
        cs.timer.start();
    }

    /**
     * Natural end: clears the timer and marks the state expired, so the idle label offers a new
     * request.
     */
    private void finishCountDown(CodeState cs) {
        if (cs.timer != null) {
            cs.timer.cancel();
            cs.timer = null;
        }
        cs.isCounting = false;
        cs.leftSec = 0;

        // ✅ 关键：倒计时结束 -> 标记过期（允许重新获取验证码）
        cs.expired = true;

        updateGetCodeUI(cs);
    }

    /**
     * Manual stop: unlike finishCountDown it clears expired, so the label returns to its first
     * text; it also works with no running timer and before build, because updateGetCodeUI skips a
     * state without views.
     */
    public void cancelCodeTimer(Mode m) {
        CodeState cs = codeStateOf(m);
        if (cs.timer != null) {
            cs.timer.cancel();
            cs.timer = null;
        }

        cs.isCounting = false;
        cs.leftSec = 0;

        // ✅ 手动取消：恢复为初始的“获取验证码”状态
        cs.expired = false;

        updateGetCodeUI(cs);
    }

    public void cancelAllCodeTimers() {
        cancelCodeTimer(Mode.EMAIL);
        cancelCodeTimer(Mode.PHONE);
    }

    /**
     * Example: counting with leftSec 42 shows "42s", grey and disabled; idle after a natural
     * finish shows the reget_code string, enabled; idle after a cancel shows get_code.
     */
    private void updateGetCodeUI(CodeState cs) {
        if (cs == null || cs.tvGetCode == null) return;

        if (cs.isCounting) {
            cs.tvGetCode.setText(cs.leftSec + "s");
            cs.tvGetCode.setTextColor(Color.parseColor("#9CA3AF"));
            cs.tvGetCode.setEnabled(false);
        } else {
            // ✅ 初始显示 get_code，倒计时结束后显示 reget_code
            cs.tvGetCode.setText(JMLang.getString(!cs.expired ? "get_code":"reget_code"));
            cs.tvGetCode.setTextColor(Color.parseColor("#6B7280"));
            cs.tvGetCode.setEnabled(true);
        }
    }

    // ==========================
    // 切换模式
    // ==========================
    private void switchMode(Mode m) {
        // Sets mode, restyles both tabs, shows one input and one code row, closes the dropdown and
        // refreshes only the active label; it runs only from build and the tab listeners, after
        // etEmail and phoneAreaRow exist.
        mode = m;
        boolean isEmail = (m == Mode.EMAIL);

        if (tabEmail != null) {
            tabEmail.setTextColor(isEmail ? Color.parseColor("#111827") : Color.parseColor("#9CA3AF"));
            tabEmail.setBackground(isEmail ? bg(Color.WHITE, realSize(12)) : null);
        }
        if (tabPhone != null) {
            tabPhone.setTextColor(!isEmail ? Color.parseColor("#111827") : Color.parseColor("#9CA3AF"));
            tabPhone.setBackground(!isEmail ? bg(Color.WHITE, realSize(12)) : null);
        }

        etEmail.setVisibility(isEmail ? View.VISIBLE : View.GONE);
        phoneAreaRow.setVisibility(isEmail ? View.GONE : View.VISIBLE);
        if (emailCode.codeRow != null) emailCode.codeRow.setVisibility(isEmail ? View.VISIBLE : View.GONE);
        if (phoneCode.codeRow != null) phoneCode.codeRow.setVisibility(isEmail ? View.GONE : View.VISIBLE);

        hidePhoneDropdown();
        updateGetCodeUI(codeStateOf(mode)); // ✅ 只刷新当前模式
        updateLoginBtnState();
        setErrorText("");
    }

    // ==========================
    // Dropdown：手机号区号选择
    // ==========================
    private void togglePhoneDropdown() {
        // The dropdown does not open in email mode, where the area row that calls this is hidden.
        if (mode == Mode.EMAIL) return;

        // Flips the flag and shows or hides to match; a close by any other path has already
        // cleared the flag, so the next tap opens again.
        phoneDropdownOpen = !phoneDropdownOpen;
        if (phoneDropdownOpen) showPhoneDropdown();
        else hidePhoneDropdown();
    }

    private void showPhoneDropdown() {
        // Returns without effect if build has not created these views.
        if (phoneDropdownWrap == null || overlayRoot == null || phoneAreaRow == null) return;

        // 遮罩拦截点击空白处
        if (dropdownMask != null) {
            dropdownMask.setVisibility(View.VISIBLE);
            dropdownMask.bringToFront();
        }

        // ✅ 1) 算 anchor 在“窗口坐标”里的位置（用 InWindow）
        int[] anchorInWindow = new int[2];
        phoneAreaRow.getLocationInWindow(anchorInWindow);
        int anchorX = anchorInWindow[0];
        int anchorY = anchorInWindow[1];
        int anchorH = phoneAreaRow.getHeight();

        // ✅ 2) 算 overlayRoot 在“窗口坐标”里的原点
        int[] overlayInWindow = new int[2];
        overlayRoot.getLocationInWindow(overlayInWindow);
        int rootX = overlayInWindow[0];
        int rootY = overlayInWindow[1];

        // ✅ 3) 转成 overlayRoot 内部坐标（这才是 leftMargin/topMargin 的坐标系）
        int x = anchorX - rootX;
        int y = (anchorY - rootY) + anchorH + realSize(10);

        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) phoneDropdownWrap.getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;

        // ✅ 4) 贴边处理：防止 dropdown 掉到屏幕/容器外
        int rootH = overlayRoot.getHeight();
        // Example, with realSize(10) as 10: a 100 high row at window (140, 600) and the overlay at
        // (40, 100) give x 100 and y 610; in an 800 high overlay a 260 high list would reach 870,
        // so topMargin becomes 800 - 260 - 10 = 530. A height of 0 means the overlay is not laid
        // out yet, so no clamping happens.
        int dropH = lp.height > 0 ? lp.height : realSize(260);
        if (rootH > 0 && lp.topMargin + dropH > rootH) {
            lp.topMargin = Math.max(0, rootH - dropH - realSize(10));
        }

        phoneDropdownWrap.setLayoutParams(lp);
        phoneDropdownWrap.setVisibility(View.VISIBLE);
        // Raised after the mask was brought to front, so the list sits above the mask and taps on
        // rows reach the rows.
        phoneDropdownWrap.bringToFront();
    }

    /**
     * Can be called repeatedly and before build; every close path and switchMode use it.
     */
    private void hidePhoneDropdown() {
        phoneDropdownOpen = false;
        if (phoneDropdownWrap != null) phoneDropdownWrap.setVisibility(View.GONE);
        if (dropdownMask != null) dropdownMask.setVisibility(View.GONE);
    }

    /**
     * Needs selectedCountryIndex inside the list; setCountries resets it to 0 and
     * refreshCountryDropdown clamps it before calling here.
     */
    private void applySelectedCountry() {
        if (countries.isEmpty()) return;
        if (tvPhoneArea == null || tvSelectedName == null) return;

        CountryItem it = countries.get(selectedCountryIndex);

        // Strips any "+", so "+84" and "84" both show as "(+84)". getAreaCode still returns the
        // stored code unchanged.
        tvPhoneArea.setText("(+" + it.code.replace("+", "") + ")");
        tvSelectedName.setText(it.name);
    }

    // ==========================
    // 辅助：拼装 account / code
    // ==========================
    private String buildAccountText() {
        // Email mode reads the email field; any other mode, null included, reads the phone field.
        if (mode == Mode.EMAIL) return safe(etEmail);
        return safe(etPhone);
    }

    /**
     * Checks run in order: email mode first, then hideAreaCode, then the list, so email mode
     * returns an empty string even when hideAreaCode is set.
     */
    private String getAreaCode() {
        if (mode == Mode.EMAIL)  //邮箱就是 空
            return "";
        if(this.hideAreaCode){
            return "86";
        }
        if (countries.isEmpty()) return "";
        CountryItem it = countries.get(selectedCountryIndex);
        return (it != null) ? it.code : "";
    }

    // ==========================
    // Helper：统一输入框样式
    // ==========================
    private EditText buildEdit(Context ctx, String hint) {
        EditText et = new EditText(ctx);
        et.setHint(hint);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(30));
        et.setHintTextColor(Color.parseColor("#9CA3AF"));
        et.setTextColor(Color.parseColor("#111827"));
        et.setPadding(realSize(24), 0, realSize(24), 0);
        et.setBackground(bg(Color.parseColor("#F6F7FB"), realSize(16)));
        return et;
    }

    /**
     * Null elements are dropped and the selection goes back to the first entry; the argument
     * itself must not be null, because it is iterated directly. The refresh is posted to the
     * view's message queue; if build has not run by then it returns early, and build later renders
     * the stored list anyway.
     */
    public void setCountries(List<CountryItem> countries) {
        this.countries.clear();
        for (CountryItem t : countries) {
            if (t == null) continue;
            this.countries.add(t);
        }
        this.selectedCountryIndex = 0;
        if (this.contentLayout != null) {
            this.contentLayout.post(this::refreshCountryDropdown);
        }
    }



    /**
     * Replaces the method keys, and null clears them; the change shows only on the next build.
     */
    public void setHeadMethods(List<String> methods) {
        this.headMethods.clear();
        if (methods != null) this.headMethods.addAll(methods);
    }

    /**
     * build / render 后调用：刷新下拉列表 + 选中态 + 选中显示
     */
    private void refreshCountryDropdown() {
        // Returns early before build, when the dropdown views do not exist yet.
        if (phoneList == null || phoneDropdownWrap == null) return;


        if (selectedCountryIndex < 0) selectedCountryIndex = 0;
        // Example: with 3 countries an index of 5 becomes 2, and with an empty list it becomes 0.
        if (selectedCountryIndex >= countries.size()) selectedCountryIndex = Math.max(0, countries.size() - 1);

        renderCountryList(getContext());
        applySelectedCountry();
    }


    // ==========================
    // 工具：安全取文本
    // ==========================
    private void updateLoginBtnState() {
        // Every text watcher and buildLoginAndAgreement come here; the button is kept enabled
        // whatever the fields hold, so the host's onLogin must handle empty values.
        if (btnLogin == null) return;

        // 需求：一直可以点击
        btnLogin.setEnabled(true);
    }

    /**
     * Maps a null view to an empty string and trims the text otherwise.
     */
    private String safe(TextView tv) {
        return (tv == null) ? "" : String.valueOf(tv.getText()).trim();
    }

    /**
     * The more specific EditText overload is the one Java picks for the input fields; it behaves
     * the same as the TextView version.
     */
    private String safe(EditText et) {
        return (et == null) ? "" : String.valueOf(et.getText()).trim();
    }
}
