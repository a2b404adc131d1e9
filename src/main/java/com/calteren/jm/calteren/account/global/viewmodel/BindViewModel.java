/*
 * Runs the dialog that links an email or phone to the current account. show builds a
 * CalterenBindView on the UI thread from channel codes, seeds a country list and refreshes it from
 * the server. It then routes the view's events to handlers that check input, request a captcha and
 * post the bind request. A successful bind decodes the token for user id and name, reports
 * link_account_result and passes a CalterenLoginResult to the callback given to show. The handlers
 * use bindView without a null check, so show's UI runnable must have run before the view can fire
 * them.
 */
package com.calteren.jm.calteren.account.global.viewmodel;

import android.text.TextUtils;
import android.util.Patterns;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.http.JMHTTP;
import com.calteren.jm.base.http.account.JMAccountCallback;
import com.calteren.jm.base.http.account.JMAccountResponse;
import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.JMUserDefaultsManager;
import com.calteren.jm.base.utils.StringUtils;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.jm.base.view.JMViewManager;
import com.calteren.jm.calteren.account.global.CalteRen;
import com.calteren.jm.calteren.account.global.CalterenLoginResult;
import com.calteren.jm.calteren.account.global.api.CalterenApi;
import com.calteren.jm.calteren.account.global.model.CaptchaResult;
import com.calteren.jm.calteren.account.global.model.LoginResult;
import com.calteren.jm.calteren.account.global.model.SupportedRegions;
import com.calteren.jm.calteren.account.global.model.TokenPayload;
import com.calteren.jm.calteren.account.global.view.CalterenBindView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bind flow state machine.
 *
 * <ul>
 *   <li>{@link #show(List, String, BindCallback)} – builds the view and preloads countries (or uses
 *       cache)</li>
 *   <li>onGetCode → POST email_captcha / phone_captcha with scene=bind</li>
 *   <li>onBind → POST email_bind / phone_bind, on success extract userId/name from JWT, report
 *       {@code link_account_result} success, fire callback</li>
 *   <li>onClose / onBack → report {@code link_account_cancel} (for close only) + onClose / onBack callback</li>
 * </ul>
 */
public class BindViewModel {

    private static final String TAG = "BindViewModel";

    /** Source markers for link_account_* events */
    public static final String LINK_FROM_SDK = "SDK";
    public static final String LINK_FROM_GAME = "game";

    /**
     * Terminal events for one show call; onClose and onBack go to the callback captured by the
     * view listener, and onBindSuccess goes through bindCallbackRef.
     */
    public interface BindCallback {
        void onBindSuccess(CalterenLoginResult result);

        void onClose();

        void onBack();
    }

    /**
     * Shared parser that turns each response's JsonObject data into CaptchaResult, LoginResult,
     * SupportedRegions or TokenPayload.
     */
    private static final Gson GSON = new Gson();

    /**
     * Assigned only inside show's UI runnable, so it stays null until that runs; close does not
     * clear it, so late network callbacks still write to the removed view.
     */
    private CalterenBindView bindView;

    /**
     * Set after showView and cleared by close, so a second close skips the removal.
     */
    private boolean mBindViewShown = false;

    private BindCallback outerCallback;

    /**
     * Passed as the "from" field of every link_account event this instance fires; show falls back
     * to LINK_FROM_SDK when given null.
     */
    private String mFrom = LINK_FROM_SDK;

    private long captchaRequestStartMs;

    /**
     * Always replaced by a new list rather than changed in place; the runnable in show and
     * setZoneCode both push it into the view.
     */
    private List<CalterenBindView.CountryItem> cachedCountries = new ArrayList<>();

    /**
     * Read by notifyBindSuccess, which runs from the HTTP callback rather than from the view
     * listener.
     */
    private BindCallback bindCallbackRef;

    // ── Entry ───────────────────────────────────────────────────────────────

    /**
     * Show the bind view.
     *
     * @param channels user-visible channels (5 → email, 11 → phone). Empty → email.
     * @param from     "SDK" or "game"
     * @param callback terminal events
     */
    public void show(List<Integer> channels,
                     String from,
                     BindCallback callback) {
        JMLog.i(TAG, "[show] open bind view, channels=" + channels + ", from=" + from);
        this.mFrom = from != null ? from : LINK_FROM_SDK;
        this.bindCallbackRef = callback;

        // Maps channel codes in order: 5 adds EMAIL, 11 adds PHONE, and null or other codes are
        // skipped. For example, [11, 7] gives [PHONE] and [11, 5] gives [PHONE, EMAIL].
        List<CalterenBindView.Mode> modes = new ArrayList<>();
        boolean hasEmail = false;
        if (channels != null) {
            for (Integer c : channels) {
                if (c == null) continue;
                if (c == 5) {
                    modes.add(CalterenBindView.Mode.EMAIL);
                    hasEmail = true;
                } else if (c == 11) {
                    modes.add(CalterenBindView.Mode.PHONE);
                }
            }
        }
        // A null list, an empty list, or a list with no 5 or 11 all fall back to email only.
        if (modes.isEmpty()) {
            modes.add(CalterenBindView.Mode.EMAIL);
            hasEmail = true;
        }
        // Email is the default whenever it is offered, even when phone comes first; phone is the
        // default only for phone-only lists.
        final CalterenBindView.Mode defaultMode = hasEmail
                ? CalterenBindView.Mode.EMAIL
                : CalterenBindView.Mode.PHONE;

        // Fill default then pull from server in background
        setDefaultCountryItem();
        // The regions reply may arrive before or after the view exists; setZoneCode updates the
        // cache either way, and the runnable below applies the cache when it builds the view, so
        // the view ends up with the newest list.
        getSupportRegions();

        // show returns before bindView is created; any work needing the view has to wait for this
        // runnable.
        ThreadUtil.runOnUI(() -> {
            bindView = new CalterenBindView(JMBase.getActivity(), defaultMode, CalteRen.HIDE_AREA_CODE, modes);
            JMViewManager.showView(bindView);
            mBindViewShown = true;

            bindView.build(new CalterenBindView.Callback() {
                @Override
                public void onGetCode(CalterenBindView.Mode mode, String value, String areaCode) {
                    handleGetCode(mode, value, areaCode);
                }

                @Override
                public void onBind(CalterenBindView.Mode mode, String value, String code, String areaCode) {
                    handleBind(mode, value, code, areaCode);
                }

                // Only a user close reports link_account_cancel; the event is fired before the
                // view is removed.
                @Override
                public void onClose() {
                    // link_account_cancel is reported on user close only
                    reportLinkCancel(mFrom);
                    close();
                    if (callback != null) callback.onClose();
                }

                // Back removes the view like close but reports no analytics event.
                @Override
                public void onBack() {
                    close();
                    if (callback != null) callback.onBack();
                }

                // The selection is not stored; the view passes the area code with each get-code
                // and bind event instead.
                @Override
                public void onCountrySelected(CalterenBindView.CountryItem item) {
                }
            });

            // Apply cached countries if any
            if (!cachedCountries.isEmpty()) {
                bindView.setCountries(cachedCountries);
            }
        });
    }

    /**
     * Stops the view's code countdowns and detaches it from its parent; it fires no callback and
     * no event, so callers report or notify on their own.
     */
    public void close() {
        if (mBindViewShown && bindView != null) {
            bindView.cancelAllCodeTimers();
            if (bindView.getParent() instanceof ViewGroup) {
                ((ViewGroup) bindView.getParent()).removeView(bindView);
            }
            mBindViewShown = false;
        }
    }

    // ── GetCode handler ──────────────────────────────────────────────────────

    private void handleGetCode(CalterenBindView.Mode mode, String raw, String areaCode) {
        // Full-width input is converted to ASCII first, so the empty and email checks see the
        // cleaned value.
        String value = normalizeAscii(raw);
        if (mode == CalterenBindView.Mode.EMAIL) {
            // On a bad email the countdown for this mode is cancelled, so the code button is
            // usable again at once.
            if (TextUtils.isEmpty(value) || isInvalidEmail(value)) {
                bindView.cancelCodeTimer(mode);
                bindView.setErrorText(textOrKey("please_enter_right_email"));
                return;
            }
            sendEmailCaptcha(value);
        } else {
            // Phone input is checked only for emptiness; the area code is not checked here.
            if (TextUtils.isEmpty(value)) {
                bindView.cancelCodeTimer(mode);
                bindView.setErrorText(textOrKey("phone_empty"));
                return;
            }
            sendPhoneCaptcha(value, areaCode);
        }
    }

    private void sendEmailCaptcha(String email) {
        String url = CalterenApi.emailCaptcha();
        JMLog.i(TAG, "[sendEmailCaptcha] request captcha for bind");
        captchaRequestStartMs = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("scene", "bind");

        // onSuccess receives both accepted and rejected replies and leaves the split to
        // onCaptchaResult; onFailure covers transport errors and shows a generic network message.
        JMHTTP.postFormAccount(url, params, new JMAccountCallback<JsonObject>() {
            @Override
            public void onSuccess(JMAccountResponse<JsonObject> response) {
                onCaptchaResult(response, "email");
            }

            @Override
            public void onFailure(int code, String msg) {
                JMLog.e(TAG, "[sendEmailCaptcha] http failure: " + msg);
                bindView.cancelCodeTimer(CalterenBindView.Mode.EMAIL);
                bindView.setErrorText(textOrKey("net_work_error"));
            }
        }, JsonObject.class);
    }

    private void sendPhoneCaptcha(String phone, String areaCode) {
        String url = CalterenApi.phoneCaptcha();
        JMLog.i(TAG, "[sendPhoneCaptcha] request captcha for bind");
        captchaRequestStartMs = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        // The number is sent as plus, area code, then digits: area code "852" and phone "91234567"
        // give "+85291234567".
        params.put("phone_number", "+" + areaCode + phone);
        params.put("scene", "bind");

        JMHTTP.postFormAccount(url, params, new JMAccountCallback<JsonObject>() {
            @Override
            public void onSuccess(JMAccountResponse<JsonObject> response) {
                onCaptchaResult(response, "phone");
            }

            @Override
            public void onFailure(int code, String msg) {
                JMLog.e(TAG, "[sendPhoneCaptcha] http failure: " + msg);
                bindView.cancelCodeTimer(CalterenBindView.Mode.PHONE);
                bindView.setErrorText(textOrKey("net_work_error"));
            }
        }, JsonObject.class);
    }

    /**
     * Shared by both captcha requests; kind selects which mode's countdown is started or
     * cancelled.
     */
    private void onCaptchaResult(JMAccountResponse<JsonObject> response, String kind) {
        CalterenBindView.Mode mode = "email".equals(kind)
                ? CalterenBindView.Mode.EMAIL : CalterenBindView.Mode.PHONE;

        if (response.isSuccess()) {
            CaptchaResult r = GSON.fromJson(response.data, CaptchaResult.class);
            // The 30-second wait applies only when the data cannot be parsed; a parsed reply with
            // validAfter 0 yields a zero countdown.
            int waitSec = r != null ? r.validAfter : 30;
            boolean sent = r != null && r.sent;
            JMLog.i(TAG, "[onCaptchaResult] sent=" + sent + ", validAfter=" + waitSec);
            // The countdown starts even when sent is false, so the user still waits before
            // retrying while the error text shows.
            bindView.startCodeCountDown(mode, waitSec);
            if (!sent) {
                bindView.setErrorText(textOrKey("net_work_error"));
            }
        } else {
            // A rejected reply shows the server's msg, which is empty when data carries none.
            String msg = errorMsg(response.data);
            JMLog.e(TAG, "[onCaptchaResult] failed: " + msg);
            bindView.cancelCodeTimer(mode);
            bindView.setErrorText(msg);
        }
    }

    // ── Bind handler ─────────────────────────────────────────────────────────

    private void handleBind(CalterenBindView.Mode mode, String rawValue, String code, String areaCode) {
        // The captcha code is checked before the account value; failures here only set error text
        // and touch no countdown.
        String value = normalizeAscii(rawValue);
        if (TextUtils.isEmpty(code)) {
            bindView.setErrorText(textOrKey("empty_captcha"));
            return;
        }
        if (mode == CalterenBindView.Mode.EMAIL) {
            if (TextUtils.isEmpty(value) || isInvalidEmail(value)) {
                bindView.setErrorText(textOrKey("please_enter_right_email"));
                return;
            }
            bindEmail(value, code);
        } else {
            if (TextUtils.isEmpty(value)) {
                bindView.setErrorText(textOrKey("phone_empty"));
                return;
            }
            bindPhone(value, code, areaCode);
        }
    }

    /**
     * The start event is reported before the request and uses 5, the same code as the email
     * channel.
     */
    private void bindEmail(String email, String code) {
        String url = CalterenApi.emailBind();
        JMLog.i(TAG, "[bindEmail] request email bind");
        reportLinkStart(mFrom, 5, currentAccountId());
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("code", code);
        JMHTTP.postFormAccount(url, params, buildBindCallback(5), JsonObject.class);
    }

    private void bindPhone(String phone, String code, String areaCode) {
        String url = CalterenApi.phoneBind();
        JMLog.i(TAG, "[bindPhone] request phone bind");
        reportLinkStart(mFrom, 11, currentAccountId());
        Map<String, String> params = new HashMap<>();
        params.put("phone_number", "+" + areaCode + phone);
        params.put("code", code);
        JMHTTP.postFormAccount(url, params, buildBindCallback(11), JsonObject.class);
    }

    /**
     * accountType (5 or 11) is captured so the result event and CalterenLoginResult carry the
     * channel that was bound.
     */
    private JMAccountCallback<JsonObject> buildBindCallback(int accountType) {
        return new JMAccountCallback<JsonObject>() {
            @Override
            public void onSuccess(JMAccountResponse<JsonObject> response) {
                if (response.isSuccess()) {
                    LoginResult r = GSON.fromJson(response.data, LoginResult.class);
                    if (r != null && !TextUtils.isEmpty(r.token)) {
                        TokenPayload payload = parseTokenPayload(r.token);
                        // The user id from the JWT payload wins; the response's own userId is used
                        // only when the token cannot be decoded, and then name is "".
                        long userId = payload != null ? payload.userId : r.userId;
                        // Without a decodable payload the name is empty, matching the user id
                        // fallback above.
                        String name = payload != null ? payload.name : "";
                        JMLog.i(TAG, "[bindCallback] bind success, userId=" + userId
                                + ", name=" + name);
                        CalterenLoginResult bindResult = new CalterenLoginResult(
                                String.valueOf(userId), r.token, name, accountType);
                        // The result event is fired before the callback, so it is recorded even if
                        // the callback closes or changes the flow.
                        reportLinkResult(mFrom, accountType, currentAccountId(),
                                String.valueOf(userId), "success", null);
                        notifyBindSuccess(bindResult);
                        return;
                    }
                    // An accepted reply without a token falls through to the failure path below
                    // and is reported as "fail".
                    JMLog.e(TAG, "[bindCallback] success response but token is empty");
                }
                String msg = errorMsg(response.data);
                JMLog.e(TAG, "[bindCallback] bind failed: " + msg);
                // The linked account id is empty on failure; the fail_reason is the server msg,
                // possibly "".
                reportLinkResult(mFrom, accountType, currentAccountId(), "", "fail", msg);
                bindView.setErrorText(msg);
            }

            @Override
            public void onFailure(int code, String msg) {
                JMLog.e(TAG, "[bindCallback] http failure, code=" + code + " msg=" + msg);
                reportLinkResult(mFrom, accountType, currentAccountId(), "", "fail", msg);
                // The analytics event gets the transport message while the user sees the localized
                // network error.
                bindView.setErrorText(textOrKey("net_work_error"));
            }
        };
    }

    /**
     * The view is not closed here; closing after success is left to the callback.
     */
    private void notifyBindSuccess(CalterenLoginResult result) {
        if (bindCallbackRef != null) {
            bindCallbackRef.onBindSuccess(result);
        }
    }

    // ── Supported regions ───────────────────────────────────────────────────

    private void setDefaultCountryItem() {
        // Offline fallback list used until the server replies; CA and US both carry "1".
        cachedCountries = new ArrayList<>();
        cachedCountries.add(new CalterenBindView.CountryItem("CN", "86"));
        cachedCountries.add(new CalterenBindView.CountryItem("HK", "852"));
        cachedCountries.add(new CalterenBindView.CountryItem("MO", "853"));
        cachedCountries.add(new CalterenBindView.CountryItem("TW", "886"));
        cachedCountries.add(new CalterenBindView.CountryItem("PH", "63"));
        cachedCountries.add(new CalterenBindView.CountryItem("KR", "82"));
        cachedCountries.add(new CalterenBindView.CountryItem("CA", "1"));
        cachedCountries.add(new CalterenBindView.CountryItem("MY", "60"));
        cachedCountries.add(new CalterenBindView.CountryItem("US", "1"));
        cachedCountries.add(new CalterenBindView.CountryItem("TH", "66"));
        cachedCountries.add(new CalterenBindView.CountryItem("SG", "65"));
        cachedCountries.add(new CalterenBindView.CountryItem("ID", "62"));
    }

    /**
     * No query parameters are sent; a failed request is only logged, so the default list stays in
     * place.
     */
    private void getSupportRegions() {
        String url = CalterenApi.supportedRegions();
        Map<String, String> params = new HashMap<>();
        JMHTTP.getAccount(url, params, new JMAccountCallback<JsonObject>() {
            @Override
            public void onSuccess(JMAccountResponse<JsonObject> response) {
                if (response.isSuccess()) {
                    setZoneCode(GSON.fromJson(response.data, SupportedRegions.class));
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                JMLog.e(TAG, "[getSupportRegions] http failure: " + msg);
            }
        }, JsonObject.class);
    }

    /**
     * Hot regions come before the full list and duplicates are kept, so a region in both shows
     * twice. An empty result leaves the previous list unchanged.
     */
    private void setZoneCode(SupportedRegions data) {
        if (data == null) return;
        List<CalterenBindView.CountryItem> list = new ArrayList<>();
        appendRegions(list, data.hotList);
        appendRegions(list, data.list);
        if (!list.isEmpty()) {
            cachedCountries = list;
            if (bindView != null) {
                bindView.setCountries(list);
            }
        }
    }

    private void appendRegions(List<CalterenBindView.CountryItem> dst, List<SupportedRegions.Region> src) {
        if (src == null) return;
        for (SupportedRegions.Region r : src) {
            // Entries missing either code are dropped rather than shown with a blank code.
            if (r == null || r.countryCode == null || r.phoneCountryCode == null) continue;
            dst.add(new CalterenBindView.CountryItem(r.countryCode, r.phoneCountryCode));
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private TokenPayload parseTokenPayload(String token) {
        try {
            String json = StringUtils.decodeJwtPayload(token);
            return GSON.fromJson(json, TokenPayload.class);
        } catch (Exception e) {
            JMLog.e(TAG, "[parseTokenPayload] failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Convert full-width (U+FF01–U+FF5E and U+3000) to ASCII and trim. Applied to the account field.
     */
    private static String normalizeAscii(String s) {
        // null becomes "", which the callers then reject as empty input.
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 0x3000) {
                out.append(' ');
            } else if (c >= 0xFF01 && c <= 0xFF5E) {
                // Subtracting 0xFEE0 moves each full-width form onto its ASCII twin: U+FF20
                // becomes U+0040 '@', and U+FF11 becomes '1'.
                out.append((char) (c - 0xFEE0));
            } else {
                out.append(c);
            }
        }
        // Trimming runs after conversion, so leading or trailing ideographic spaces, already
        // turned into ' ', are removed as well.
        return out.toString().trim();
    }

    private static boolean isInvalidEmail(String email) {
        // Uses Android's built-in email pattern on the trimmed value; empty input counts as
        // invalid.
        return TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Returns "" when data is null, has no msg, or msg is JSON null; a non-primitive msg makes
     * getAsString throw, and that is logged and also returns "".
     */
    private static String errorMsg(JsonObject data) {
        try {
            if (data != null && data.has("msg") && !data.get("msg").isJsonNull()) {
                return data.get("msg").getAsString();
            }
        } catch (Exception e) {
            JMLog.e(TAG, "[errorMsg] parse error: " + e.getMessage());
        }
        return "";
    }

    /**
     * Falls back to the key itself, so a missing "phone_empty" string shows as "phone_empty"
     * rather than blank text.
     */
    private static String textOrKey(String key) {
        String s = JMLang.getString(key);
        return (s != null && !s.isEmpty()) ? s : key;
    }

    // ── Analytics (link_account_*) ──────────────────────────────────────────

    static String currentAccountId() {
        // Source account id for the events, read from user defaults under "jm_current_account_id",
        // or "" when unset.
        return JMUserDefaultsManager.getInstance().getUserDefaults("jm_current_account_id", "");
    }

    /**
     * Each report helper builds a fresh map with at least "from" and hands it to
     * CalteRen.fireEvent under a fixed event name.
     */
    static void reportLinkCall(String from) {
        Map<String, Object> params = new HashMap<>();
        params.put("from", from);
        CalteRen.fireEvent("link_account_call", params);
    }

    static void reportLinkShow(String from) {
        Map<String, Object> params = new HashMap<>();
        params.put("from", from);
        CalteRen.fireEvent("link_account_show", params);
    }

    /**
     * account_type is the channel code, 5 for email or 11 for phone.
     */
    static void reportLinkStart(String from, int linkableType, String sourceAccountId) {
        Map<String, Object> params = new HashMap<>();
        params.put("from", from);
        params.put("account_type", linkableType);
        params.put("account_id", sourceAccountId);
        CalteRen.fireEvent("link_account_start", params);
    }

    static void reportLinkResult(String from, int linkableType, String sourceAccountId,
                                  String linkedAccountId,
                                  String result,
                                  String failReason) {
        Map<String, Object> params = new HashMap<>();
        params.put("from", from);
        params.put("account_type", linkableType);
        params.put("account_id", sourceAccountId);
        params.put("link_account_id", linkedAccountId);
        params.put("result", result);
        // fail_reason is added only for "fail" with a non-null reason; an empty reason is still
        // sent as "".
        if ("fail".equals(result) && failReason != null) {
            params.put("fail_reason", failReason);
        }
        CalteRen.fireEvent("link_account_result", params);
    }

    static void reportLinkCancel(String from) {
        Map<String, Object> params = new HashMap<>();
        params.put("from", from);
        CalteRen.fireEvent("link_account_cancel", params);
    }
}
