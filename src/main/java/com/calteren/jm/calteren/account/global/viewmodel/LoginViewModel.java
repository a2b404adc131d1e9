/*
 * Runs a two-page login flow: an entry page offering social, guest and account login, and a login
 * page where an email address or phone number first gets a verification code and then signs in.
 * onCreate must run first, because it stores the app code and result callback, seeds a default
 * region list, starts the region request and shows the entry page. Page callbacks lead to input
 * normalization and validation, captcha requests and login requests. Each server login request is
 * answered by a callback from buildLoginCallback, which reads the token, stores the account,
 * closes the pages and calls CalterenCallback.onSuccess. Flags record which page is attached, so
 * page swaps and closing only remove what is shown, and user steps along the way also fire
 * analytics events through CalteRen.fireEvent.
 */
package com.calteren.jm.calteren.account.global.viewmodel;

import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.http.JMHTTP;
import com.calteren.jm.base.http.account.AccountSigner;
import com.calteren.jm.base.http.account.JMAccountCallback;
import com.calteren.jm.base.http.account.JMAccountResponse;
import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.JMUserDefaultsManager;
import com.calteren.jm.base.utils.ServerTimeUtil;
import com.calteren.jm.base.utils.StringUtils;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.jm.base.view.JMViewManager;
import com.calteren.jm.base.web.JMWebManager;
import com.calteren.jm.firebaselogin.AppleLoginResult;
import com.calteren.jm.firebaselogin.FirebaseLogin;
import com.calteren.jm.firebaselogin.FirebaseLoginCallback;
import com.calteren.jm.googlelogin.GoogleLogin;
import com.calteren.jm.googlelogin.GoogleLoginCallback;
import com.calteren.jm.googlelogin.GoogleLoginResult;
import com.calteren.jm.calteren.account.global.CalteRen;
import com.calteren.jm.calteren.account.global.CalterenCallback;
import com.calteren.jm.calteren.account.global.CalterenLoginResult;
import com.calteren.jm.calteren.account.global.api.CalterenApi;
import com.calteren.jm.calteren.account.global.database.AccountDatabase;
import com.calteren.jm.calteren.account.global.model.Account;
import com.calteren.jm.calteren.account.global.model.CaptchaResult;
import com.calteren.jm.calteren.account.global.model.ConfigResponse;
import com.calteren.jm.calteren.account.global.model.LoginResult;
import com.calteren.jm.calteren.account.global.model.SupportedRegions;
import com.calteren.jm.calteren.account.global.model.TokenPayload;
import com.calteren.jm.calteren.account.global.view.CalterenEntryView;
import com.calteren.jm.calteren.account.global.view.CalterenLoginView;
import com.calteren.jm.linelogin.LineLogin;
import com.calteren.jm.linelogin.LineLoginCallback;
import com.calteren.jm.linelogin.LineLoginResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录入口的 ViewModel。
 *
 * <p>持有登录的页面状态与业务,View 只负责展示与回调,这里负责:
 * <ul>
 *     <li>创建并切换 {@link CalterenEntryView} 与 {@link CalterenLoginView};</li>
 *     <li>校验输入、请求验证码、发起登录;</li>
 *     <li>解析 token、持久化账号、构造 {@link CalterenLoginResult}
 *         成功回调。</li>
 * </ul>
 */
public class LoginViewModel {

    /**
     * Log tag written with every JMLog call in this class.
     */
    private static final String TAG = "CalterenLoginViewModel";
    /**
     * Page ids handed to the CalterenLoginView and CalterenEntryView constructors; each constant
     * is used only for its own page.
     */
    private static final String PAGE_ID_LOGIN = "calterenLogin";
    private static final String PAGE_ID_ENTRY = "calterenEntry";

    // 登录按钮校验失败原因
    private static final int REASON_PASS = 0;
    /**
     * Results of checkLoginReason and of the intercept paths in getCode. The int itself is sent as
     * the "reason" field of login_button_click and login_media_code_send, so changing a value
     * changes what analytics receives. REASON_PASS (0) means the input may be submitted.
     */
    private static final int REASON_ACCOUNT_EMPTY = 1;
    private static final int REASON_CODE_EMPTY = 2;
    private static final int REASON_FORMAT_INVALID = 4;

    /**
     * Gson instances are thread-safe, so this one static instance parses every response body and
     * token payload.
     */
    private static final Gson GSON = new Gson();

    /**
     * Holds the most recent entry page: showEntryView and backToEntry both build a new view each
     * time.
     */
    private CalterenEntryView entryView;
    /**
     * Created on the first showLoginView and then reused, so going back to the entry page and
     * returning shows the same object again.
     */
    private CalterenLoginView loginView;
    /**
     * Set by onCreate and used only in its start log line.
     */
    private String appCode;
    /**
     * Set once a page is attached on the UI thread and cleared when it is removed. Removal checks
     * these flags, so a page that was never shown or is already gone is not removed again.
     */
    private boolean mEntryViewShown = false;
    private boolean mLoginViewShown = false;

    /**
     * Receives the final outcome: onSuccess from notifyLoginSuccess, and onCancel from either
     * page's close button. It is null-checked before each use.
     */
    private CalterenCallback callback;
    /**
     * Created empty in onCreate and later filled only with the head methods in showLoginView.
     * showLoginView does nothing while it is null, which happens only before onCreate.
     */
    private ConfigResponse.Config config;
    /**
     * Region list handed to the login page. It starts with the built-in defaults and is replaced
     * by the server list once that arrives with at least one usable entry.
     */
    private List<CalterenLoginView.CountryItem> cachedCountries = new ArrayList<>();
    /**
     * Start time of the latest captcha request, shared by email and phone. A second request
     * started before the first answers overwrites it, and every reported request_cost_ms is
     * measured from this value.
     */
    private long capitchRequestStartMs;

    /**
     * The steps run in this order so that config exists before any page callback reads it, and the
     * country list has defaults before the region request answers through its callback or fails.
     * The entry page is shown last.
     */
    public void onCreate(String appCode, CalterenCallback callback) {
        this.appCode = appCode;
        this.callback = callback;
        JMLog.i(TAG, "[onCreate] start login entry, appCode=" + appCode);
        this.config = new ConfigResponse.Config();

        setDefaultCountryItem();
        getSupportRegions();
        showEntryView();
    }

    /**
     * Builds a new list instead of clearing the old one, so a list already handed to the login
     * page is not changed in place. The picker receives entries in this order; CA and US share
     * code "1" but stay separate entries.
     */
    private void setDefaultCountryItem() {
        // 默认国家列表，作为 getSupportRegions 返回前的兜底。
        cachedCountries = new ArrayList<>();

        cachedCountries.add(new CalterenLoginView.CountryItem("CN", "86"));
        cachedCountries.add(new CalterenLoginView.CountryItem("HK", "852"));
        cachedCountries.add(new CalterenLoginView.CountryItem("MO", "853"));
        cachedCountries.add(new CalterenLoginView.CountryItem("TW", "886"));
        cachedCountries.add(new CalterenLoginView.CountryItem("PH", "63"));
        cachedCountries.add(new CalterenLoginView.CountryItem("KR", "82"));
        cachedCountries.add(new CalterenLoginView.CountryItem("CA", "1"));
        cachedCountries.add(new CalterenLoginView.CountryItem("MY", "60"));
        cachedCountries.add(new CalterenLoginView.CountryItem("US", "1"));
        cachedCountries.add(new CalterenLoginView.CountryItem("TH", "66"));
        cachedCountries.add(new CalterenLoginView.CountryItem("SG", "65"));
        cachedCountries.add(new CalterenLoginView.CountryItem("ID", "62"));
    }

    // ─── 入口页(calterenEntry)交互回调 ───────────────────────────────────

    private final CalterenEntryView.Callback entryCallback = new CalterenEntryView.Callback() {
        // The selection event is fired before the provider flow starts, so it is recorded even if
        // the user then cancels.
        @Override
        public void onSocialLogin(int channel, String channelName) {
            reportThirdSelect(channelName);
            doSocialLogin(channel, channelName);
        }

        @Override
        public void onCalterenLogin() {
            // Switches to the login page; showLoginView also removes the entry page.
            showLoginView();
        }

        @Override
        public void onGuestLogin() {
            // The guest selection is reported under the method name "guest", the same name
            // doGuestLogin uses for its own events.
            reportThirdSelect("guest");
            doGuestLogin();
        }

        @Override
        public void onOpenTerms() {
            // The tap is reported with the URL before opening it. openUrl skips an empty URL, but
            // the event is still sent.
            reportLinkClick("login_terms_click", CalteRen.SERVICE_PROTOCOL_URL);
            openUrl(CalteRen.SERVICE_PROTOCOL_URL);
        }

        @Override
        public void onOpenPrivacy() {
            reportLinkClick("login_private_click", CalteRen.PRIVACY_POLICY_URL);
            openUrl(CalteRen.PRIVACY_POLICY_URL);
        }

        @Override
        public void onClose() {
            // Both pages are removed before the caller is told, so onCancel arrives with no page
            // of this flow on screen.
            CalteRen.fireEvent("login_cancel", null);
            closeAllViews();
            if (callback != null) {
                callback.onCancel();
            }
        }
    };

    // ─── 登录页(calterenLogin)交互回调 ────────────────────────────────

    private final CalterenLoginView.Callback loginCallback = new CalterenLoginView.Callback() {
        // onGetCode and onLogin pass the raw input through unchanged; normalization and validation
        // happen in getCode and doLogin.
        @Override
        public void onGetCode(CalterenLoginView.Mode mode, String account, String areaCode) {
            getCode(mode, account, areaCode);
        }

        @Override
        public void onLogin(CalterenLoginView.Mode mode, String account, String code, String areaCode) {
            doLogin(mode, account, code, areaCode);
        }

        @Override
        public void onClose() {
            // Same close handling as the entry page, but under its own event name.
            CalteRen.fireEvent("login_jm_cancel", null);
            closeAllViews();
            if (callback != null) {
                callback.onCancel();
            }
        }

        @Override
        public void onBack() {
            // The back step is reported first; backToEntry then swaps the pages on the UI thread.
            CalteRen.fireEvent("login_jm_back", null);
            backToEntry();
        }

        @Override
        public void onCountrySelected(CalterenLoginView.CountryItem item) {
            // A null selection is ignored, and no event is sent.
            if (item == null) {
                return;
            }
            Map<String, Object> params = new HashMap<>();
            // Strips any plus signs and adds one in front, so both "852" and "+852" are reported
            // as "+852".
            params.put("zone_code", "+" + item.code.replace("+", ""));
            CalteRen.fireEvent("login_media_zone_pick", params);
        }

        @Override
        public void onMethodSelected(String methodName) {
            // Pure analytics: the selected method is reported and no state here changes.
            Map<String, Object> params = new HashMap<>();
            params.put("method", methodName);
            CalteRen.fireEvent("login_method_select", params);
        }

        @Override
        public void onMediaInput(String mediaType) {
            Map<String, Object> params = new HashMap<>();
            params.put("media_type", mediaType);
            CalteRen.fireEvent("login_media_input", params);
        }

        @Override
        public void onMediaCodeInput(String mediaType) {
            Map<String, Object> params = new HashMap<>();
            params.put("media_type", mediaType);
            CalteRen.fireEvent("login_media_code_input", params);
        }
    };

    // ─── 视图切换 ────────────────────────────────────────────────────────

    private void showEntryView() {
        // The view is constructed on the calling thread, but attaching it, setting the flag and
        // building its contents happen together on the UI thread. build runs after showView, with
        // the entries from CalteRen.LOGIN_ENTRIES.
        entryView = new CalterenEntryView(JMBase.getActivity(), PAGE_ID_ENTRY);
        ThreadUtil.runOnUI(() -> {
            JMViewManager.showView(entryView);
            mEntryViewShown = true;
            CalteRen.fireEvent("login_panel_show", null);
            entryView.build(CalteRen.LOGIN_ENTRIES, entryCallback);
        });
    }

    private void showLoginView() {
        // config is null only before onCreate has run.
        if (config == null) {
            JMLog.e(TAG, "[showLoginView] config is null");
            return;
        }
        // 将 LOGIN_METHODS 解析为首页 Tab
        config.setHeadMethods(resolveHeadMethods());
        // Created only once. Later calls reuse the view and just refresh its head methods and
        // countries before showing it again.
        if (loginView == null) {
            loginView = new CalterenLoginView(JMBase.getActivity(), PAGE_ID_LOGIN, CalteRen.HIDE_AREA_CODE);
        }
        loginView.setHeadMethods(config.getHeadMethods());
        // Passes the cached list, so a region list loaded earlier is shown. Lists that arrive
        // later reach the page through setZoneCode.
        loginView.setCountries(cachedCountries);
        ThreadUtil.runOnUI(() -> {
            // The entry page is detached inside the same UI-thread task that attaches the login
            // page, so the swap happens in one UI step.
            if (mEntryViewShown && entryView != null) {
                removeViewSync(entryView);
                mEntryViewShown = false;
            }
            JMViewManager.showView(loginView);
            mLoginViewShown = true;
            CalteRen.fireEvent("login_jm_show", null);
            JMLog.i(TAG, "[showLoginView] show login view, headMethods=" + config.getHeadMethods()
                    + ", guestEnabled=" + CalteRen.GUEST_ENABLED);
            // build runs after the view is attached and after the head methods and countries were
            // set above.
            loginView.build(loginCallback);
        });
    }

    private void backToEntry() {
        // Unlike showLoginView, this builds a new entry view each time, while the login view
        // object is kept for later reuse.
        ThreadUtil.runOnUI(() -> {
            if (mLoginViewShown && loginView != null) {
                removeViewSync(loginView);
                mLoginViewShown = false;
            }
            entryView = new CalterenEntryView(JMBase.getActivity(), PAGE_ID_ENTRY);
            JMViewManager.showView(entryView);
            mEntryViewShown = true;
            CalteRen.fireEvent("login_panel_show", null);
            entryView.build(CalteRen.LOGIN_ENTRIES, entryCallback);
        });
    }
    /**
     * Detaches the view straight from its parent ViewGroup rather than through JMViewManager. A
     * null view, or one whose parent is not a ViewGroup, is left as it is.
     */
    private void removeViewSync(View view) {
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
    /**
     * Has no runOnUI wrap of its own. Each page is removed only if its flag says it is attached,
     * and the flag is then cleared, so a second call does nothing.
     */
    private void closeAllViews() {
        if (mLoginViewShown && loginView != null) {
            removeViewSync(loginView);
            mLoginViewShown = false;
        }
        if (mEntryViewShown && entryView != null) {
            removeViewSync(entryView);
            mEntryViewShown = false;
        }
    }

    /**
     * Empty messages are dropped. While the login page is attached the text goes into its error
     * field; otherwise, for example when a social login fails from the entry page, a short Toast
     * is shown.
     */
    private void showError(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (mLoginViewShown && loginView != null) {
            loginView.setErrorText(msg);
            return;
        }
        Toast.makeText(JMBase.getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }

    // ─── 邮箱/手机登录 ──────────────────────────────────────

    private void doLogin(CalterenLoginView.Mode mode, String account, String code, String areaCode) {
        // Login can only be submitted from the login page, so nothing happens if that page was
        // never created.
        if (loginView == null) {
            return;
        }
        JMLog.i(TAG, "[doLogin] mode=" + mode);
        // Normalized before checking and reporting, so full-width input is validated and
        // hex-encoded in its half-width form.
        account = normalizeAscii(account);
        int reason = checkLoginReason(mode, account, code);
        // The click is reported with its reason code whether or not the input passes, so rejected
        // taps also reach analytics.
        reportButtonClick(mode, account, reason);
        switch (reason) {
            case REASON_ACCOUNT_EMPTY:
                loginView.setErrorText(JMLang.getString( mode == CalterenLoginView.Mode.EMAIL ? "input_account" : "phone_empty"));
                return;
            case REASON_CODE_EMPTY:
                loginView.setErrorText(JMLang.getString("empty_captcha"));
                return;
            case REASON_FORMAT_INVALID:
                JMLog.w(TAG, "[doLogin] invalid format");
                loginView.setErrorText(JMLang.getString( mode == CalterenLoginView.Mode.EMAIL ? "please_enter_right_email" : "please_enter_right_phone"));
                return;
            default:
                break;
        }
        // Only REASON_PASS gets here. The mode alone decides between the email and phone requests,
        // and areaCode is used only for phone.
        if (mode == CalterenLoginView.Mode.EMAIL) {
            loginEmail(account, code);
        } else {
            loginPhone(account, code, areaCode);
        }
    }

    /**
     * Checks run in a fixed order, and the first failing one decides the result: the format for
     * the chosen mode, then whether the account is empty, then whether the code is empty. Example:
     * a well-formed email with an empty code returns 2, and a 7-digit phone number returns 4
     * whatever the code is.
     */
    private int checkLoginReason(CalterenLoginView.Mode mode, String account, String code) {
        if (mode == CalterenLoginView.Mode.EMAIL) {
            if (isInvalidEmail(account)) {
                return REASON_FORMAT_INVALID;
            }
        } else {
            if (isInvalidPhone(account)) {
                return REASON_FORMAT_INVALID;
            }
        }
        if (TextUtils.isEmpty(account)) {
            return REASON_ACCOUNT_EMPTY;
        }
        if (TextUtils.isEmpty(code)) {
            return REASON_CODE_EMPTY;
        }
        return REASON_PASS;
    }

    /** 第三方登录方式被点击后立即上报。 */
    private static void reportThirdSelect(String method) {
        Map<String, Object> params = new HashMap<>();
        params.put("method", method);
        CalteRen.fireEvent("login_method_third_select", params);
    }

    /** 登录按钮点击上报。 */
    private static void reportButtonClick(CalterenLoginView.Mode mode, String account, int reason) {
        Map<String, Object> params = new HashMap<>();
        params.put("login_method", mode == CalterenLoginView.Mode.EMAIL ? "email" : "phone");
        params.put("reason", reason);
        // 归一化后输入字符串的 UTF-8 HEX
        params.put("value", toAsciiHex(account));
        CalteRen.fireEvent("login_button_click", params);
    }

    /**
     * intercept is true when local validation stopped the request. send_count is read from the
     * login page, or is 0 when that page does not exist.
     */
    private void reportMediaCodeSend(CalterenLoginView.Mode mode, boolean intercept, int reason, String valueHex) {
        Map<String, Object> params = new HashMap<>();
        params.put("media_type", mode == CalterenLoginView.Mode.EMAIL ? "email" : "phone");
        params.put("intercept", intercept);
        params.put("reason", reason);
        params.put("value", valueHex);
        params.put("send_count", loginView != null ? loginView.getSendCodeCount(mode) : 0);
        CalteRen.fireEvent("login_media_code_send", params);
    }

    /** 输入值 → 字节流 HEX(大写、不带分隔符),为空返回空串。 */
    private static String toAsciiHex(String s) {
        // Each byte, masked to 0..255, is written as two upper-case hex digits, so the output is
        // twice as long as the UTF-8 byte count. Example: "a1" has the bytes 0x61 0x31 and becomes
        // "6131".
        if (s == null || s.isEmpty()) {
            return "";
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 请求验证码。校验失败时上报 intercept=true,校验通过才发起请求并上报 intercept=false。
     */
    private void getCode(CalterenLoginView.Mode mode, String account, String areaCode) {
        JMLog.i(TAG, "[getCode] mode=" + mode);
        // Normalized the same way as in doLogin, so the value that is validated, reported and sent
        // is the half-width, trimmed one.
        account = normalizeAscii(account);
        // Email uses the full format check. The phone branch below checks only for empty input and
        // a minimum length of 8; it does not use the digit-only and 15-character rules of
        // isInvalidPhone.
        if (mode == CalterenLoginView.Mode.EMAIL) {
            if (isInvalidEmail(account)) {
                JMLog.w(TAG, "[getCode] invalid email format");
                reportMediaCodeSend(mode, true, REASON_FORMAT_INVALID, toAsciiHex(account));
                // Each rejection cancels this mode's code timer on the page before the error text
                // is shown.
                loginView.cancelCodeTimer(mode);
                loginView.setErrorText(JMLang.getString("please_enter_right_email"));
                return;
            }
            sendEmailCaptcha(account);
        } else {
            if (TextUtils.isEmpty(account)) {
                JMLog.w(TAG, "[getCode] phone is empty");
                reportMediaCodeSend(mode, true, REASON_ACCOUNT_EMPTY, toAsciiHex(account));
                loginView.cancelCodeTimer(mode);
                loginView.setErrorText(JMLang.getString( "phone_empty"));
                return;
            }
            if (account.length() < 8) {
                JMLog.w(TAG, "[getCode] invalid phone format");
                reportMediaCodeSend(mode, true, REASON_FORMAT_INVALID, toAsciiHex(account));
                loginView.cancelCodeTimer(mode);
                loginView.setErrorText(JMLang.getString( "please_enter_right_phone"));
                return;
            }
            sendPhoneCaptcha(account, areaCode);
        }
        // Reached only after a request was started. intercept=false reports the attempt, while the
        // outcome is reported later from the response callbacks.
        reportMediaCodeSend(mode, false, REASON_PASS, toAsciiHex(account));
    }

    /** 向邮箱发送登录/注册验证码。 */
    public void sendEmailCaptcha(String email) {
        String captchaUrl = CalterenApi.emailCaptcha();
        JMLog.i(TAG, "[sendEmailCaptcha] request captcha for email login");
        // Recorded just before the request so that onCaptchaResult and onFailure can report how
        // long it took.
        capitchRequestStartMs = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("scene", "login_or_register");

        JMHTTP.postFormAccount(captchaUrl, params, new JMAccountCallback<JsonObject>() {
            @Override
            public void onSuccess(JMAccountResponse<JsonObject> response) {
                onCaptchaResult(response, "email");
            }

            @Override
            public void onFailure(int code, String msg) {
                JMLog.e(TAG, "[sendEmailCaptcha] http failure, code=" + code + ", msg=" + msg);
                // A transport failure is reported as "exception", so the message lands in
                // exception_reason. The email timer is cancelled and the generic network error
                // text is shown instead of the raw message.
                reportCodeSendResult("email", "exception", msg, System.currentTimeMillis() - capitchRequestStartMs, getSendCount(CalterenLoginView.Mode.EMAIL));
                loginView.cancelCodeTimer(CalterenLoginView.Mode.EMAIL);
                loginView.setErrorText(JMLang.getString("net_work_error"));
            }
        }, JsonObject.class);
    }

    /** 向手机发送登录/注册验证码。 */
    public void sendPhoneCaptcha(String phone, String zoneCode) {
        String captchaUrl = CalterenApi.phoneCaptcha();
        JMLog.i(TAG, "[sendPhoneCaptcha] request captcha for phone login");
        capitchRequestStartMs = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        // The number is sent with its zone in front. Example: zone "852" and phone "12345678"
        // become "+85212345678".
        params.put("phone_number", "+" + zoneCode + phone);
        params.put("scene", "login_or_register");

        JMHTTP.postFormAccount(captchaUrl, params, new JMAccountCallback<JsonObject>() {
            @Override
            public void onSuccess(JMAccountResponse<JsonObject> response) {
                onCaptchaResult(response, "phone");
            }

            @Override
            public void onFailure(int code, String msg) {
                JMLog.e(TAG, "[sendPhoneCaptcha] http failure, code=" + code + ", msg=" + msg);
                reportCodeSendResult("phone", "exception", msg, System.currentTimeMillis() - capitchRequestStartMs, getSendCount(CalterenLoginView.Mode.PHONE));
                loginView.cancelCodeTimer(CalterenLoginView.Mode.PHONE);
                loginView.setErrorText(JMLang.getString( "net_work_error"));
            }
        }, JsonObject.class);
    }

    private void onCaptchaResult(JMAccountResponse<JsonObject> response, String mediaType) {
        // Measured from the start time shared by both media types.
        long interval = System.currentTimeMillis() - capitchRequestStartMs;
        CalterenLoginView.Mode mode = modeOf(mediaType);
        if (response.isSuccess()) {
            CaptchaResult result = GSON.fromJson(response.data, CaptchaResult.class);
            // If the body parses to null, the countdown falls back to 30 seconds and the code
            // counts as not sent.
            int validAfter = result != null ? result.validAfter : 30;
            boolean sent = result != null && result.sent;
            JMLog.i(TAG, "[onCaptchaResult] captcha sent=" + sent + ", validAfter=" + validAfter);
            if (sent) {
                reportCodeSendResult(mediaType, "success", null, interval, getSendCount(mode));
                loginView.startCodeCountDown(mode, validAfter);
            } else {
                // Not sent: the countdown still starts with validAfter, but the result is reported
                // as "fail" with the generic network error text, and that text is also shown on
                // the page.
                String msg = JMLang.getString("net_work_error");
                reportCodeSendResult(mediaType, "fail", msg, interval, getSendCount(mode));
                loginView.startCodeCountDown(mode, validAfter);
                loginView.setErrorText(msg);
            }
        } else {
            // Server rejection: the message comes from the body's msg field, or is the network
            // error text, and the timer is cancelled instead of started.
            String msg = errorMsg(response.data);
            JMLog.e(TAG, "[onCaptchaResult] captcha failed: " + msg);
            reportCodeSendResult(mediaType, "fail", msg, interval, getSendCount(mode));
            loginView.cancelCodeTimer(mode);
            loginView.setErrorText(msg);

        }
    }

    /**
     * Returns 0 when the login page was never created, so reporting works from any state.
     */
    private int getSendCount(CalterenLoginView.Mode mode) {
        return loginView != null ? loginView.getSendCodeCount(mode) : 0;
    }

    private CalterenLoginView.Mode modeOf(String mediaType) {
        // Any media type other than "email", including null, maps to PHONE.
        return "email".equals(mediaType) ? CalterenLoginView.Mode.EMAIL : CalterenLoginView.Mode.PHONE;
    }

    /** 邮箱 + 验证码登录/注册。 */
    public void loginEmail(String email, String code) {
        String loginUrl = CalterenApi.emailLogin();
        JMLog.i(TAG, "[loginEmail] request email login");
        // login_jm_start is fired before the request is sent; the matching login_jm_result comes
        // from the callback built by buildLoginCallback.
        reportJmStart("email");
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("code", code);

        // 5: 邮箱渠道
        JMHTTP.postFormAccount(loginUrl, params, buildLoginCallback(5), JsonObject.class);
    }

    /** 手机 + 验证码登录/注册。 */
    public void loginPhone(String phone, String code, String zoneCode) {
        String loginUrl = CalterenApi.phoneLogin();
        JMLog.i(TAG, "[loginPhone] request phone login");
        reportJmStart("phone");
        Map<String, String> params = new HashMap<>();
        // Built the same way as the captcha request, so the number sent for login matches the one
        // the code was sent to only if the zone and phone are unchanged.
        params.put("phone_number", "+" + zoneCode + phone);
        params.put("code", code);

        // 11: 手机渠道
        JMHTTP.postFormAccount(loginUrl, params, buildLoginCallback(11), JsonObject.class);
    }

    // ─── 第三方登录(Google / Apple / Line) ───────────────────────────────

    /**
     * 发起第三方登录:拉起对应渠道授权页,取到渠道 token 后换取 calteren token。
     * Google 走 {@link GoogleLogin},Apple 走 {@link FirebaseLogin},Line 走 {@link LineLogin}。
     */
    private void doSocialLogin(int channel, String channelName) {
        // The channel number picks the provider: 2 is Google, 6 is Apple and 9 is Line. Any other
        // value is only logged, with no result event and no change to the UI.
        JMLog.i(TAG, "[doSocialLogin] channel=" + channelName);
        Map<String, Object> params = new HashMap<>();
        params.put("method", channelName);
        CalteRen.fireEvent("login_method_third_start", params);
        if (2 == channel) {
            // Google
            GoogleLogin.getInstance().login(new GoogleLoginCallback() {
                @Override
                public void onSuccess(GoogleLoginResult result) {
                    reportThirdResult(channelName, "success", null);
                    // The provider token is exchanged with the server under the same channel
                    // number, which later picks the method name in the result event and goes into
                    // the success result.
                    loginSocial(result.idToken, channel, channelName);
                }

                @Override
                public void onCancel() {
                    JMLog.i(TAG, "[doSocialLogin] google login cancelled");
                    // A cancelled provider flow only reports the result; the entry page stays as
                    // it is and no error is shown.
                    reportThirdResult(channelName, "cancel", null);
                }

                @Override
                public void onFailed(int code, String msg) {
                    JMLog.e(TAG, "[doSocialLogin] google login failed, code=" + code + ", msg=" + msg);
                    reportThirdResult(channelName, "fail", msg);
                    // The provider's own message is shown; showError drops it if it is empty.
                    showError(msg);
                }
            });
        } else if (6 == channel) {
            // Apple
            FirebaseLogin.getInstance().login(new FirebaseLoginCallback() {
                @Override
                public void onSuccess(AppleLoginResult result) {
                    reportThirdResult(channelName, "success", null);
                    // Apple goes through FirebaseLogin, and its credential id token is what is
                    // exchanged.
                    loginSocial(result.credentialIdToken, channel, channelName);
                }

                @Override
                public void onCancel() {
                    JMLog.i(TAG, "[doSocialLogin] apple login cancelled");
                    reportThirdResult(channelName, "cancel", null);
                }

                @Override
                public void onFailed(int code, String msg) {
                    JMLog.e(TAG, "[doSocialLogin] apple login failed, code=" + code + ", msg=" + msg);
                    reportThirdResult(channelName, "fail", msg);
                    showError(msg);
                }
            });
        } else if (9 == channel) {
            // Line
            doLineLogin(channel, channelName);
        } else {
            JMLog.w(TAG, "[doSocialLogin] channel not supported yet: " + channelName);
        }
    }

    private void doLineLogin(int channel, final String channelName) {
        // Line hands over its access token rather than an id token; loginSocial sends whichever it
        // gets under the same "token" field.
        LineLogin.getInstance().login(new LineLoginCallback() {
            public void onSuccess(LineLoginResult result) {
                reportThirdResult(channelName, "success", null);
                loginSocial(result.accessToken, channel, channelName);
            }

            public void onCancel() {
                JMLog.i(TAG, "[doSocialLogin] line login cancelled");
                reportThirdResult(channelName, "cancel", null);
            }

            public void onFailed(int code, String msg) {
                JMLog.e(TAG, "[doSocialLogin] line login failed, code=" + code + ", msg=" + msg);
                reportThirdResult(channelName, "fail", msg);
                showError(msg);
            }
        });
    }

    /**
     * 用第三方 token 换取 calteren token。
     *
     * @param idToken     渠道侧 id_token / access_token
     * @param channel     渠道常量
     * @param channelName 渠道名
     */
    public void loginSocial(String idToken, int channel, String channelName) {
        // driver carries the channel name as the entry page gave it, and token carries the
        // provider token. reportJmStart uses the same name, while the result event's name comes
        // from channelToLoginMethod(channel).
        String loginUrl = CalterenApi.thirdLogin();
        JMLog.i(TAG, "[loginSocial] request third login, channel=" + channelName);
        Map<String, String> params = new HashMap<>();
        params.put("driver", channelName);
        params.put("token", idToken);
        reportJmStart(channelName);
        JMHTTP.postFormAccount(loginUrl, params, buildLoginCallback(channel), JsonObject.class);
    }

    // ─── 注册/登录回调 ──────────────────────────────────────────────────

    private JMAccountCallback<JsonObject> buildLoginCallback(int channel) {
        // One callback shape serves every server login. channel decides which result event is
        // fired: 3 uses the guest variant, which carries the masked account id. channel is also
        // passed into the success result.
        return new JMAccountCallback<JsonObject>() {
            @Override
            public void onSuccess(JMAccountResponse<JsonObject> response) {
                // Success needs both a success response and a non-empty token. A success response
                // without a token falls through to the failure path below.
                if (response.isSuccess()) {
                    LoginResult result = GSON.fromJson(response.data, LoginResult.class);
                    if (result != null && !TextUtils.isEmpty(result.token)) {
                        TokenPayload payload = parseTokenPayload(result.token);
                        // The user id and name are read from the token payload. If decoding fails,
                        // the id falls back to the body's userId and the name to an empty string.
                        long accountId = payload != null ? payload.userId : result.userId;
                        String name = payload != null ? payload.name : "";
                        JMLog.i(TAG, "[loginCallBack] login success, userId=" + accountId + ", name=" + name);
                        // 3: 游客渠道
                        if (channel == 3) {
                            reportGuestJmResult("success", String.valueOf(accountId), null);
                        } else {
                            reportJmResult(channelToLoginMethod(channel), "success", null);
                        }
                        notifyLoginSuccess(String.valueOf(accountId), result.token, name, channel);
                        return;
                    }
                    JMLog.e(TAG, "[loginCallBack] success response but token is empty");
                }
                // errorMsg returns the body's msg, or the network error text when there is none.
                String msg = errorMsg(response.data);
                JMLog.e(TAG, "[loginCallBack] login failed: " + msg);
                if (channel == 3) {
                    reportGuestJmResult("fail", null, msg);
                } else {
                    reportJmResult(channelToLoginMethod(channel), "fail", msg);
                }
                showError(msg);
            }

            @Override
            public void onFailure(int code, String msg) {
                JMLog.e(TAG, "[loginCallBack] http failure, code=" + code + ", msg=" + msg);
                if (channel == 3) {
                    reportGuestJmResult("fail", null, msg);
                } else {
                    reportJmResult(channelToLoginMethod(channel), "fail", msg);
                }
                // Transport failures always show the generic network error text, while the raw msg
                // goes only into the fail event.
                showError(JMLang.getString("net_work_error"));
            }
        };
    }

    // ─── Link click 上报(login_terms_click / login_private_click) ──────────

    private static void reportLinkClick(String eventId, String jumpUrl) {
        // A null URL is reported as an empty string, so the jump_url key is always present.
        Map<String, Object> params = new HashMap<>();
        params.put("jump_url", jumpUrl == null ? "" : jumpUrl);
        CalteRen.fireEvent(eventId, params);
    }

    // ─── calteren 登录上报(login_jm_*) ────────────────────────────────────────
    private static void reportJmStart(String loginMethod) {
        Map<String, Object> params = new HashMap<>();
        params.put("login_method", loginMethod);
        CalteRen.fireEvent("login_jm_start", params);
    }

    /**
     * fail_reason is added only when the result is "fail" and a reason is given; success events
     * carry only the method and the result.
     */
    private static void reportJmResult(String loginMethod, String result, String failReason) {
        Map<String, Object> params = new HashMap<>();
        params.put("login_method", loginMethod);
        params.put("result", result);
        if ("fail".equals(result) && failReason != null) {
            params.put("fail_reason", failReason);
        }
        CalteRen.fireEvent("login_jm_result", params);
    }

    /** 游客登录的"第三方登录结果"上报。 */
    private static void reportGuestThirdResult(String result, String accountId, String failReason) {
        // Same event as reportThirdResult, but the method is always "guest" and, when an id is
        // given, the account id is added masked by StringUtils.maskByMethod. doGuestLogin calls it
        // with no id.
        Map<String, Object> params = new HashMap<>();
        params.put("method", "guest");
        params.put("result", result);
        if ("fail".equals(result) && failReason != null) {
            params.put("fail_reason", failReason);
        }
        if (accountId != null) {
            params.put("account_id", StringUtils.maskByMethod("guest", accountId));
        }
        CalteRen.fireEvent("login_method_third_result", params);
    }

    /**
     * Guest variant of reportJmResult. The success path passes the account id, which is masked
     * before it is reported.
     */
    private static void reportGuestJmResult(String result, String accountId, String failReason) {
        Map<String, Object> params = new HashMap<>();
        params.put("login_method", "guest");
        params.put("result", result);
        if ("fail".equals(result) && failReason != null) {
            params.put("fail_reason", failReason);
        }
        if (accountId != null) {
            params.put("account_id", StringUtils.maskByMethod("guest", accountId));
        }
        CalteRen.fireEvent("login_jm_result", params);
    }
    /** 验证码发送结果上报。 */
    private static void reportCodeSendResult(String mediaType, String result, String reason,
                                             long costMs, int sendCount) {
        // The reason lands in fail_reason for "fail" and in exception_reason for "exception"; no
        // reason field is added for success. Cost and send count are sent with every result.
        Map<String, Object> params = new HashMap<>();
        params.put("media_type", mediaType);
        params.put("result", result);
        params.put("request_cost_ms", costMs);
        params.put("send_count", sendCount);
        if ("fail".equals(result) && reason != null) {
            params.put("fail_reason", reason);
        } else if ("exception".equals(result) && reason != null) {
            params.put("exception_reason", reason);
        }
        CalteRen.fireEvent("login_media_code_send_result", params);
    }

    private static void reportThirdResult(String method, String result, String failReason) {
        // Without a method name no event is sent at all.
        if (method == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("method", method);
        params.put("result", result);
        if ("fail".equals(result) && failReason != null) {
            params.put("fail_reason", failReason);
        }
        CalteRen.fireEvent("login_method_third_result", params);
    }

    /**
     * Any exception from decoding or JSON parsing is logged and turned into null, and the login
     * callback then uses the body values instead.
     */
    private TokenPayload parseTokenPayload(String token) {
        try {
            String payload = StringUtils.decodeJwtPayload(token);
            return GSON.fromJson(payload, TokenPayload.class);
        } catch (Exception e) {
            JMLog.e(TAG, "[parseTokenPayload] decode payload failed: " + e.getMessage());
            return null;
        }
    }

    // ─── 区域列表 ────────────────────────────────────────────

    private void getSupportRegions() {
        // Requests the region list with no parameters. A failure is only logged and leaves the
        // current list in place.
        String url = CalterenApi.supportedRegions();
        JMLog.i(TAG, "[getSupportRegions] request supported regions");
        JMHTTP.getAccount(url, new HashMap<>(), new JMAccountCallback<JsonObject>() {
            @Override
            public void onSuccess(JMAccountResponse<JsonObject> response) {
                if (response.isSuccess()) {
                    setZoneCode(GSON.fromJson(response.data, SupportedRegions.class));
                } else {
                    JMLog.e(TAG, "[getSupportRegions] error: " + errorMsg(response.data));
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                JMLog.e(TAG, "[getSupportRegions] http failure: " + msg);
            }
        }, JsonObject.class);
    }


    /**
     * The hot list comes first, then the full list, and entries found in both appear twice.
     * Example: hotList [HK] and list [HK, SG] give [HK, HK, SG]. If no usable entry remains, the
     * current list is kept.
     */
    private void setZoneCode(SupportedRegions result) {
        if (result == null) {
            return;
        }
        List<CalterenLoginView.CountryItem> newList = new ArrayList<>();
        appendRegions(newList, result.hotList);
        appendRegions(newList, result.list);
        JMLog.i(TAG, "[setZoneCode] loaded region count=" + newList.size());
        if (!newList.isEmpty()) {
            cachedCountries = newList;
            // If the login page already exists it is updated directly; otherwise showLoginView
            // picks up cachedCountries when it first runs.
            if (loginView != null) {
                loginView.setCountries(newList);
            }
        }
    }

    private void appendRegions(List<CalterenLoginView.CountryItem> out, List<SupportedRegions.Region> regions) {
        if (regions == null) {
            return;
        }
        for (SupportedRegions.Region region : regions) {
            // Entries missing either code are skipped, so a partly filled region never reaches the
            // picker.
            if (region == null || region.countryCode == null || region.phoneCountryCode == null) {
                continue;
            }
            out.add(new CalterenLoginView.CountryItem(region.countryCode, region.phoneCountryCode));
        }
    }

    // ─── 登录成功收尾 ────────────────────────────────────────────────────

    private void notifyLoginSuccess(String identity, String token, String name, int channel) {
        // The history record and the current account id are stored and the token is handed to
        // AccountSigner first. Then both pages are closed, and only after that is the caller
        // notified.
        saveHistoryAccount(identity, token, name, channel);
        JMUserDefaultsManager.getInstance().saveUserDefaults("jm_current_account_id", identity);
        AccountSigner.setAccountToken(token);
        closeAllViews();
        JMLog.i(TAG, "[notifyLoginSuccess] identity=" + identity + ", channel=" + channel);
        if (callback != null) {
            callback.onSuccess(new CalterenLoginResult(identity, token, name, channel));
        }
    }

    private void saveHistoryAccount(String identity, String token, String name, int channel) {
        // Without an id or token nothing is stored, but notifyLoginSuccess still carries on and
        // reports success.
        if (TextUtils.isEmpty(identity) || TextUtils.isEmpty(token)) {
            JMLog.e(TAG, "[saveHistoryAccount] identity or token is empty, skip");
            return;
        }
        final Account account = new Account();
        account.accountId = identity;
        account.name = name;
        account.channel = channel;
        account.token = token;
        // The time comes from ServerTimeUtil in seconds and is stored as a string.
        account.lastLoginTime = String.valueOf(ServerTimeUtil.currentTimeSeconds());
        // The account is final so the lambda can capture it; the database write is handed to
        // ThreadUtil.exec instead of running inline.
        ThreadUtil.exec(() -> AccountDatabase.getInstance(JMBase.getAppContext()).saveAccount(account));
    }

    // ─── 游客登录 ────────────────────────────────────────────────────────

    /**
     * 游客登录：以设备 ID 作为 guest_id 向服务端换取 token。
     */
    private void doGuestLogin() {
        // The guest flow fires the same start and selection events as the social flows, so
        // analytics sees it as a third-party method.
        String loginUrl = CalterenApi.guestLogin();
        JMLog.i(TAG, "[doGuestLogin] request guest login by device");
        Map<String, Object> ev = new HashMap<>();
        ev.put("method", "guest");
        CalteRen.fireEvent("login_method_third_start", ev);
        // 游客本地即时完成，上报第三方登录结果为 success
        reportGuestThirdResult("success", null, null);
        reportJmStart("guest");
        Map<String, String> params = new HashMap<>();
        // The device id is the only credential sent; the answer goes through buildLoginCallback
        // with channel 3.
        params.put("guest_id", DevicesUtil.getDeviceID(JMBase.getAppContext()));
        // 3: 游客渠道
        JMHTTP.postFormAccount(loginUrl, params, buildLoginCallback(3), JsonObject.class);
    }

    // ─── 首页 Tab 解析(根据 CalteRen.LOGIN_METHODS)────────────────────

    /**
     * 根据 {@link CalteRen#LOGIN_METHODS} 解析出首页 Tab 顺序。
     *
     * <ul>
     *   <li>空 / 无法识别 → phone + email（两者）;</li>
     *   <li>有 phone → 包含手机 Tab;</li>
     *   <li>有 email → 包含邮箱 Tab。</li>
     * </ul>
     *
     * @return 去重、有序的 Tab 列表（"phone" / "email"）
     */
    private List<String> resolveHeadMethods() {
        // Entries are split on commas, trimmed and lower-cased, and anything that is not phone or
        // email is ignored. Example: " Email , sms" gives ["email"], and "sms" alone gives both
        // tabs.
        String raw = CalteRen.LOGIN_METHODS;
        boolean hasPhone = false;
        boolean hasEmail = false;
        if (raw != null && !raw.isEmpty()) {
            for (String token : raw.split(",")) {
                String t = token.trim().toLowerCase();
                if ("phone".equals(t)) hasPhone = true;
                else if ("email".equals(t)) hasEmail = true;
            }
        }
        List<String> result = new ArrayList<>();
        if (!hasPhone && !hasEmail) {
            // 空 / 无法识别
            result.add("phone");
            result.add("email");
            return result;
        }
        // The output order is always phone before email, whatever order LOGIN_METHODS lists them
        // in, and each tab appears at most once.
        if (hasPhone) result.add("phone");
        if (hasEmail) result.add("email");
        return result;
    }

    // ─── helpers ────────────────────────────────────────────────────────

    private void openUrl(String url) {
        // Empty URLs are ignored, and exceptions from JMWebManager are logged so a failed open
        // does not break the page callback.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            JMWebManager.getInstance().load(url);
        } catch (Exception e) {
            JMLog.e(TAG, "[openUrl] error: " + e.getMessage());
        }
    }

    private String errorMsg(JsonObject data) {
        try {
            // Only a present, non-null msg is used. A value that getAsString cannot read throws,
            // is logged, and ends in the fallback text.
            if (data != null && data.has("msg") && !data.get("msg").isJsonNull()) {
                return data.get("msg").getAsString();
            }
        } catch (Exception e) {
            JMLog.e(TAG, "[errorMsg] parse error: " + e.getMessage());
        }
        return JMLang.getString("net_work_error");
    }

    // ─── 输入校验 ────────────────────────────────

    /** 全角 ASCII(U+FF01..U+FF5E)转半角,全角空格(U+3000)转普通空格,再去首尾空白;其他字符按原值处理。 */
    private static String normalizeAscii(String s) {
        // null becomes "", so callers can check emptiness and hex-encode without their own null
        // checks.
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 0x3000) {
                sb.append(' ');
            } else if (c >= 0xFF01 && c <= 0xFF5E) {
                // Example: full-width 'Ａ' (U+FF21) minus 0xFEE0 gives 'A' (U+0041), and the
                // full-width digits U+FF10..U+FF19 become 0..9.
                sb.append((char) (c - 0xFEE0));
            } else {
                sb.append(c);
            }
        }
        // Trimming runs after the conversion, so full-width spaces at either end are removed as
        // well.
        return sb.toString().trim();
    }

    /** Email 格式校验。 */
    private static boolean isInvalidEmail(String s) {
        // Empty input counts as invalid. The check uses Android's Patterns.EMAIL_ADDRESS on the
        // trimmed value.
        return TextUtils.isEmpty(s) || !Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches();
    }

    /** 手机号格式校验:8~15 位纯数字(不含 +xx 区号)。 */
    private static boolean isInvalidPhone(String s) {
        // Example: "12345678" passes, "1234-5678" fails on '-', and a 16-digit number fails on
        // length. Character.isDigit also accepts non-ASCII digits that normalizeAscii does not
        // convert.
        if (TextUtils.isEmpty(s)) {
            return true;
        }
        String v = s.trim();
        if (v.length() < 8 || v.length() > 15) {
            return true;
        }
        for (int i = 0; i < v.length(); i++) {
            if (!Character.isDigit(v.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** 渠道常量 → 登录方式名(用于 login_jm_* 上报)。 */
    private static String channelToLoginMethod(int channel) {
        // Maps the channel numbers used by the login requests to the name reported in login_jm_*;
        // any channel not listed here yields "unknown".
        if (channel == 5) {
            return "email";
        } else if (channel == 11) {
            return "phone";
        } else if (channel == 2) {
            return "google";
        } else if (channel == 6) {
            return "apple";
        } else if (channel == 3) {
            return "guest";
        }
        return "unknown";
    }
}
