/*
 * Runs account binding from an entry view where the user picks a channel. Email and phone go to a
 * BindViewModel panel; Google and Apple first sign in with the provider, then post the ID token to
 * the social-bind endpoint. Both paths end in processBindSuccess. It replaces the stored current
 * account on a worker thread, updates the saved current id and signing token, then, on the UI
 * thread, closes the views and calls the caller's callback. The callback, bindViewModel, entryView
 * and mEntryShown fields are shared across these callbacks, so show must run first to set the
 * callback.
 */
package com.calteren.jm.calteren.account.global.viewmodel;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.http.JMHTTP;
import com.calteren.jm.base.http.account.AccountSigner;
import com.calteren.jm.base.http.account.JMAccountCallback;
import com.calteren.jm.base.http.account.JMAccountResponse;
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
import com.calteren.jm.calteren.account.global.CalterenBindCallback;
import com.calteren.jm.calteren.account.global.CalterenLoginResult;
import com.calteren.jm.calteren.account.global.api.CalterenApi;
import com.calteren.jm.calteren.account.global.database.AccountDatabase;
import com.calteren.jm.calteren.account.global.model.Account;
import com.calteren.jm.calteren.account.global.model.LoginResult;
import com.calteren.jm.calteren.account.global.model.TokenPayload;
import com.calteren.jm.calteren.account.global.view.CalterenBindEntryView;

/**
 * 管理绑定流程:
 * - 第三方（Google/Apple） -> 登录获取 token 后发起 bind 请求
 * - 邮箱/手机 -> 显示 BindViewModel 引导页完成校验后绑定
 */
public class BindAccountViewModel {

    /**
     * Log tag shared by every log line in this class.
     */
    private static final String TAG = "BindAccountViewModel";
    /**
     * One shared Gson instance parses both the bind response body and the decoded JWT payload.
     */
    private static final Gson GSON = new Gson();

    // ==================== 回调接口 ====================
    private CalterenBindCallback callback;

    // 邮箱/手机绑定流程
    private BindViewModel bindViewModel;

    // ==================== 入口 ====================

    /**
     * 显示绑定入口选择页
     */
    public void show(CalterenBindCallback callback) {
        // Stored before any UI work because every later path (cancel, failure, success) reads this
        // field to notify the caller.
        this.callback = callback;
        JMLog.i(TAG, "[show] open bind entry.");
        // Counted as a call even before the view exists; showEntryAgain does not repeat this
        // report or reportLinkShow, so going back is not counted as a new show.
        BindViewModel.reportLinkCall("game");

        // View creation is posted to the UI thread. mEntryShown is set only after showView, so
        // closeEntry removes only a view that was actually shown.
        ThreadUtil.runOnUI(() -> {
            entryView = new CalterenBindEntryView(JMBase.getActivity());
            JMViewManager.showView(entryView);
            mEntryShown = true;
            BindViewModel.reportLinkShow("game");

            // The generic option offers whichever email/phone channels resolveBindChannels allows.
            // A specific method is dispatched by its numeric type. Close reports a cancel, removes
            // the view and tells the caller onBindCancel.
            entryView.build(CalteRen.LOGIN_METHODS, CalteRen.THIRD_LOGIN_METHODS, new CalterenBindEntryView.Callback() {
                @Override
                public void onCalterenBind() {
                    reportBindSelect("calteren");
                    showBindLoginView(resolveBindChannels());
                }

                @Override
                public void onBindMethod(int type, String name) {
                    reportBindSelect(name);
                    handleBindMethod(type, name);
                }

                @Override
                public void onClose() {
                    BindViewModel.reportLinkCancel("game");
                    closeEntry();
                    if (BindAccountViewModel.this.callback != null) {
                        BindAccountViewModel.this.callback.onBindCancel();
                    }
                }
            });
        });
    }

    // ==================== 渠道分发 ====================

    private void handleBindMethod(int accountType, String channelName) {
        // Types 5 (email) and 11 (phone) open the panel limited to that single type; 2 (Google)
        // and 6 (Apple) sign in with the provider. Any other type does nothing and the entry view
        // stays open.
        switch (accountType) {
            case 5:  // 邮箱
            case 11: // 手机
                // 邮箱/手机 → 显示 BindViewModel 面板
                showBindLoginView(java.util.Collections.singletonList(accountType));
                break;

            case 2: // Google
            case 6: // Apple
                // 第三方登录后发起绑定请求
                doSocialBind(accountType, channelName);
                break;

            default:
                break;
        }
    }

    // ==================== 邮箱/手机绑定 ====================

    private void showBindLoginView(java.util.List<Integer> includeTypes) {
        // The entry view is removed before the panel appears so the two are not stacked. A fresh
        // BindViewModel replaces any earlier one.
        closeEntry(); // 统一使用 removeView 管理入口视图
        bindViewModel = new BindViewModel();
        bindViewModel.show(includeTypes, "game", new BindViewModel.BindCallback() {
            @Override
            public void onBindSuccess(CalterenLoginResult result) {
                // 保存账号并通知调用方
                processBindSuccess(result);
            }

            @Override
            public void onBack() {
                // The panel is closed and dropped before a new entry view is built, so only one of
                // the two is on screen.
                if (bindViewModel != null) {
                    bindViewModel.close();
                    bindViewModel = null;
                }
                // 返回入口页
                showEntryAgain();
            }

            @Override
            public void onClose() {
                if (bindViewModel != null) {
                    bindViewModel.close();
                    bindViewModel = null;
                }
                if (BindAccountViewModel.this.callback != null) {
                    BindAccountViewModel.this.callback.onBindCancel();
                }
            }
        });
    }

    /**
     * 重新展示绑定入口页（从邮箱/手机绑定页返回时调用）
     */
    private void showEntryAgain() {
        // Same view setup and callbacks as show, but without the show reports; a new
        // CalterenBindEntryView instance replaces the old one.
        ThreadUtil.runOnUI(() -> {
            entryView = new CalterenBindEntryView(JMBase.getActivity());
            JMViewManager.showView(entryView);
            mEntryShown = true;
            entryView.build(CalteRen.LOGIN_METHODS, CalteRen.THIRD_LOGIN_METHODS, new CalterenBindEntryView.Callback() {
                @Override
                public void onCalterenBind() {
                    reportBindSelect("calteren");
                    showBindLoginView(resolveBindChannels());
                }

                @Override
                public void onBindMethod(int type, String name) {
                    reportBindSelect(name);
                    handleBindMethod(type, name);
                }

                @Override
                public void onClose() {
                    BindViewModel.reportLinkCancel("game");
                    closeEntry();
                    if (BindAccountViewModel.this.callback != null) {
                        BindAccountViewModel.this.callback.onBindCancel();
                    }
                }
            });
        });
    }

    // ==================== Google/Apple 直接绑定 ====================

    /**
     * 通过 Google/Apple 登录获取 token 后发起绑定
     */
    private void doSocialBind(int accountType, String channelName) {
        // The entry view is not closed here; it stays on screen during provider sign-in and is
        // removed only in processBindSuccess.
        JMLog.i(TAG, "[doSocialBind] channel=" + channelName);

        // 上报 bind_start 事件
        java.util.Map<String, Object> startData = new java.util.HashMap<>();
        startData.put("method", channelName);
        CalteRen.fireEvent("user_center_bind_start", startData);

        // Only types 2 and 6 start a sign-in. A provider cancel or failure is only logged, and the
        // caller's callback is not invoked.
        if (2 == accountType) {
            GoogleLogin.getInstance().login(new GoogleLoginCallback() {
                @Override
                public void onSuccess(GoogleLoginResult result) {
                    // The Google ID token becomes the form's token field.
                    bindSocial(result.idToken, accountType, channelName);
                }

                @Override
                public void onCancel() {
                    JMLog.i(TAG, "[doSocialBind] google cancelled");
                }

                @Override
                public void onFailed(int errorCode, String error) {
                    JMLog.e(TAG, "[doSocialBind] google failed: " + errorCode + " " + error);
                }
            });
        } else if (6 == accountType) {
            FirebaseLogin.getInstance().login(new FirebaseLoginCallback() {
                @Override
                public void onSuccess(AppleLoginResult result) {
                    // For Apple, the credential ID token from the Firebase result is sent the same
                    // way.
                    bindSocial(result.credentialIdToken, accountType, channelName);
                }

                @Override
                public void onCancel() {
                    JMLog.i(TAG, "[doSocialBind] apple cancelled");
                }

                @Override
                public void onFailed(int errorCode, String error) {
                    JMLog.e(TAG, "[doSocialBind] apple failed: " + errorCode + " " + error);
                }
            });
        }
    }

    /**
     * 调用第三方绑定接口
     */
    private void bindSocial(String token, int accountType, String channelName) {
        String url = CalterenApi.socialBind();
        JMLog.i(TAG, "[bindSocial] request social bind, channel=" + channelName);

        // 上报绑定开始
        BindViewModel.reportLinkStart("game", accountType, BindViewModel.currentAccountId());

        // The channel name from the entry view is sent as the driver, next to the provider token.
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("driver", channelName);
        params.put("token", token);

        JMHTTP.postFormAccount(url, params, buildBindCallback(accountType), JsonObject.class);
    }

    private JMAccountCallback<JsonObject> buildBindCallback(int accountType) {
        return new JMAccountCallback<JsonObject>() {
            @Override
            public void onSuccess(JMAccountResponse<JsonObject> response) {
                // Any server msg is shown as a toast whether or not the response counts as
                // success.
                String msg = errorMsg(response.data);
                if (!TextUtils.isEmpty(msg)) showToast(msg);

                // Read before processBindSuccess runs, so it still holds the pre-bind account id
                // for the result report.
                String fromAccountId = BindViewModel.currentAccountId();

                if (response.isSuccess()) {
                    LoginResult loginResult = GSON.fromJson(response.data, LoginResult.class);
                    // Success also needs a non-empty token; a successful response without one
                    // falls through to the failure path below.
                    if (loginResult != null && !TextUtils.isEmpty(loginResult.token)) {
                        // 从 JWT payload 解析 userId 和 name
                        TokenPayload payload = parseTokenPayload(loginResult.token);
                        // The JWT payload takes priority. If it fails to decode, userId comes from
                        // the response body and name is empty. For example, a payload with userId
                        // 42 gives "42" even if the body holds another id.
                        long userId = payload != null ? payload.userId : loginResult.userId;
                        String name = payload != null ? payload.name : "";

                        JMLog.i(TAG, "[bindCallback] bind success, userId=" + userId + ", name=" + name);

                        CalterenLoginResult result = new CalterenLoginResult(
                                String.valueOf(userId),
                                loginResult.token,
                                name,
                                accountType
                        );
                        BindViewModel.reportLinkResult("game", accountType, fromAccountId,
                                String.valueOf(userId), "success", null);
                        processBindSuccess(result);
                        return;
                    }
                    JMLog.e(TAG, "[bindCallback] success response but token is empty");
                }

                // Both sides come from the same body, so this is the server msg or, when none was
                // present, an empty string.
                String errorMsg = TextUtils.isEmpty(msg) ? errorMsg(response.data) : msg;
                JMLog.e(TAG, "[bindCallback] bind failed: " + errorMsg);
                BindViewModel.reportLinkResult("game", accountType, fromAccountId,
                        "", "fail", errorMsg);
                if (callback != null) {
                    callback.onBindFailed(errorMsg);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                JMLog.e(TAG, "[bindCallback] http failure, code=" + errorCode + " msg=" + message);
                // Transport-level failures toast the message, report a fail with the current
                // account id, and notify onBindFailed.
                showToast(message);
                BindViewModel.reportLinkResult("game", accountType, BindViewModel.currentAccountId(),
                        "", "fail", message);
                if (callback != null) {
                    callback.onBindFailed(message);
                }
            }
        };
    }

    // ==================== 绑定成功后处理 ====================

    private void processBindSuccess(CalterenLoginResult result) {
        // 保存旧 accountId，DB 操作在子线程异步执行
        String oldAccountId = JMUserDefaultsManager.getInstance().getUserDefaults("jm_current_account_id", "");

        // The new record is built on the calling thread; lastLoginTime is stored as the server
        // time in seconds, converted to a string.
        Account account = new Account();
        account.accountId = result.userId;
        account.name = result.name;
        account.channel = result.channel;
        account.token = result.token;
        account.lastLoginTime = String.valueOf(ServerTimeUtil.currentTimeSeconds());

        // AccountDatabase 操作全部走子线程（deleteByAccountId + saveAccount + UserDefaults）
        ThreadUtil.exec(() -> {
            // The order is: delete the old current account, save the new one, then switch the
            // saved current id and the signing token. With no old id, nothing is deleted; if the
            // old and new ids match, the delete is followed by a re-save.
            AccountDatabase db = AccountDatabase.getInstance(JMBase.getAppContext());
            if (!TextUtils.isEmpty(oldAccountId)) {
                db.deleteByAccountId(oldAccountId);
            }
            db.saveAccount(account);
            JMUserDefaultsManager.getInstance().saveUserDefaults("jm_current_account_id", result.userId);
            AccountSigner.setAccountToken(result.token);

            // 切回主线程执行 UI 操作
            ThreadUtil.runOnUI(() -> {
                // Open views are closed before onBindSuccess, so the caller never sees the panel
                // or entry view still attached.
                if (bindViewModel != null) {
                    bindViewModel.close();
                    bindViewModel = null;
                }
                closeEntry();
                if (callback != null) {
                    callback.onBindSuccess(result);
                }
            });
        });
    }

    // ==================== 辅助方法 ====================

    private static void reportBindSelect(String channel) {
        // Selection analytics carry only the channel name under the key method.
        java.util.Map<String, Object> data = new java.util.HashMap<>();
        data.put("method", channel);
        CalteRen.fireEvent("user_center_bind_select", data);
    }

    /**
     * 根据 LOGIN_METHODS 动态决定绑定渠道
     */
    private java.util.List<Integer> resolveBindChannels() {
        // For example, "Email, google" yields [5]. "google", an empty string or null match
        // neither, so both are enabled and the result is [5, 11].
        java.util.List<Integer> channels = new java.util.ArrayList<>();
        boolean hasEmail = false;
        boolean hasPhone = false;

        String methods = CalteRen.LOGIN_METHODS;
        if (methods != null && !methods.isEmpty()) {
            String[] parts = methods.split(",");
            for (String part : parts) {
                // Matching trims whitespace and ignores case; entries other than email and phone
                // are ignored.
                String trimmed = part.trim().toLowerCase();
                if ("email".equals(trimmed)) {
                    hasEmail = true;
                } else if ("phone".equals(trimmed)) {
                    hasPhone = true;
                }
            }
        }

        // 如果都没有配置，默认都开启
        if (!hasEmail && !hasPhone) {
            hasEmail = true;
            hasPhone = true;
        }

        // 只将开启的渠道加入列表
        if (hasEmail) {
            // Email is always added before phone, so the order is fixed at 5 then 11.
            channels.add(5);
        }
        if (hasPhone) {
            channels.add(11);
        }

        return channels;
    }

    /**
     * Replaced each time the entry page is built; mEntryShown records whether the current instance
     * was shown and not yet removed.
     */
    private CalterenBindEntryView entryView;
    private boolean mEntryShown = false;

    /**
     * 仅当视图已展示时才执行移除，避免重复 removeView 操作
     */
    private void closeEntry() {
        // The view is removed only when its parent is a ViewGroup. The flag is cleared either way,
        // so later calls do nothing until the entry page is shown again.
        if (mEntryShown && entryView != null) {
            if (entryView.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) entryView.getParent()).removeView(entryView);
            }
            mEntryShown = false;
        }
    }

    /**
     * Empty URLs are ignored; any exception from loading is logged and not rethrown.
     */
    private void openUrl(String url) {
        if (TextUtils.isEmpty(url)) return;
        try {
            JMWebManager.getInstance().load(url);
        } catch (Exception e) {
            JMLog.e(TAG, "[openUrl] error: " + e.getMessage());
        }
    }

    /**
     * Any decode or parse failure returns null, which makes the bind callback fall back to the
     * response body's userId and an empty name.
     */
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
     * Returns the msg field as a string. A null body, a missing or JSON-null msg, or a value that
     * cannot be read as a string all give an empty string.
     */
    private static String errorMsg(JsonObject body) {
        try {
            if (body != null && body.has("msg") && !body.get("msg").isJsonNull()) {
                return body.get("msg").getAsString();
            }
        } catch (Exception e) {
            JMLog.e(TAG, "[errorMsg] parse error: " + e.getMessage());
        }
        return "";
    }

    private static void showToast(String msg) {
        // Empty messages are skipped so no blank toast appears; the application context is used,
        // so no activity is needed.
        if (TextUtils.isEmpty(msg)) return;
        Toast.makeText(JMBase.getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
