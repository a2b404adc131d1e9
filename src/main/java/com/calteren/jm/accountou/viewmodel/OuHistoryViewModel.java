/*
 * Drives the login history screen: show() loads saved accounts on a worker thread, then on the UI
 * thread shows OuHistoryView, fires a login_history_show event and builds the list with
 * viewCallback. Through that callback, picking an account stamps its login time and auto-logs in
 * with its token, deleting one rebuilds the list or falls back to the login home page, and closing
 * reports a cancel. show() stores params and callback, which later results and the hand-off to
 * OuLoginViewModel reuse. Events carry an account type and masked name derived from the channel
 * number.
 */
package com.calteren.jm.accountou.viewmodel;

import com.calteren.jm.accountou.OuAccount;
import com.calteren.jm.accountou.database.AccountDatabase;
import com.calteren.jm.accountou.inf.JMLoginCallback;
import com.calteren.jm.accountou.model.Account;
import com.calteren.jm.accountou.view.OuHistoryView;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ServerTimeUtil;
import com.calteren.jm.base.utils.StringUtils;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.jm.base.view.JMViewManager;
import com.calteren.jm.ou.JMOuLogin;
import com.calteren.jm.ou.inf.OuAuthCallback;
import com.calteren.jm.ou.model.LoginResponseData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录历史 ViewModel
 * 从本地数据库加载历史账号并展示，处理登录、删除、新增账号等操作
 */
public class OuHistoryViewModel {
    /**
     * 日志标签
     */
    private static final String TAG = "OuHistoryViewModel";

    /**
     * Receives the final outcome: code 0 means login success, and 2 means cancel or no activity.
     * It may be null, so each call through it here is null-checked.
     */
    private JMLoginCallback callback;
    /**
     * 页面ID
     */
    private static final String PAGE_ID = "ouHistory";

    /**
     * 登录参数
     */
    private Map<String, Object> params;

    /**
     * 登录历史视图实例
     */
    private OuHistoryView thisView;

    /**
     * 视图回调
     */
    private final OuHistoryView.Callback viewCallback = new OuHistoryView.Callback() {
        @Override
        public void onLoginAccount(Account account) {
            if (account == null) return;
            JMLog.i(TAG, "[onLoginAccount] login with history account.");
            hideView();
            // Stamps the server time in seconds before saving, so the stored record reflects this
            // login even if autoLogin then fails.
            account.lastLoginTime = String.valueOf(ServerTimeUtil.currentTimeSeconds());
            ThreadUtil.exec(() -> {
                AccountDatabase.getInstance(JMBase.getAppContext()).saveAccount(account);
            });
            // Logs in with the saved token and channel. Success goes to the callback with code 0;
            // failure reports the reason and reopens the login home page instead of reporting to
            // the callback.
            JMOuLogin.autoLogin(account.token, account.channel, new OuAuthCallback() {
                @Override
                public void onAuthSuccess(LoginResponseData loginData, String extra) {
                    reportHistoryLoginResult(account, "success", null);
                    if (callback != null) {
                        callback.onResult(0, "login success", loginData, extra);
                    }
                }

                @Override
                public void onAuthFailed(int errorCode, String message) {
                    JMLog.e(TAG, "[onLoginAccount] autoLogin failed: " + message);
                    reportHistoryLoginResult(account, "fail", message);
                    gotoLoginHome();
                }
            });
        }

        @Override
        public void onDeleteAccount(Account account) {
            if (account == null) return;
            // Delete and re-query run off the UI thread, and the view update is posted back to it.
            // An empty result means no history is left, so the screen closes and the login home
            // page opens.
            ThreadUtil.exec(() -> {
                AccountDatabase.getInstance(JMBase.getAppContext()).deleteByAccountId(account.accountId);
                List<Account> list = AccountDatabase.getInstance(JMBase.getAppContext()).queryWithCount(0);
                ThreadUtil.runOnUI(() -> {
                    if (list.isEmpty()) {
                        hideView();
                        gotoLoginHome();
                    } else {
                        if (thisView != null) {
                            thisView.build(list, viewCallback);
                        }
                    }
                });
            });
        }

        @Override
        public void onAddNewAccount() {
            hideView();
            gotoLoginHome();
        }

        @Override
        public void onClose() {
            hideView();
            if (callback != null) {
                callback.onResult(2, "login cancel", null, "");
            }
        }
    };

    /**
     * 显示登录历史页面
     */
    public void show(final Map<String, Object> params, final JMLoginCallback callback) {
        this.params = params;
        this.callback = callback;
        // Without an activity no view can be shown, so the login is cancelled with code 2 before
        // anything is created.
        if (!JMBase.isActivityAvailable()) {
            JMLog.e(TAG, "[show] activity unavailable, cancel login");
            if (callback != null) {
                callback.onResult(2, "activity unavailable", null, "");
            }
            return;
        }
        thisView = new OuHistoryView(JMBase.getActivity(), PAGE_ID);
        ThreadUtil.exec(() -> {
            List<Account> list = AccountDatabase.getInstance(JMBase.getAppContext()).queryWithCount(0);
            ThreadUtil.runOnUI(() -> {
                JMViewManager.showView(thisView);
                Map<String, Object> showParams = new HashMap<>();
                // The first entry supplies the event's account type and masked name. With no
                // accounts, the event is fired with empty params.
                Account topAccount = (list != null && !list.isEmpty()) ? list.get(0) : null;
                if (topAccount != null) {
                    showParams.put("account_type", channelToAccountType(topAccount.channel));
                    showParams.put("masked_account", maskAccount(topAccount));
                }
                OuAccount.fireEvent("login_history_show", showParams);
                thisView.build(list, viewCallback);
            });
        });
    }

    /**
     * 隐藏当前视图
     */
    private void hideView() {
        if (thisView != null) {
            // Posted to the UI thread, so this can be called from any thread.
            ThreadUtil.runOnUI(() -> {
                thisView.closeCurrentView();
            });
        }
    }

    /**
     * 跳回登录首页
     */
    private void gotoLoginHome() {
        // Hands the stored params and callback to a fresh OuLoginViewModel, so its result reaches
        // the same caller.
        new OuLoginViewModel().onCreate(params, callback);
    }

    /**
     * 对账号名进行掩码
     */
    private static String maskAccount(Account account) {
        // For example, channel 11 maps to phone, and that type chooses how StringUtils masks the
        // name.
        if (account == null) return "";
        String accountType = channelToAccountType(account.channel);
        return StringUtils.maskByMethod(accountType, account.name);
    }

    /**
     * 上报历史账号登录结果
     */
    private static void reportHistoryLoginResult(Account account, String result, String failReason) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_type", channelToAccountType(account.channel));
        params.put("masked_account", maskAccount(account));
        params.put("result", result);
        // fail_reason is added only for failures with a non-null message.
        if ("fail".equals(result) && failReason != null) {
            params.put("fail_reason", failReason);
        }
        OuAccount.fireEvent("login_history_login_result", params);
    }

    /**
     * channel 转 account_type 字符串
     */
    private static String channelToAccountType(int channel) {
        // Channels 6 and 12 both map to apple; any unlisted channel, such as 0, gives unknown.
        switch (channel) {
            case 5: return "email";
            case 11: return "phone";
            case 2: return "google";
            case 6: case 12: return "apple";
            case 3: return "guest";
            default: return "unknown";
        }
    }
}
