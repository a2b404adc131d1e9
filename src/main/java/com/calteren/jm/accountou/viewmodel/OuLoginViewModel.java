package com.calteren.jm.accountou.viewmodel;

import android.text.TextUtils;
import android.util.Patterns;

import com.google.gson.JsonObject;
import com.calteren.jm.accountou.OuAccount;
import com.calteren.jm.accountou.api.OuApi;
import com.calteren.jm.accountou.inf.JMLoginCallback;
import com.calteren.jm.accountou.manager.JMAccountLoginManager;
import com.calteren.jm.accountou.view.OuLoginView;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.http.JMCallback;
import com.calteren.jm.base.http.JMHTTP;
import com.calteren.jm.base.http.JMResponse;
import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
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
import com.calteren.jm.ou.model.LoginRequestData;
import com.calteren.jm.ou.model.LoginResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OU login main page view model.
 * Manages login view lifecycle, login flow and analytics tracking.
 * <p>
 * Supports both email and phone login, including:
 * <ul>
 *   <li>Social login (Google, Apple)</li>
 *   <li>Guest login</li>
 *   <li>Local config for head methods</li>
 *   <li>OU Auth via {@link JMAccountLoginManager#startOuLogin} after obtaining channel token</li>
 * </ul>
 *
 */
public class OuLoginViewModel {

    private static final String TAG = "OuLoginViewModel";
    private static final String PAGE_ID = "ouLogin";

    // Login precondition check reason constants
    private static final int REASON_PASS = 0;
    /**
     * These values go out as the numeric "reason" field of login_button_click, so renumbering them
     * changes the reported data.
     */
    private static final int REASON_ACCOUNT_EMPTY = 1;
    private static final int REASON_CODE_EMPTY = 2;
    private static final int REASON_NOT_AGREED = 3;
    private static final int REASON_FORMAT_INVALID = 4;

    private OuLoginView.Config config;

    private Map<String, Object> params;

    private OuLoginView thisView;

    private JMLoginCallback callback;

    /**
     * Open the login home page.
     * Builds the login method config then shows the login view.
     *
     * @param params caller-provided parameters (reserved)
     * @param callback login result callback
     */
    public void onCreate(Map<String, Object> params, JMLoginCallback callback) {
        this.params = params;
        this.callback = callback;

        JMLog.i(TAG, "[onCreate] start ou login home, params=" + StringUtils.objectToJsonString(params));

        if (!JMBase.isActivityAvailable()) {
            JMLog.e(TAG, "[onCreate] activity unavailable, cancel login");
            if (callback != null) {
                // Result 2 is the same code used when the user closes the view.
                callback.onResult(2, "activity unavailable", null, "");
            }
            return;
        }

        // The view must exist before getOuConfig, since showLoginView uses it.
        thisView = new OuLoginView(JMBase.getActivity(), PAGE_ID);

        getOuConfig();
    }

    /** Hide the login view */
    public void hideView(){
        // This does nothing if onCreate returned before creating the view.
        if (thisView != null) {
            ThreadUtil.runOnUI(()->{
                thisView.closeCurrentView();
            });
        }
    }

    /**
     * Obtain the login method config. Currently shows the local default config.
     */
    private void getOuConfig() {
        showWithDefaultConfig();
    }

    /** Show the login view with the local default config */
    private void showWithDefaultConfig() {
        OuLoginView.Config cfg = new OuLoginView.Config();
        cfg.setHeadMethods(resolveHeadMethods());
        this.config = cfg;
        showLoginView();
    }

    /**
     * Resolve the list of login methods to display based on {@link OuAccount#LOGIN_METHODS}.
     * Supported keys: phone, email. Invalid values are ignored.
     * <p>
     * Fallback: if none of the supported keys is valid (empty string / unsupported value only),
     * default to ["phone", "email"].
     */
    private List<String> resolveHeadMethods() {
        String raw = OuAccount.LOGIN_METHODS;
        boolean hasPhone = false;
        boolean hasEmail = false;

        if (raw != null && !raw.isEmpty()) {
            for (String item : raw.split(",")) {
                String key = item.trim().toLowerCase();
                if ("phone".equals(key)) {
                    hasPhone = true;
                } else if ("email".equals(key)) {
                    hasEmail = true;
                }
            }
        }

        List<String> result = new ArrayList<>();
        // Known keys always come out phone first: "email,phone" gives [phone, email], "email"
        // gives [email], and "" or "sms" falls back to both.
        if (!hasPhone && !hasEmail) {
            // Empty or only unsupported values - fall back to default
            result.add("phone");
            result.add("email");
            return result;
        }

        if (hasPhone) {
            result.add("phone");
        }
        if (hasEmail) {
            result.add("email");
        }
        return result;
    }

    /** Inject config into the view, bind callbacks then show the view */
    private void showLoginView() {
        // resolveHeadMethods never returns null, so this only trips when config was not set.
        if (config == null || config.getHeadMethods() == null) {
            JMLog.e(TAG, "[showLoginView] config is null or headMethods is null");
            return;
        }

        JMLog.i(TAG, "[showLoginView] show login view, headMethods=" + config.getHeadMethods());

        // The config is injected before build runs on the UI thread.
        thisView.setConfig(config);
        ThreadUtil.runOnUI(()->{
            JMViewManager.showView(thisView);
            // Report login panel show when the view is presented
            OuAccount.fireEvent("login_panel_show", null);
            thisView.build(new OuLoginView.Callback() {
                @Override
                public void onGetCode(OuLoginView.Mode mode, String email, String token) {
                    OuLoginViewModel.this.getCode(mode, email, token);
                }

                @Override
                public void onLogin(OuLoginView.Mode mode, String email, String code, String token, boolean agreed) {
                    OuLoginViewModel.this.doLogin(mode, email, code, token, agreed);
                }

                @Override
                public void onClose() {
                    // User closed the view without login, treated as cancel
                    JMLog.i(TAG, "[onClose] login view closed by user");
                    // The view is hidden before cancel is reported with result 2.
                    hideView();
                    if (callback != null) {
                        callback.onResult(2, "login cancel", null, "");
                    }
                }

                @Override
                public void onOpenPrivacy() {
                    reportLinkClick("login_private_click", OuAccount.PRIVACY_POLICY_URL);
                    OuLoginViewModel.this.openUrl(OuAccount.PRIVACY_POLICY_URL);
                }

                @Override
                public void onOpenTerms() {
                    reportLinkClick("login_terms_click", OuAccount.SERVICE_PROTOCOL_URL);
                    OuLoginViewModel.this.openUrl(OuAccount.SERVICE_PROTOCOL_URL);
                }

                @Override
                public void onGuestLogin() {
                    OuLoginViewModel.this.doGuestLogin();
                }

                @Override
                public void onSocialLogin(int socialType, String socialTypeStr, boolean agreed) {
                    OuLoginViewModel.this.doSocialLogin(socialType, socialTypeStr, agreed);
                }
            });
        });
    }

    /**
     * Request a verification code. Only phone mode sends a request.
     *
     * @param mode current input mode
     * @param input current text in the input box (email or phone)
     * @param token token passed along with the request
     */
    private void getCode(OuLoginView.Mode mode, String input, String token) {
        JMLog.i(TAG, "[getCode] mode=" + mode);
        if (mode == OuLoginView.Mode.PHONE) {
            if (TextUtils.isEmpty(input)) {
                JMLog.w(TAG, "[getCode] phone is empty");
                // Each local rejection reports a failed send, cancels the code timer and shows an
                // inline error.
                thisView.reportMediaCodeSend(mode, true);
                thisView.cancelCodeTimer();
                thisView.setErrorText(JMLang.getString("phone_empty"));
                return;
            }
            // Only a minimum raw length is enforced before sending a code. The digit and
            // 15-character limits are checked only at login.
            if(input.length()<8){
                JMLog.w(TAG, "[getCode] invalid phone format");
                thisView.reportMediaCodeSend(mode, true);
                thisView.cancelCodeTimer();
                thisView.setErrorText(JMLang.getString("please_enter_right_phone"));
                return;
            }
            sendPhoneCaptcha(input, token);
        }

        // Report media code send event (not failed)
        thisView.reportMediaCodeSend(mode, false);
    }

    public void sendEmailCaptcha(String email){
        JMLog.i(TAG, "[sendEmailCaptcha] request captcha");
    }

    private long captchaRequestStartMs;

    public void sendPhoneCaptcha(String phone, String token){
        JMLog.i(TAG, "[sendPhoneCaptcha] request captcha");
        // The start time lives in a field read by both callbacks. A second request made before the
        // first returns overwrites it.
        captchaRequestStartMs = System.currentTimeMillis();

        String url = OuApi.phoneCaptcha();
        JMLog.i(TAG, "[sendPhoneCaptcha] request captcha for phone login");
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);

        JMHTTP.postForm(url, params, new JMCallback<Object>() {
            @Override
            public void onSuccess(JMResponse<Object> response) {
                long cost = System.currentTimeMillis() - captchaRequestStartMs;
                // Report from the response code here.
                if (response.code == 200) {
                    reportCodeSendResult("phone", "success", null, cost);
                    onCaptchaResult(response);
                } else {
                    reportCodeSendResult("phone", "fail", response.message, cost);
                    thisView.cancelCodeTimer();
                    thisView.setErrorText(response.message);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                JMLog.e(TAG, "[sendPhoneCaptcha] http failure, code=" + code + ", msg=" + msg);
                reportCodeSendResult("phone", "exception", msg,
                        System.currentTimeMillis() - captchaRequestStartMs);
                thisView.cancelCodeTimer();
                thisView.setErrorText(JMLang.getString("net_work_error"));
            }
        }, Object.class);
    }


    private void onCaptchaResult(JMResponse<Object> response){
        JMLog.i(TAG, "[onCaptchaResult] captcha sent=" + StringUtils.objectToJsonString(response));
        // The countdown starts only after the server accepts the request.
        thisView.startCodeCountDown(60); // countdown in seconds
    }

    /**
     * Login button click.
     * Reports login_button_click with the precondition reason before any early-return
     * (account empty, format invalid, verification code empty, agreement not checked).
     *
     * @param mode current input mode
     * @param input current text in the input box (email or phone)
     * @param code verification code, used as the channel token
     * @param token token from the view (unused)
     * @param agreed whether the user ensures agreement
     */
    private void doLogin(OuLoginView.Mode mode, String input, String code, String token, boolean agreed) {
        if(thisView==null){
            return;
        }

        JMLog.i(TAG, "[doLogin] mode=" + mode + ", agreed=" + agreed);

        // The reason is computed and reported before branching, so every click fires
        // login_button_click, including rejected ones.
        int reason = checkLoginReason(mode, input, code, agreed);
        reportButtonClick(mode, reason);

        switch (reason) {
            case REASON_ACCOUNT_EMPTY:
                thisView.setErrorText(JMLang.getString(mode == OuLoginView.Mode.EMAIL ? "input_account" : "phone_empty"));
                return;
            case REASON_CODE_EMPTY:
                thisView.setErrorText(JMLang.getString("empty_captcha"));
                return;
            case REASON_NOT_AGREED:
                // Show the agreement confirmation dialog instead of inline error
                JMLog.w(TAG, "[doLogin] user agreement not checked");
                // Agreement gets a confirmation dialog, not inline error text.
                thisView.showAgreementConfirmDialog();
                return;
            case REASON_FORMAT_INVALID:
                JMLog.w(TAG, "[doLogin] invalid format");
                thisView.setErrorText(JMLang.getString(mode == OuLoginView.Mode.EMAIL
                        ? "please_enter_right_email" : "please_enter_right_phone"));
                return;
            default:
                // REASON_PASS: start the actual OU login flow
                LoginRequestData data = new LoginRequestData();
                data.identity = input;
                // The verification code is sent as the channel token.
                data.channelToken = code;
                // Channel 11 is used for both email and phone code login.
                startOuLogin(11, data);
                return;
        }
    }

    /**
     * Check login preconditions and return the reason constant.
     *
     * @param mode login mode
     * @param input current text in the input box (email or phone)
     * @param code verification code
     * @param agreed whether the user ensures agreement
     * @return one of REASON_ACCOUNT_EMPTY, REASON_CODE_EMPTY, REASON_NOT_AGREED, REASON_FORMAT_INVALID, REASON_PASS
     */
    private int checkLoginReason(OuLoginView.Mode mode, String input, String code, boolean agreed) {
        // The order of checks decides which reason is reported. A blank account wins over
        // everything else. A bad format is reported before an empty code, so "abc" with no code
        // gives REASON_FORMAT_INVALID. Agreement is checked last, so the dialog only appears once
        // the inputs pass.
        if (TextUtils.isEmpty(input)) {
            return REASON_ACCOUNT_EMPTY;
        }
        if (mode == OuLoginView.Mode.EMAIL) {
            if (isInvalidEmail(input)) {
                return REASON_FORMAT_INVALID;
            }
        } else {
            if (isInvalidPhone(input)) {
                return REASON_FORMAT_INVALID;
            }
        }
        if (TextUtils.isEmpty(code)) {
            return REASON_CODE_EMPTY;
        }
        if (!agreed) {
            return REASON_NOT_AGREED;
        }
        return REASON_PASS;
    }

    /** Report login button click analytics event */
    private static void reportButtonClick(OuLoginView.Mode mode, int reason) {
        Map<String, Object> data = new HashMap<>();
        data.put("login_method", mode == OuLoginView.Mode.EMAIL ? "email" : "phone");
        data.put("reason", reason);
        OuAccount.fireEvent("login_button_click", data);
    }

    /**
     * Email login entry; currently only logs.
     *
     * @param email email address
     * @param code verification code
     */
    public void loginEmail(String email, String code) {
        JMLog.i(TAG, "[loginEmail] ou auth with email");
    }

    /**
     * Phone login entry; currently only logs.
     *
     * @param phone phone number
     * @param code verification code
     * @param token token from the view
     */
    public void loginPhone(String phone, String code, String token) {
        JMLog.i(TAG, "[loginPhone] ou auth with phone");

    }

    /**
     * Guest login flow: use the device ID as identity, then call OU Auth.
     */
    private void doGuestLogin() {
        JMLog.i(TAG, "[doGuestLogin] ou auth with guest");
        Map<String, Object> data = new HashMap<>();
        data.put("method", "guest");
        OuAccount.fireEvent("login_method_third_start", data);

        LoginRequestData loginData = new LoginRequestData();
        // Guest login uses the device ID as identity and channel 3. It is not gated on agreement.
        loginData.identity = DevicesUtil.getDeviceID(JMBase.getAppContext());
        loginData.email = "";
        loginData.name = "";
        startOuLogin(3, loginData);
    }

    /**
     * Social login flow.
     *
     * @param socialType social type constant (2=GOOGLE, 6=APPLE; others not supported)
     * @param socialTypeStr social type string
     * @param agreed whether the user ensures agreement
     */
    private void doSocialLogin(int socialType, String socialTypeStr, boolean agreed) {
        JMLog.i(TAG, "[doSocialLogin] channel=" + socialTypeStr);
        // Agreement is checked before login_method_third_start, so a declined agreement fires no
        // event. Unlike doLogin, this shows inline text instead of the dialog.
        if (!agreed) {
            JMLog.w(TAG, "[doLogin] user agreement not checked");
            thisView.setErrorText(JMLang.getString("ensure_agreement_desc"));
            return;
        }

        // Report login_method_third_start before any social handling
        Map<String, Object> startData = new HashMap<>();
        startData.put("method", socialTypeStr);
        OuAccount.fireEvent("login_method_third_start", startData);

        // socialType is passed on unchanged as the OU channel, so 2 and 6 must stay in step with
        // channelToMethod.
        if (2 == socialType) {
            GoogleLogin.getInstance().login(new GoogleLoginCallback() {
                @Override
                public void onSuccess(GoogleLoginResult result) {
                    // 1. Get the Google channel token
                    // 2. Call OU Auth
                    LoginRequestData data = new LoginRequestData();
                    data.email = "";
                    data.name = result.displayName;
                    data.identity = result.id;
                    data.channelToken = result.idToken;
                    // Google login sends an empty email, the display name, the account id as
                    // identity and the ID token as channel token.
                    startOuLogin(socialType, data);
                }

                @Override
                public void onCancel() {
                    JMLog.i(TAG, "[doSocialLogin] google login cancelled");
                    reportThirdResult(socialTypeStr, "cancel", null);
                }

                @Override
                public void onFailed(int code, String msg) {
                    JMLog.e(TAG, "[doSocialLogin] google login failed, code=" + code + ", msg=" + msg);
                    reportThirdResult(socialTypeStr, "fail", msg);
                    if (thisView != null) {
                        thisView.setErrorText(msg);
                    }
                }
            });
        } else if (6 == socialType) {
            FirebaseLogin.getInstance().login(new FirebaseLoginCallback() {
                @Override
                public void onSuccess(AppleLoginResult result) {
                    LoginRequestData data = new LoginRequestData();
                    data.email = result.email;
                    // Apple login uses the email as the name too.
                    data.name = result.email;
                    data.identity = result.identity;
                    data.channelToken = result.idToken;
                    startOuLogin(socialType, data);
                }

                @Override
                public void onCancel() {
                    JMLog.i(TAG, "[doSocialLogin] apple login cancelled");
                    reportThirdResult(socialTypeStr, "cancel", null);
                }

                @Override
                public void onFailed(int code, String msg) {
                    JMLog.e(TAG, "[doSocialLogin] apple login failed, code=" + code + ", msg=" + msg);
                    reportThirdResult(socialTypeStr, "fail", msg);
                    if (thisView != null) {
                        thisView.setErrorText(msg);
                    }
                }
            });
        } else {
            // Unsupported types have already fired the start event but never fire a result event.
            JMLog.w(TAG, "[doSocialLogin] channel not supported yet: " + socialTypeStr);
        }
    }

    /**
     * Trigger OU Auth login through JMAccountLoginManager.
     *
     * @param channel login channel constant
     * @param data request params
     */
    private void startOuLogin(int channel, LoginRequestData data) {
        JMAccountLoginManager.getInstance().startOuLogin(channel, data, new JMLoginCallback() {
            @Override
            public void onResult(int result, String reason, LoginResponseData srcData, String extra) {
                JMLog.i(TAG, "[startOuLogin] result code=" + result + ", msg=" + reason);
                // With no callback set, the whole result is dropped: no analytics, no hide and no
                // error text.
                if (OuLoginViewModel.this.callback != null) {
                    if (result != 0) {
                        // Guest login reports the guest-specific fail result
                        if (channel == 3) {
                            reportGuestThirdResult("fail", false, null, reason);
                        } else if (channelToMethod(channel) != null) {
                            reportThirdResult(channelToMethod(channel), "fail", reason);
                        }
                        if(thisView!=null){
                            thisView.setErrorText(reason);
                        }
                    } else {
                        // Guest login success report, independent of whether the login view is visible
                        if (channel == 3) {
                            // A null srcData reports is_new_account as false and leaves out
                            // account_id.
                            boolean isNewAccount = srcData != null && srcData.isRegister;
                            String accountId = srcData != null ? srcData.accountId : null;
                            reportGuestThirdResult("success", isNewAccount, accountId, null);
                        } else if (channelToMethod(channel) != null) {
                            reportThirdResult(channelToMethod(channel), "success", null);
                        }
                        // The view closes only on success. On failure it stays open with the
                        // reason as its error text.
                        OuLoginViewModel.this.hideView();
                    }
                    // The caller is told after analytics are fired. hideView posts to the UI
                    // thread, so the close may happen after this call.
                    OuLoginViewModel.this.callback.onResult(result, reason, srcData, extra);
                }
            }
        });
    }

    /** Report guest login result (success/fail) with masked accountId */
    private static void reportGuestThirdResult(String result, boolean isNewAccount, String accountId, String errorMsg) {
        Map<String, Object> data = new HashMap<>();
        data.put("method", "guest");
        data.put("result", result);
        if ("fail".equals(result) && errorMsg != null) {
            data.put("fail_reason", errorMsg);
        }
        if ("success".equals(result)) {
            data.put("is_new_account", isNewAccount);
            if (accountId != null) {
                // The account ID is masked before it reaches analytics.
                data.put("account_id", StringUtils.maskByMethod("guest", accountId));
            }
        }
        OuAccount.fireEvent("login_method_third_result", data);
    }

    /**
     * Report verification code send result.
     *
     * @param mediaType "email" / "phone"
     * @param result "success" / "fail" / "exception"
     * @param reason fail/exception reason (null if not applicable)
     * @param costMs backend request duration in ms
     */
    private void reportCodeSendResult(String mediaType, String result, String reason, long costMs) {
        Map<String, Object> data = new HashMap<>();
        data.put("media_type", mediaType);
        data.put("result", result);
        data.put("request_cost_ms", costMs);
        // send_count falls back to 0 when there is no view.
        data.put("send_count", thisView != null ? thisView.getSendCodeCount() : 0);
        // On fail carry "fail_reason"; on exception carry "exception_reason";
        // the other key is set to an empty string
        if ("fail".equals(result) && reason != null) {
            data.put("fail_reason", reason);
            data.put("exception_reason", "");
        } else if ("exception".equals(result) && reason != null) {
            data.put("exception_reason", reason);
            data.put("fail_reason", "");
        }
        OuAccount.fireEvent("login_media_code_send_result", data);
    }

    /** Report login page external link click analytics event (privacy/terms) */
    private static void reportLinkClick(String evtName, String jumpUrl) {
        Map<String, Object> data = new HashMap<>();
        // Fall back to empty string to avoid null value
        data.put("jump_url", jumpUrl != null ? jumpUrl : "");
        OuAccount.fireEvent(evtName, data);
    }

    /** Report third-party login result */
    private static void reportThirdResult(String method, String result, String errorMsg) {
        // An unmapped channel yields a null method, and then no event is fired.
        if (method == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("method", method);
        data.put("result", result);
        if ("fail".equals(result) && errorMsg != null) {
            data.put("fail_reason", errorMsg);
        }
        OuAccount.fireEvent("login_method_third_result", data);
    }

    /** Map login channel constant to analytics method string */
    private static String channelToMethod(int channel) {
        if (channel == 2) {
            return "google";
        }
        if (channel == 6) {
            return "apple";
        }
        return null;
    }

    private static boolean isInvalidEmail(String email) {
        // The email is trimmed before it is matched against Patterns.EMAIL_ADDRESS.
        return TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * After trimming, the phone must be 8 to 15 characters and every one must pass
     * Character.isDigit. "12345678" passes, "1234567" fails and "+12345678" fails on the '+'.
     */
    private static boolean isInvalidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return true;
        }
        String trimmed = phone.trim();
        if (trimmed.length() < 8 || trimmed.length() > 15) {
            return true;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            if (!Character.isDigit(trimmed.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * This falls back to net_work_error when the object is null, has no "message", or the value
     * cannot be read as a string.
     */
    private String errorMsg(JsonObject jsonObject){
        if(jsonObject==null){
            return JMLang.getString("net_work_error");
        }
        try {
            return jsonObject.has(("message")) ? jsonObject.get("message").getAsString() : JMLang.getString("net_work_error");
        }catch (Exception e){
            return JMLang.getString("net_work_error");
        }
    }

    /**
     * Open an external URL in the in-app WebView.
     *
     * @param url target URL, ignored if empty
     */
    private void openUrl(String url) {
        // A null or empty URL is ignored. Load exceptions are logged and not rethrown.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            JMWebManager.getInstance().load(url);
        } catch (Exception e) {
            JMLog.e(TAG, "[openUrl] error: " + e.getMessage());
        }
    }
}
