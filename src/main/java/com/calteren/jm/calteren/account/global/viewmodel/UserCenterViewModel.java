/*
 * Drives the account user-center screen. show reads the stored current account id on a worker
 * thread, loads that Account from AccountDatabase, then builds the method list and the view on the
 * UI thread. The view's callback routes each selection: channels 5 and 11 close the center and
 * hand off to BindViewModel, while channels 2 and 6 run Google or Firebase sign-in and post the
 * returned id token to the social-bind endpoint. Both bind paths end in processBindSuccess, which
 * replaces the stored account, switches the current id, and then refreshes or rebuilds the view.
 * currentAccount, userCenterView, bindViewModel and mUserCenterShown are shared between the worker
 * and UI steps, and the host callback is only available after show has run.
 */
package com.calteren.jm.calteren.account.global.viewmodel;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.http.account.AccountSigner;
import com.calteren.jm.base.http.JMHTTP;
import com.calteren.jm.base.http.account.JMAccountCallback;
import com.calteren.jm.base.http.account.JMAccountResponse;
import com.calteren.jm.base.lang.JMLang;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.JMUserDefaultsManager;
import com.calteren.jm.base.utils.ServerTimeUtil;
import com.calteren.jm.base.utils.StringUtils;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.jm.base.view.JMViewManager;
import com.calteren.jm.firebaselogin.AppleLoginResult;
import com.calteren.jm.firebaselogin.FirebaseLogin;
import com.calteren.jm.firebaselogin.FirebaseLoginCallback;
import com.calteren.jm.googlelogin.GoogleLogin;
import com.calteren.jm.googlelogin.GoogleLoginCallback;
import com.calteren.jm.googlelogin.GoogleLoginResult;
import com.calteren.jm.calteren.account.global.CalteRen;
import com.calteren.jm.calteren.account.global.CalterenLoginResult;
import com.calteren.jm.calteren.account.global.CalterenUserCenterCallback;
import com.calteren.jm.calteren.account.global.api.CalterenApi;
import com.calteren.jm.calteren.account.global.database.AccountDatabase;
import com.calteren.jm.calteren.account.global.model.Account;
import com.calteren.jm.calteren.account.global.model.LoginResult;
import com.calteren.jm.calteren.account.global.model.TokenPayload;
import com.calteren.jm.calteren.account.global.view.CalterenUserCenterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户中心视图 ViewModel。
 *
 * <ul>
 *   <li>doSocialBind：三方绑定（只支持 google/apple）</li>
 *   <li>email/phone 走 BindViewModel.show</li>
 *   <li>processBindSuccess：保存新账号、删除旧账号</li>
 * </ul>
 */
public class UserCenterViewModel {

    /**
     * Log tag used by every JMLog call in the class.
     */
    private static final String TAG = "UserCenterViewModel";
    /**
     * One Gson instance is reused for both the bind response body and the decoded token payload.
     */
    private static final Gson GSON = new Gson();

    /**
     * Host listener passed to show; onBack passes it to show again, so returning from the bind
     * screen keeps the same listener.
     */
    private CalterenUserCenterCallback callback;
    /**
     * The view built last; it stays referenced after closeUserCenter, so mUserCenterShown, not a
     * null check, tells whether it is on screen.
     */
    private CalterenUserCenterView userCenterView;
    /**
     * Non-null only while an email or phone bind screen opened by showBindView is open;
     * processBindSuccess closes it and clears it.
     */
    private BindViewModel bindViewModel;
    /**
     * Set true in buildAndShow and false in closeUserCenter; processBindSuccess reads it to choose
     * between refreshing in place and building a new view.
     */
    private volatile boolean mUserCenterShown = false;

    /** 当前账号 */
    private volatile Account currentAccount;

    // ============================================================
    // Public API
    // ============================================================

    /**
     * 打开用户中心：查库获取当前账号，再在 UI 线程构建并显示用户中心。
     */
    public void show(CalterenUserCenterCallback cb) {
        // Stored before the async load so that close, logoff and onBack can reach the host.
        this.callback = cb;
        JMLog.i(TAG, "[show] open user center");
        CalteRen.fireEvent("user_center_show", null);

        // The preference read and database query run off the UI thread, and the view is built via
        // runOnUI only after currentAccount has been assigned.
        ThreadUtil.exec(() -> {
            // An empty default id goes straight to queryByAccountId; if the query yields null,
            // buildMethodItems returns an empty list.
            String currentAccountId = JMUserDefaultsManager.getInstance()
                    .getUserDefaults("jm_current_account_id", "");
            currentAccount = AccountDatabase.getInstance(JMBase.getAppContext())
                    .queryByAccountId(currentAccountId);
            ThreadUtil.runOnUI(this::buildAndShow);
        });
    }

    // ============================================================
    // Internal: build view
    // ============================================================

    private void buildAndShow() {
        // Built from whatever currentAccount holds at this moment, whether it was set by show or
        // by processBindSuccess.
        List<CalterenUserCenterView.MethodItem> methods = buildMethodItems();
        boolean lastLoginIsGuest = currentAccount != null
                && currentAccount.channel == 3;

        // Each call creates and attaches a new view instance; the previous one is not reused.
        userCenterView = new CalterenUserCenterView(JMBase.getActivity());
        JMViewManager.showView(userCenterView);
        // Marks this instance as the live one for closeUserCenter and processBindSuccess.
        mUserCenterShown = true;
        userCenterView.build(methods, lastLoginIsGuest, userCenterCallback);
    }

    /**
     * 根据 currentAccount 构建展示列表。
     * - 游客：最后登录=游客（显示账号名），可绑定=LOGIN_METHODS + THIRD_LOGIN_METHODS（排除已存在）
     * - 非游客：最后登录=当前登录方式，可绑定=空
     */
    private List<CalterenUserCenterView.MethodItem> buildMethodItems() {
        List<CalterenUserCenterView.MethodItem> items = new ArrayList<>();
        boolean lastLoginIsGuest = currentAccount != null && currentAccount.channel == 3;
        // Without an account there is no last-login row and no bind rows, so the view receives an
        // empty list.
        if (currentAccount == null) return items;

        // Guest layout: the last-login row for channel 3 comes first, then the bind offers.
        // Example: LOGIN_METHODS "email, Google" and THIRD_LOGIN_METHODS "google,qq" give rows 3,
        // 5, 2, 14, because the second google is dropped by containsChannel.
        if (lastLoginIsGuest) {
            // 游客：最后登录 = 显示名
            items.add(new CalterenUserCenterView.MethodItem(
                    3, CHANNEL_NAME_GUEST, nullToEmpty(currentAccount.name), true));
            // 可绑定：LOGIN_METHODS
            addBindMethods(items, CalteRen.LOGIN_METHODS);
            // 可绑定：THIRD_LOGIN_METHODS
            addBindMethods(items, CalteRen.THIRD_LOGIN_METHODS);
        } else {
            // A non-guest account gets only its own channel row and is offered nothing to bind; a
            // channel missing from channelNameOf is named "unknown".
            items.add(new CalterenUserCenterView.MethodItem(
                    currentAccount.channel,
                    channelNameOf(currentAccount.channel),
                    nullToEmpty(currentAccount.name),
                    true));
        }

        return items;
    }

    /**
     * 将逗号分隔的方式列表中未在 items 中存在的方式追加到 items 作为"可绑定"项。
     */
    private void addBindMethods(List<CalterenUserCenterView.MethodItem> items, String methodsCsv) {
        // A null or empty config string adds nothing.
        if (methodsCsv == null || methodsCsv.isEmpty()) return;
        // Entries are trimmed and lower-cased, so " Apple " matches "apple".
        for (String raw : methodsCsv.split(",")) {
            String channelName = raw.trim().toLowerCase();
            // Blank entries, such as the empty piece in "a,,b", are skipped, and guest is never
            // offered as a bind target.
            if (channelName.isEmpty() || CHANNEL_NAME_GUEST.equals(channelName)) continue;
            int ch = channelFromName(channelName);
            // Names that channelFromName does not know, "line" for instance, map to -1 and are
            // dropped, so no LINE bind row appears even though displayNameOf has a label for
            // channel 9.
            if (ch == -1 || containsChannel(items, ch)) continue;
            items.add(new CalterenUserCenterView.MethodItem(
                    ch, channelName, displayNameOf(ch), false));
        }
    }

    /**
     * Matches on the channel number only, so the guest row already in the list also blocks channel
     * 3.
     */
    private boolean containsChannel(List<CalterenUserCenterView.MethodItem> items, int channel) {
        for (CalterenUserCenterView.MethodItem item : items) {
            if (item.channel == channel) return true;
        }
        return false;
    }

    // ============================================================
    // 回调
    // ============================================================

    private final CalterenUserCenterView.Callback userCenterCallback = new CalterenUserCenterView.Callback() {
        @Override
        public void onBindMethod(int channel, String channelName) {
            // The select event fires before routing, for every channel, including those that match
            // neither branch below.
            Map<String, Object> props = new HashMap<>();
            props.put("method", channelName);
            CalteRen.fireEvent("user_center_bind_select", props);

            // The link-call report is likewise sent for any channel.
            BindViewModel.reportLinkCall("SDK");
            // Channels 5 and 11 open the form-based bind screen, and 2 and 6 start social sign-in;
            // any other channel only produces the reports above.
            if (channel == 5 || channel == 11) {
                showBindView(channel);
            } else if (channel == 2 || channel == 6) {
                doSocialBind(channel, channelName);
            }
        }

        @Override
        public void onLogoff() {
            // The view is removed before the host is told, and the same order holds in onClose.
            closeUserCenter();
            if (callback != null) callback.onLogoff();
        }

        @Override
        public void onClose() {
            closeUserCenter();
            if (callback != null) callback.onClose();
        }
    };

    // ============================================================
    // 三方 bind
    // ============================================================

    private void doSocialBind(int channel, String channelName) {
        JMLog.i(TAG, "[doSocialBind] channel=" + channelName);
        Map<String, Object> props = new HashMap<>();
        props.put("method", channelName);
        CalteRen.fireEvent("user_center_bind_start", props);

        // Only channels 2 and 6 start a sign-in. Cancel and failure just log, so the user center
        // stays open and no bind request is sent.
        if (2 == channel) {
            GoogleLogin.getInstance().login(new GoogleLoginCallback() {
                @Override
                public void onSuccess(GoogleLoginResult result) {
                    // The provider's id token becomes the bind credential, and the list's channel
                    // name is reused later as the driver.
                    bindSocial(result.idToken, channel, channelName);
                }

                @Override
                public void onCancel() {
                    JMLog.i(TAG, "[doSocialBind] google cancelled");
                }

                @Override
                public void onFailed(int errorCode, String errorMsg) {
                    JMLog.e(TAG, "[doSocialBind] google failed: " + errorCode + " " + errorMsg);
                }
            });
        } else if (6 == channel) {
            FirebaseLogin.getInstance().login(new FirebaseLoginCallback() {
                @Override
                public void onSuccess(AppleLoginResult result) {
                    // The Apple bind goes through the Firebase login helper and uses its
                    // credentialIdToken.
                    bindSocial(result.credentialIdToken, channel, channelName);
                }

                @Override
                public void onCancel() {
                    JMLog.i(TAG, "[doSocialBind] apple cancelled");
                }

                @Override
                public void onFailed(int errorCode, String errorMsg) {
                    JMLog.e(TAG, "[doSocialBind] apple failed: " + errorCode + " " + errorMsg);
                }
            });
        }
    }

    /** 用三方 token 请求绑定 */
    private void bindSocial(String token, int channel, String channelName) {
        String url = CalterenApi.socialBind();
        JMLog.i(TAG, "[bindSocial] request social bind, channel=" + channelName);
        // The link-start report carries the id that BindViewModel reports as current and is sent
        // before the request.
        BindViewModel.reportLinkStart("SDK", channel,
                BindViewModel.currentAccountId());

        Map<String, String> params = new HashMap<>();
        params.put("driver", channelName);
        params.put("token", token);

        // Form POST with driver and token; the JSON response goes to a callback built for this
        // channel.
        JMHTTP.postFormAccount(url, params, buildBindCallback(channel), JsonObject.class);
    }

    /** 三方绑定请求的回调 */
    private JMAccountCallback<JsonObject> buildBindCallback(int channel) {
        return new JMAccountCallback<JsonObject>() {
            @Override
            public void onSuccess(JMAccountResponse<JsonObject> response) {
                // Captured before processBindSuccess can replace the stored current id, so the
                // link result names the account the bind started from.
                String sourceAccountId = BindViewModel.currentAccountId();
                if (response.isSuccess()) {
                    // Success needs both a successful response and a non-empty token; anything
                    // else falls through to the shared failure reporting below.
                    LoginResult loginResult = GSON.fromJson(response.data, LoginResult.class);
                    if (loginResult != null && !TextUtils.isEmpty(loginResult.token)) {
                        TokenPayload payload = parseTokenPayload(loginResult.token);
                        // Values from the token payload take priority; if decoding fails, userId
                        // comes from the response body and the name is left blank.
                        long userId = (payload != null) ? payload.userId : loginResult.userId;
                        String name = (payload != null) ? payload.name : "";
                        JMLog.i(TAG, "[bindCallback] bind success, userId=" + userId + ", name=" + name);
                        String channelName = channelNameOf(channel);
                        reportBindResult(channelName, "success", null);
                        BindViewModel.reportLinkResult("SDK", channel,
                                sourceAccountId, String.valueOf(userId), "success", null);
                        CalterenLoginResult bindResult = new CalterenLoginResult(
                                String.valueOf(userId), loginResult.token, name, channel);
                        processBindSuccess(bindResult);
                        // Returning here skips the failure path below.
                        return;
                    } else {
                        JMLog.e(TAG, "[bindCallback] success response but token is empty");
                    }
                }
                // Reached when the response is unsuccessful or carries no token. The message is
                // read from the data's msg field, and an empty message shows no toast.
                String msg = errorMsg(response.data);
                JMLog.e(TAG, "[bindCallback] bind failed: " + msg);
                reportBindResult(channelNameOf(channel), "fail", msg);
                BindViewModel.reportLinkResult("SDK", channel,
                        sourceAccountId, "", "fail", msg);
                showError(msg);
            }

            @Override
            public void onFailure(int httpCode, String errorMsg) {
                // On a transport failure the result is sent through both reports and logged.
                JMLog.e(TAG, "[bindCallback] http failure, code=" + httpCode + " msg=" + errorMsg);
                reportBindResult(channelNameOf(channel), "fail", errorMsg);
                BindViewModel.reportLinkResult("SDK", channel,
                        BindViewModel.currentAccountId(), "", "fail", errorMsg);
            }
        };
    }

    // ============================================================
    // email/phone bind via BindViewModel
    // ============================================================

    private void showBindView(int channel) {
        // The user center is removed first. That clears mUserCenterShown, so a later
        // processBindSuccess builds a new view instead of refreshing.
        closeUserCenter();
        bindViewModel = new BindViewModel();
        BindViewModel.reportLinkShow("SDK");
        // The bind screen offers only the channel that was selected.
        bindViewModel.show(Collections.singletonList(channel), "SDK",
                new BindViewModel.BindCallback() {
                    @Override
                    public void onBindSuccess(CalterenLoginResult result) {
                        processBindSuccess(result);
                    }

                    @Override
                    public void onBack() {
                        // Reopens the user center with a fresh database load and the saved host
                        // listener.
                        show(callback);  // 返回用户中心
                    }

                    @Override
                    public void onClose() {
                        if (callback != null) callback.onClose();
                    }
                });
    }

    // ============================================================
    // processBindSuccess
    // ============================================================

    private void processBindSuccess(CalterenLoginResult result) {
        // Read on the calling thread, before the worker overwrites the stored current id below.
        String oldAccountId = JMUserDefaultsManager.getInstance()
                .getUserDefaults("jm_current_account_id", "");

        Account account = new Account();
        account.accountId = result.userId;
        account.name = result.name;
        account.channel = result.channel;
        account.token = result.token;
        // lastLoginTime holds the server time in seconds, stored as text.
        account.lastLoginTime = String.valueOf(ServerTimeUtil.currentTimeSeconds());
        // The signer gets the new token at once, before the database work on the worker finishes.
        AccountSigner.setAccountToken(result.token);

        ThreadUtil.exec(() -> {
            AccountDatabase db = AccountDatabase.getInstance(JMBase.getAppContext());
            // The row is deleted before the save, so if the new id equals the old one, the freshly
            // saved row is the one that remains.
            if (!TextUtils.isEmpty(oldAccountId)) {
                db.deleteByAccountId(oldAccountId);
            }
            db.saveAccount(account);
            JMUserDefaultsManager.getInstance()
                    .saveUserDefaults("jm_current_account_id", result.userId);
            // Assigned on the worker before the UI step below reads it.
            currentAccount = account;
            ThreadUtil.runOnUI(() -> {
                // Closes an email or phone bind screen if one is open; social binds leave this
                // field null, so the step is skipped.
                if (bindViewModel != null) {
                    bindViewModel.close();
                    bindViewModel = null;
                }
                // A center that is still visible is refreshed in place; after showBindView has
                // removed it, a new view is built and shown.
                if (mUserCenterShown && userCenterView != null) {
                    boolean lastIsGuest = currentAccount != null && currentAccount.channel == 3;
                    userCenterView.refresh(buildMethodItems(), lastIsGuest);
                } else {
                    buildAndShow();
                }
            });
        });
    }

    // ============================================================
    // Helpers
    // ============================================================

    private void closeUserCenter() {
        // Once the flag has been cleared, repeated calls return at once.
        if (!mUserCenterShown || userCenterView == null) return;
        // The view is removed only when its parent is a ViewGroup, but the flag is cleared in
        // either case.
        if (userCenterView.getParent() instanceof ViewGroup) {
            ((ViewGroup) userCenterView.getParent()).removeView(userCenterView);
        }
        mUserCenterShown = false;
    }

    private void showError(String msg) {
        // An empty message, as errorMsg returns when msg is absent, shows nothing.
        if (TextUtils.isEmpty(msg)) return;
        Toast.makeText(JMBase.getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }

    private void reportBindResult(String method, String result, String failReason) {
        Map<String, Object> props = new HashMap<>();
        props.put("method", method);
        props.put("result", result);
        // The fail_reason key is left out when null is passed, as on success.
        if (failReason != null) props.put("fail_reason", failReason);
        CalteRen.fireEvent("user_center_bind_result", props);
    }

    /**
     * 从 JWT token 的 payload 中解析 TokenPayload。
     */
    private TokenPayload parseTokenPayload(String token) {
        try {
            // Any exception while decoding or parsing yields null, and the caller then falls back
            // to the response userId.
            String json = StringUtils.decodeJwtPayload(token);
            return GSON.fromJson(json, TokenPayload.class);
        } catch (Exception e) {
            JMLog.e(TAG, "[parseTokenPayload] failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Used as the guest row name, by the bind-list filter, and by channelNameOf for channel 3.
     */
    private static final String CHANNEL_NAME_GUEST = "guest";

    /** channel → 显示名：优先读 JMLang，fallback 为固定英文 */
    private static String displayNameOf(int channel) {
        // Each listed channel reads a JMLang key and falls back to an English label; any other
        // channel gets "".
        if (channel == 5)          return textOrFallback("link_email",          "Email");
        if (channel == 11)         return textOrFallback("link_phone",          "Phone");
        if (channel == 2)          return textOrFallback("link_google",         "Google");
        if (channel == 6)          return textOrFallback("link_apple",          "Apple");
        if (channel == 9)          return textOrFallback("line_login",          "LINE");
        if (channel == 13)         return textOrFallback("wechat_login",        "WeChat");
        if (channel == 14)         return textOrFallback("qq_login",            "QQ");
        if (channel == 3)          return textOrFallback("guest_login",         "Guest");

        return "";
    }

    /** 读取 JMLang，若返回空则用 fallback */
    private static String textOrFallback(String key, String fallback) {
        String s = JMLang.getString(key);
        // Both null and empty localized text fall back to the given label.
        return (s != null && !s.isEmpty()) ? s : fallback;
    }

    /** channelName（小写）→ channel int，用于解析登录方式配置 */
    private static int channelFromName(String name) {
        // Only six names map to a channel; "line", "guest" and any other name return -1.
        switch (name) {
            case "google": return 2;
            case "wechat": return 13;
            case "qq":     return 14;
            case "apple":  return 6;
            case "email":  return 5;
            case "phone":  return 11;
            default:       return -1;
        }
    }

    /** 从响应 JsonObject 中提取 msg 字段 */
    private static String errorMsg(JsonObject data) {
        try {
            // A missing or JSON-null msg yields "", and a value that cannot be read as a string
            // throws, is logged, and also yields "".
            if (data != null && data.has("msg") && !data.get("msg").isJsonNull()) {
                return data.get("msg").getAsString();
            }
        } catch (Exception e) {
            JMLog.e(TAG, "[errorMsg] parse error: " + e.getMessage());
        }
        return "";
    }

    /** channel int → 渠道名（小写），用于列表项与打点 */
    private static String channelNameOf(int channel) {
        // The inverse of channelFromName, plus line (9) and guest (3); channels outside the list
        // give "unknown", which appears in events and as a row name.
        if (channel == 5)  return "email";
        if (channel == 11) return "phone";
        if (channel == 2)  return "google";
        if (channel == 6)  return "apple";
        if (channel == 9)  return "line";
        if (channel == 13) return "wechat";
        if (channel == 14) return "qq";
        if (channel == 3)  return CHANNEL_NAME_GUEST;
        return "unknown";
    }

    /**
     * Keeps null account names from reaching the view rows.
     */
    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

}
