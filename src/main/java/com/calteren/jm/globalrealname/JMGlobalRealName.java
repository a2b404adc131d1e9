/*
 * Gates a login on a server-side compliance check and, for Vietnam, collects a follow-up identity
 * form, all through static state. start picks a path by mode: "vn_full" reports pass at once and
 * then opens the OTP form, "birthday_only" queries the status endpoint, and any other mode passes.
 * An empty action from that query opens a birthday picker whose choice is submitted and fed back
 * through handleAction; other actions end the flow. sCurrentCallback marks which caller owns the
 * birthday flow, and each async reply discards itself once close, abort or a newer start has
 * replaced it.
 */
package com.calteren.jm.globalrealname;

import android.text.TextUtils;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.http.JMCallback;
import com.calteren.jm.base.http.JMHTTP;
import com.calteren.jm.base.http.JMResponse;
import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.jm.base.view.JMViewManager;
import com.calteren.jm.globalrealname.api.GlobalRealNameApi;
import com.calteren.jm.globalrealname.model.ComplianceData;
import com.calteren.jm.globalrealname.model.VnRealNameData;
import com.calteren.jm.globalrealname.view.BirthdayView;
import com.calteren.jm.globalrealname.view.VnRealNameView;

import java.util.HashMap;
import java.util.Map;

public final class JMGlobalRealName {

    /**
     * Tag used for every log line written by this class.
     */
    private static final String TAG = "JMGlobalRealName";
    /**
     * Page id handed to the birthday view when it is built.
     */
    private static final String PAGE_ID = "birthday";
    /**
     * Page id handed to the Vietnam OTP view when it is built.
     */
    private static final String PAGE_ID_VN_OTP = "vnOtp";
    /**
     * Value of the response's code that the status, submit and OTP handlers treat as success; any
     * other value is reported as a failure with the server's message.
     */
    private static final int SERVER_CODE_SUCCESS = 200;
    /**
     * Countdown length in seconds passed to the OTP view after a send succeeds.
     */
    private static final int OTP_COUNT_DOWN_SEC = 60;

    /**
     * Owner of the birthday flow, compared by identity in every reply; null means no flow is
     * running, so any late reply is dropped as stale.
     */
    private static volatile GlobalRealNameCallback sCurrentCallback;
    /**
     * Birthday picker currently on screen, or null; isShowing reads it and close, abort and
     * showBirthdayView tear it down.
     */
    private static volatile BirthdayView sBirthdayView;
    /**
     * Vietnam OTP form currently on screen, or null; OTP and submit replies check it and drop
     * themselves when it is gone.
     */
    private static volatile VnRealNameView sVnOtpView;
    /**
     * Guards against a second submit while one is in flight; the same flag is set by
     * submitBirthday and submitVn and reset by close, abort, closeVnOtp and showBirthdayView.
     */
    private static volatile boolean sSubmitting;
    /**
     * Set while an OTP send request is in flight so repeated taps do not send more requests.
     */
    private static volatile boolean sSendingOtp;
    /**
     * Read only when a new OTP view is constructed, so setLandscape has to run before that view is
     * shown to take effect.
     */
    private static volatile boolean sLandscape;
    /**
     * Token saved by showVnOtpView and sent as the Token header by the OTP send and submit calls;
     * cleared when the OTP form closes.
     */
    private static volatile String sVnOtpToken;

    private JMGlobalRealName() {
    }

    /**
     * Must be called before start in "birthday_only" mode, otherwise start reports failure with
     * "compliance host is empty" without any request.
     */
    public static void setHost(String host) {
        GlobalRealNameApi.setHost(host);
    }

    public static void setLandscape(boolean landscape) {
        sLandscape = landscape;
    }

    /**
     * Covers only the birthday picker, not the OTP form; a view that exists but is detached counts
     * as not showing.
     */
    public static boolean isShowing() {
        return sBirthdayView != null && sBirthdayView.isAttachedToWindow();
    }

    /**
     * A null complianceMode matches neither mode string and so passes directly; in "vn_full" the
     * callback gets its pass before the OTP form appears and never hears from the OTP flow.
     */
    public static void start(String complianceMode, String token, GlobalRealNameCallback callback) {
        JMLog.i(TAG, "[start] complianceMode=" + complianceMode);
        if ("vn_full".equals(complianceMode)) {
            JMLog.i(TAG, "[start] vn_full, pass login + show vn otp view async");
            notifyPass(callback);
            showVnOtpView(token);
            return;
        }
        if (!"birthday_only".equals(complianceMode)) {
            JMLog.i(TAG, "[start] compliance mode is not birthday_only, pass directly");
            notifyPass(callback);
            return;
        }
        if (!GlobalRealNameApi.hasHost()) {
            JMLog.e(TAG, "[start] host is not injected");
            notifyFailed(callback, "compliance host is empty");
            return;
        }
        // The new caller becomes the owner before the query is sent, so a reply belonging to the
        // earlier caller fails the identity check and is discarded.
        GlobalRealNameCallback previousCallback = sCurrentCallback;
        sCurrentCallback = callback;
        // Only a caller whose birthday view is still showing has not had its result yet.
        if (previousCallback != null && previousCallback != callback && isShowing()) {
            notifyCancel(previousCallback);
        }
        // If the earlier picker is still showing, showBirthdayView closes it later; since
        // ownership already moved, that path does not cancel the earlier caller a second time.
        queryStatus(token, callback);
    }

    /**
     * Clears ownership without notifying anyone; every caller of close sends the matching result
     * itself right after.
     */
    public static void close() {
        ThreadUtil.runOnUI(() -> {
            if (sBirthdayView != null) {
                sBirthdayView.closeCurrentView();
                sBirthdayView = null;
            }
            sCurrentCallback = null;
            sSubmitting = false;
        });
    }

    /**
     * Unlike close, tells the current owner it was cancelled and also tears down the OTP form and
     * all its state.
     */
    public static void abort() {
        ThreadUtil.runOnUI(() -> {
            // The owner is cleared before notifying so that replies arriving afterwards see no
            // owner and are dropped.
            if (sCurrentCallback != null) {
                GlobalRealNameCallback callback = sCurrentCallback;
                sCurrentCallback = null;
                notifyCancel(callback);
            }
            if (sBirthdayView != null) {
                sBirthdayView.closeCurrentView();
                sBirthdayView = null;
            }
            if (sVnOtpView != null) {
                // The countdown timer is stopped before the view is closed and released.
                sVnOtpView.cancelOtpTimer();
                sVnOtpView.closeCurrentView();
                sVnOtpView = null;
            }
            sVnOtpToken = null;
            sSendingOtp = false;
            sSubmitting = false;
        });
    }

    /**
     * The token is sent as-is, or as an empty string when null, in the Token header.
     */
    private static void queryStatus(String token, GlobalRealNameCallback callback) {
        JMLog.i(TAG, "[queryStatus] begin query compliance status");
        JMHTTP.newCall(GlobalRealNameApi.statusUrl())
                .get()
                .header("Token", token == null ? "" : token)
                .enqueue(new JMCallback<ComplianceData>() {
                    @Override
                    public void onSuccess(JMResponse<ComplianceData> response) {
                        // Identity check: a newer start, close or abort has changed the owner, so
                        // this reply no longer belongs to a live flow.
                        if (sCurrentCallback != callback) {
                            JMLog.w(TAG, "[queryStatus] stale response, discard (flow interrupted/superseded)");
                            return;
                        }
                        // A missing response or missing data body counts as failure even if the
                        // request itself succeeded.
                        if (response == null || response.data == null) {
                            JMLog.e(TAG, "[queryStatus] response data is null");
                            notifyFailed(callback, "compliance status data is null");
                            return;
                        }
                        if (response.code != SERVER_CODE_SUCCESS) {
                            JMLog.e(TAG, "[queryStatus] failed, code=" + response.code
                                    + ", msg=" + response.message);
                            notifyFailed(callback, response.message);
                            return;
                        }
                        // submitted=false lets an empty action open the birthday picker instead of
                        // failing.
                        handleAction(response.data, token, callback, false);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        if (sCurrentCallback != callback) {
                            JMLog.w(TAG, "[queryStatus] stale failure, discard (flow interrupted/superseded)");
                            return;
                        }
                        JMLog.e(TAG, "[queryStatus] http failure, code=" + code + ", msg=" + message);
                        notifyFailed(callback, message);
                    }
                }, ComplianceData.class);
    }

    /**
     * submitted distinguishes the first status reply from the reply to a birthday submit; for
     * example an empty action first opens the picker, but an empty action after submit closes it
     * and reports failure so the user is not asked again in a loop.
     */
    private static void handleAction(ComplianceData data, String token, GlobalRealNameCallback callback,
                                     boolean submitted) {
        if (sCurrentCallback != callback) {
            JMLog.w(TAG, "[handleAction] stale, discard (flow interrupted/superseded)");
            return;
        }
        String action = data.action;
        JMLog.i(TAG, "[handleAction] action=" + action
                + ", region=" + data.region
                + ", needCheck=" + data.needCheck
                + ", isAdult=" + data.isAdult);
        if (TextUtils.isEmpty(action)) {
            if (submitted) {
                JMLog.e(TAG, "[handleAction] action still empty after submit, abort");
                close();
                notifyFailed(callback, "compliance action is empty after submit");
                return;
            }
            showBirthdayView(token, callback);
            return;
        }
        // Apart from "blocked", every action, including unrecognised ones, closes the picker and
        // reports pass; "blocked" reports the server's msg to the caller instead.
        switch (action) {
            case "allow":
                JMLog.i(TAG, "[handleAction] allow, pass");
                close();
                notifyPass(callback);
                break;
            case "wait_consent":
                JMLog.w(TAG, "[handleAction] action=wait_consent not implemented yet, pass. parentConsentStatus="
                        + data.parentConsentStatus + ", parentEmail=" + data.parentEmail);
                close();
                notifyPass(callback);
                break;
            case "blocked":
                JMLog.i(TAG, "[handleAction] blocked, msg=" + data.msg);
                close();
                notifyBlocked(callback, data.msg);
                break;
            case "jump":
                JMLog.w(TAG, "[handleAction] action=jump not implemented yet, pass. jumpUrl=" + data.jumpUrl);
                close();
                notifyPass(callback);
                break;
            default:
                JMLog.w(TAG, "[handleAction] unknown action: " + action + ", pass");
                close();
                notifyPass(callback);
                break;
        }
    }

    private static void showBirthdayView(String token, GlobalRealNameCallback callback) {
        ThreadUtil.runOnUI(() -> {
            // Reached when a newer start arrives while an older picker is still up; the old owner
            // is cancelled only if start has not already replaced it, and the submit flag is reset
            // for the fresh view.
            if (isShowing()) {
                JMLog.w(TAG, "[showBirthdayView] birthday view already showing, abort previous and show new");
                if (sCurrentCallback != null && sCurrentCallback != callback) {
                    GlobalRealNameCallback previousCallback = sCurrentCallback;
                    sCurrentCallback = null;
                    notifyCancel(previousCallback);
                }
                if (sBirthdayView != null) {
                    sBirthdayView.closeCurrentView();
                    sBirthdayView = null;
                }
                sSubmitting = false;
            }

            // Fails the caller without creating a view when no activity is available; ownership is
            // left as it was.
            if (JMBase.getActivity() == null) {
                JMLog.e(TAG, "[showBirthdayView] activity is null, cannot show birthday view");
                notifyFailed(callback, "activity is null");
                return;
            }

            JMLog.i(TAG, "[showBirthdayView] show birthday view");
            // Set again here because the previous branch may have cleared it while cancelling an
            // older owner.
            sCurrentCallback = callback;
            sBirthdayView = new BirthdayView(JMBase.getActivity(), PAGE_ID);
            JMViewManager.showView(sBirthdayView);
            sBirthdayView.build(new BirthdayView.Callback() {
                @Override
                public void onConfirm(String birthday) {
                    JMLog.i(TAG, "[onConfirm] birthday selected");
                    // Passes the same token and callback through, so the submit reply is checked
                    // against this flow's owner.
                    submitBirthday(birthday, token, callback);
                }

                @Override
                public void onClose() {
                    JMLog.i(TAG, "[onClose] user closed birthday view");
                    // Closing first clears ownership, so any reply still in flight for this flow
                    // is discarded instead of reporting a second result.
                    close();
                    notifyCancel(callback);
                }
            });
        });
    }

    private static void submitBirthday(String birthday, String token, GlobalRealNameCallback callback) {
        // Duplicate confirms while a request is pending are ignored rather than queued.
        if (sSubmitting) {
            JMLog.w(TAG, "[submitBirthday] already submitting, skip");
            return;
        }
        sSubmitting = true;

        Map<String, String> params = new HashMap<>();
        params.put("birthday", birthday);

        JMLog.i(TAG, "[submitBirthday] begin submit");
        JMHTTP.newCall(GlobalRealNameApi.submitUrl())
                .post()
                .params(params)
                .header("Token", token == null ? "" : token)
                .enqueue(new JMCallback<ComplianceData>() {
                    @Override
                    public void onSuccess(JMResponse<ComplianceData> response) {
                        // A stale reply leaves sSubmitting untouched and sends nothing to the
                        // caller.
                        if (sCurrentCallback != callback) {
                            JMLog.w(TAG, "[submitBirthday] stale response, discard (flow interrupted/superseded)");
                            return;
                        }
                        // Cleared before the checks below so every non-stale path releases the
                        // guard.
                        sSubmitting = false;
                        // After a submit, each failure path closes the picker before reporting, so
                        // the caller gets one failed result and the view is gone.
                        if (response == null || response.data == null) {
                            JMLog.e(TAG, "[submitBirthday] response data is null");
                            close();
                            notifyFailed(callback, "compliance submit data is null");
                            return;
                        }
                        if (response.code != SERVER_CODE_SUCCESS) {
                            JMLog.e(TAG, "[submitBirthday] failed, code=" + response.code
                                    + ", msg=" + response.message);
                            close();
                            notifyFailed(callback, response.message);
                            return;
                        }
                        JMLog.i(TAG, "[submitBirthday] submit success");
                        // submitted=true makes an empty action a failure instead of reopening the
                        // picker.
                        handleAction(response.data, token, callback, true);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        if (sCurrentCallback != callback) {
                            JMLog.w(TAG, "[submitBirthday] stale failure, discard (flow interrupted/superseded)");
                            return;
                        }
                        sSubmitting = false;
                        JMLog.e(TAG, "[submitBirthday] http failure, code=" + code + ", msg=" + message);
                        close();
                        notifyFailed(callback, message);
                    }
                }, ComplianceData.class);
    }

    private static void showVnOtpView(String complianceToken) {
        ThreadUtil.runOnUI(() -> {
            // An attached view means the form is already on screen and the new token is ignored; a
            // detached one only has its timer stopped and is replaced.
            if (sVnOtpView != null) {
                if (sVnOtpView.isAttachedToWindow()) {
                    JMLog.w(TAG, "[showVnOtpView] already showing, skip");
                    return;
                }
                JMLog.w(TAG, "[showVnOtpView] stale view, release before rebuild");
                sVnOtpView.cancelOtpTimer();
                sVnOtpView = null;
            }
            // Skips silently, since the caller has already been told pass and no callback belongs
            // to this flow.
            if (!JMBase.isActivityAvailable()) {
                JMLog.e(TAG, "[showVnOtpView] activity unavailable, skip");
                return;
            }
            JMLog.i(TAG, "[showVnOtpView] show vn otp view, landscape=" + sLandscape);
            // Saved before building the view so the send and submit handlers it triggers can read
            // it.
            sVnOtpToken = complianceToken;
            sVnOtpView = new VnRealNameView(JMBase.getActivity(), PAGE_ID_VN_OTP, sLandscape);
            JMViewManager.showView(sVnOtpView);
            sVnOtpView.build(new VnRealNameView.Callback() {
                @Override
                public void onSendOtp(String username, String mobile) {
                    sendVnOtp(username, mobile);
                }

                @Override
                public void onSubmit(VnRealNameData data) {
                    submitVn(data);
                }

                @Override
                public void onLater() {
                    JMLog.i(TAG, "[onLater] user postponed vn otp");
                    closeVnOtp();
                }

                @Override
                public void onClose() {
                    JMLog.i(TAG, "[onClose] user closed vn otp view");
                    closeVnOtp();
                }
            });
        });
    }

    private static void sendVnOtp(String username, String mobile) {
        // Extra taps while a send is pending are dropped rather than queued.
        if (sSendingOtp) {
            JMLog.w(TAG, "[sendVnOtp] already sending, skip");
            return;
        }
        sSendingOtp = true;
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("mobile", mobile);
        JMLog.i(TAG, "[sendVnOtp] begin send, mobileLen=" + (mobile == null ? 0 : mobile.length()));
        // The username and mobile go as query parameters on a GET, with the saved OTP token as
        // header.
        JMHTTP.newCall(GlobalRealNameApi.vnSmsOtpUrl())
                .get()
                .params(params)
                .header("Token", sVnOtpToken == null ? "" : sVnOtpToken)
                .enqueue(new JMCallback<Object>() {
                    @Override
                    public void onSuccess(JMResponse<Object> response) {
                        // Reset before checking the view so a form that closed mid-request does
                        // not leave sending blocked.
                        sSendingOtp = false;
                        if (sVnOtpView == null) {
                            JMLog.w(TAG, "[sendVnOtp] view gone, discard");
                            return;
                        }
                        if (response != null && response.code == SERVER_CODE_SUCCESS) {
                            JMLog.i(TAG, "[sendVnOtp] success, start countdown");
                            // For example a success reply starts a 60-second countdown on the
                            // form; the request itself has already returned.
                            sVnOtpView.startOtpCountDown(OTP_COUNT_DOWN_SEC);
                            return;
                        }
                        // A null response falls back to a fixed message; otherwise the server's
                        // message, even if empty, is shown on the form.
                        String message = response != null ? response.message : "send otp failed";
                        JMLog.e(TAG, "[sendVnOtp] failed, code="
                                + (response != null ? response.code : -1)
                                + ", msg=" + message);
                        sVnOtpView.showError(message);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        sSendingOtp = false;
                        if (sVnOtpView == null) {
                            return;
                        }
                        JMLog.e(TAG, "[sendVnOtp] http failure, code=" + code + ", msg=" + message);
                        // Transport failures show a localised network message chosen by the
                        // failure code rather than the raw message.
                        sVnOtpView.showError(networkErrorMessage(code));
                    }
                }, Object.class);
    }

    private static void submitVn(VnRealNameData paramData) {
        // Shares sSubmitting with the birthday flow, so a birthday submit in flight also blocks
        // this one.
        if (sSubmitting) {
            JMLog.w(TAG, "[submitVn] already submitting, skip");
            return;
        }
        sSubmitting = true;
        Map<String, String> params = new HashMap<>();
        params.put("name", paramData.name);
        params.put("birthday", paramData.birthday);
        // Gender is sent as its string form, and the OTP the user typed goes under the key
        // phone_code.
        params.put("gender", String.valueOf(paramData.gender));
        params.put("phone", paramData.phone);
        params.put("phone_code", paramData.otp);
        JMLog.i(TAG, "[submitVn] begin submit");
        // Posts to the same submit endpoint as the birthday flow but with the OTP token; the
        // returned data is not inspected, only the code.
        JMHTTP.newCall(GlobalRealNameApi.submitUrl())
                .post()
                .params(params)
                .header("Token", sVnOtpToken == null ? "" : sVnOtpToken)
                .enqueue(new JMCallback<ComplianceData>() {
                    @Override
                    public void onSuccess(JMResponse<ComplianceData> response) {
                        if (sVnOtpView == null) {
                            sSubmitting = false;
                            JMLog.w(TAG, "[submitVn] view gone, discard");
                            return;
                        }
                        sSubmitting = false;
                        // Only a success closes the form; a server error keeps it open with the
                        // message so the user can correct and resubmit.
                        if (response != null && response.code == SERVER_CODE_SUCCESS) {
                            JMLog.i(TAG, "[submitVn] success, close");
                            sVnOtpView.showToast(JMLang.getString("vietnam_otp_success_notice"));
                            closeVnOtp();
                            return;
                        }
                        String message = response != null ? response.message : "submit failed";
                        JMLog.e(TAG, "[submitVn] failed, code="
                                + (response != null ? response.code : -1)
                                + ", msg=" + message);
                        sVnOtpView.showError(message);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        if (sVnOtpView == null) {
                            sSubmitting = false;
                            return;
                        }
                        sSubmitting = false;
                        JMLog.e(TAG, "[submitVn] http failure, code=" + code + ", msg=" + message);
                        sVnOtpView.showError(networkErrorMessage(code));
                    }
                }, ComplianceData.class);
    }

    /**
     * Ends the OTP flow without any caller notification; the timer is stopped before the view is
     * closed.
     */
    private static void closeVnOtp() {
        ThreadUtil.runOnUI(() -> {
            if (sVnOtpView != null) {
                sVnOtpView.cancelOtpTimer();
                sVnOtpView.closeCurrentView();
                sVnOtpView = null;
            }
            sVnOtpToken = null;
            sSendingOtp = false;
            sSubmitting = false;
        });
    }

    private static String networkErrorMessage(int code) {
        // -3 is the HTTP layer's timeout code
        if (code == -3) {
            return JMLang.getString("network_timeout_retry_message");
        }
        // Every other code, for example -1, gets the generic network error text.
        return JMLang.getString("net_work_error");
    }

    /**
     * Each notify method ignores a null callback and posts the call to the UI thread, catching and
     * logging any exception thrown by the caller's handler so it does not escape the posted task.
     */
    private static void notifyPass(GlobalRealNameCallback callback) {
        if (callback == null) {
            return;
        }
        ThreadUtil.runOnUI(() -> {
            try {
                callback.onPass();
            } catch (Exception e) {
                JMLog.e(TAG, "[notifyPass] callback failed: " + e.getMessage());
            }
        });
    }

    /**
     * message is the server's msg from a "blocked" action and is passed through unchanged.
     */
    private static void notifyBlocked(GlobalRealNameCallback callback, String message) {
        if (callback == null) {
            return;
        }
        ThreadUtil.runOnUI(() -> {
            try {
                callback.onBlocked(message);
            } catch (Exception e) {
                JMLog.e(TAG, "[notifyBlocked] callback failed: " + e.getMessage());
            }
        });
    }

    /**
     * Sent when the user closes the picker, when abort runs, or when a newer flow replaces an
     * owner whose picker was still showing.
     */
    private static void notifyCancel(GlobalRealNameCallback callback) {
        if (callback == null) {
            return;
        }
        ThreadUtil.runOnUI(() -> {
            try {
                callback.onCancel();
            } catch (Exception e) {
                JMLog.e(TAG, "[notifyCancel] callback failed: " + e.getMessage());
            }
        });
    }

    /**
     * message comes from the server, from the HTTP layer, or from a fixed text in this class,
     * depending on which path failed.
     */
    private static void notifyFailed(GlobalRealNameCallback callback, String message) {
        if (callback == null) {
            return;
        }
        ThreadUtil.runOnUI(() -> {
            try {
                callback.onFailed(message);
            } catch (Exception e) {
                JMLog.e(TAG, "[notifyFailed] callback failed: " + e.getMessage());
            }
        });
    }
}
