/*
 * Shows the accounts used before, loading them from the account database on a background thread
 * and drawing them on the UI thread, and lets the user log in with one, delete one, start a new
 * login or close. Each view callback checks that the view is active and looks the id up in
 * accountsById, which toAccountItems rebuilds on every render, so only ids from the latest list
 * can act. While a delete runs, deleteInProgress blocks login, add-new and a second delete.
 * Logging in stores the current account id and token, and closing reports cancel to the caller's
 * callback. When no accounts remain, control passes to LoginViewModel.
 */
package com.calteren.jm.calteren.account.global.viewmodel;

import android.view.ViewGroup;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.http.account.AccountSigner;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.JMUserDefaultsManager;
import com.calteren.jm.base.utils.ServerTimeUtil;
import com.calteren.jm.base.utils.StringUtils;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.jm.base.view.JMViewManager;
import com.calteren.jm.calteren.account.global.CalteRen;
import com.calteren.jm.calteren.account.global.CalterenCallback;
import com.calteren.jm.calteren.account.global.CalterenLoginResult;
import com.calteren.jm.calteren.account.global.database.AccountDatabase;
import com.calteren.jm.calteren.account.global.model.Account;
import com.calteren.jm.calteren.account.global.view.CalterenHistoryView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryViewModel {

    private static final String TAG = "CalterenHistoryViewModel";
    private static final String PAGE_ID = "calterenHistory";
    /**
     * Set by show and passed on to LoginViewModel in gotoLoginHome.
     */
    private String appCode;
    private CalterenCallback callback;
    /**
     * Filled by toAccountItems and read by resolveActiveAccount; with duplicate ids the later
     * account wins in the map, but both still become view items.
     */
    private final Map<String, Account> accountsById = new HashMap<>();
    /**
     * Set in onDeleteAccount before the background work starts, and cleared on the UI thread when
     * that work ends or when show renders again.
     */
    private boolean deleteInProgress;
    /**
     * Becomes true only after show has attached and loaded the view, and false as soon as hideView
     * runs, so view callbacks outside that window are ignored.
     */
    private boolean viewActive;

    private final CalterenHistoryView.Callback viewCallback = new CalterenHistoryView.Callback() {
        @Override
        public void onLoginAccount(String accountId) {
            // A login cannot start while a delete is changing the database and the shown list.
            if (deleteInProgress) {
                JMLog.w(TAG, "[onLoginAccount] ignored while deleting account");
                return;
            }

            Account account = resolveActiveAccount(accountId, "onLoginAccount");
            if (account == null) return;

            reportHistoryLoginClick(account);
            JMLog.i(TAG, "[onLoginAccount] login with history account.");
            // hideView clears viewActive first, so any further taps on the view fail in
            // resolveActiveAccount.
            hideView();
            // The in-memory Account gets the new time in seconds as a string, and the background
            // save below writes it with that value.
            account.lastLoginTime = String.valueOf(ServerTimeUtil.currentTimeSeconds());
            JMUserDefaultsManager.getInstance().saveUserDefaults("jm_current_account_id", account.accountId);
            AccountSigner.setAccountToken(account.token);

            ThreadUtil.exec(() -> {
                AccountDatabase.getInstance(JMBase.getAppContext()).saveAccount(account);
            });

            // Success is reported without waiting for the database write to finish.
            reportHistoryLoginResult(account, "success", null);
            if (callback != null) {
                callback.onSuccess(new CalterenLoginResult(account.accountId, account.token, account.name, account.channel));
            }
        }

        @Override
        public void onDeleteClick(String accountId) {
            // This only reports the click; the delete itself happens in onDeleteAccount after the
            // user confirms.
            if (deleteInProgress) {
                JMLog.w(TAG, "[onDeleteClick] ignored duplicate delete request");
                return;
            }
            Account account = resolveActiveAccount(accountId, "onDeleteClick");
            if (account != null) {
                reportHistoryRemoveClick(account);
            }
        }

        @Override
        public void onDeleteCancelled(String accountId) {
            // Cancel is not blocked by deleteInProgress, so it is still reported during a delete.
            Account account = resolveActiveAccount(accountId, "onDeleteCancelled");
            if (account != null) {
                reportHistoryRemoveResult(account, "cancel");
            }
        }

        @Override
        public void onDeleteAccount(String accountId) {
            Account account = resolveActiveAccount(accountId, "onDeleteAccount");
            if (account == null) return;

            // The lookup runs before this check, so an unknown id is logged as not found even
            // while a delete is running.
            if (deleteInProgress) {
                JMLog.w(TAG, "[onDeleteAccount] ignored duplicate delete request");
                return;
            }
            deleteInProgress = true;
            reportHistoryRemoveResult(account, "confirm");

            ThreadUtil.exec(() -> {
                AccountDatabase.getInstance(JMBase.getAppContext()).deleteByAccountId(account.accountId);
                // Reloads the remaining accounts with the same query that show uses.
                List<Account> list = AccountDatabase.getInstance(JMBase.getAppContext()).queryWithCount(0);
                ThreadUtil.runOnUI(() -> {
                    // The flag is cleared before the viewActive check, so it is reset even when
                    // the result is dropped.
                    deleteInProgress = false;
                    if (!viewActive) {
                        JMLog.w(TAG, "[onDeleteAccount] result ignored because history view is inactive");
                        return;
                    }
                    // No accounts are left, so the view is hidden and a fresh login opens;
                    // otherwise the rebuild also refreshes accountsById, so the deleted id stops
                    // resolving.
                    if (list == null || list.isEmpty()) {
                        hideView();
                        gotoLoginHome();
                    } else {
                        thisView.build(toAccountItems(list), viewCallback);
                    }
                });
            });
        }

        @Override
        public void onAddNewAccount() {
            if (deleteInProgress) {
                JMLog.w(TAG, "[onAddNewAccount] ignored while deleting account");
                return;
            }
            if (!viewActive) {
                JMLog.w(TAG, "[onAddNewAccount] ignored because history view is inactive");
                return;
            }
            CalteRen.fireEvent("login_history_newlogin", null);
            hideView();
            gotoLoginHome();
        }

        @Override
        public void onClose() {
            if (!viewActive) {
                JMLog.w(TAG, "[onClose] ignored because history view is inactive");
                return;
            }
            hideView();
            if (callback != null) {
                callback.onCancel();
            }
        }
    };

    private CalterenHistoryView thisView;

    public void show(String appCode, CalterenCallback callback) {
        this.appCode = appCode;
        this.callback = callback;
        // A new view is made on each call; viewActive stays as it was until the list has loaded
        // and the view is shown.
        thisView = new CalterenHistoryView(JMBase.getActivity(), PAGE_ID);
        ThreadUtil.exec(() -> {
            List<Account> list = AccountDatabase.getInstance(JMBase.getAppContext()).queryWithCount(0);
            ThreadUtil.runOnUI(() -> {
                // toAccountItems runs before the view is shown, so accountsById is ready before
                // any callback can fire.
                List<CalterenHistoryView.AccountItem> items = toAccountItems(list);
                JMViewManager.showView(thisView);
                viewActive = true;
                deleteInProgress = false;
                Map<String, Object> params = new HashMap<>();
                // When no account has an id, the show event is fired with an empty parameter map.
                Account firstAccount = findFirstValidAccount(list);
                if (firstAccount != null) {
                    params.put("account_type", channelToAccountType(firstAccount.channel));
                    params.put("masked_account", maskAccount(firstAccount));
                }
                CalteRen.fireEvent("login_history_show", params);
                thisView.build(items, viewCallback);
            });
        });
    }

    /**
     * Skips null accounts and empty ids. For example, [A with id "a", null, B with id ""] gives
     * one item and the map {"a": A}. A null list gives an empty list and an empty map.
     */
    private List<CalterenHistoryView.AccountItem> toAccountItems(List<Account> list) {
        accountsById.clear();
        List<CalterenHistoryView.AccountItem> items = new ArrayList<>();
        if (list == null) return items;

        for (Account account : list) {
            if (account == null || account.accountId == null || account.accountId.isEmpty()) {
                JMLog.w(TAG, "[bindAccounts] skip account with empty id");
                continue;
            }
            accountsById.put(account.accountId, account);
            items.add(new CalterenHistoryView.AccountItem(
                    account.accountId,
                    account.name,
                    account.channel,
                    account.lastLoginTime
            ));
        }
        return items;
    }

    /**
     * Uses the same validity rule as toAccountItems, so the reported account is the first one
     * shown.
     */
    private static Account findFirstValidAccount(List<Account> list) {
        if (list == null) return null;
        for (Account account : list) {
            if (account != null && account.accountId != null && !account.accountId.isEmpty()) {
                return account;
            }
        }
        return null;
    }

    /**
     * Returns null, and logs the reason, when the view is inactive, the id is null or empty, or
     * the id is not in the shown list; every caller treats null as "ignore".
     */
    private Account resolveActiveAccount(String accountId, String action) {
        if (!viewActive) {
            JMLog.w(TAG, "[" + action + "] ignored because history view is inactive");
            return null;
        }
        if (accountId == null || accountId.isEmpty()) {
            JMLog.w(TAG, "[" + action + "] ignored because account id is empty");
            return null;
        }
        Account account = accountsById.get(accountId);
        if (account == null) {
            JMLog.w(TAG, "[" + action + "] ignored because account was not found");
        }
        return account;
    }

    /**
     * viewActive is cleared at once, while the removal is posted to the UI thread and happens only
     * if the view still has a ViewGroup parent.
     */
    private void hideView() {
        viewActive = false;
        if (thisView != null) {
            ThreadUtil.runOnUI(() -> {
                if (thisView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) thisView.getParent()).removeView(thisView);
                }
            });
        }
    }

    /**
     * A new LoginViewModel is created each time, with the stored appCode and callback.
     */
    private void gotoLoginHome() {
        new LoginViewModel().onCreate(appCode, callback);
    }

    /**
     * A null account gives an empty string; otherwise the masking method is picked by account
     * type, for example channel 5 gives "email".
     */
    private static String maskAccount(Account account) {
        if (account == null) {
            return "";
        }
        return StringUtils.maskByMethod(channelToAccountType(account.channel), account.name);
    }

    private static void reportHistoryLoginClick(Account account) {
        String masked = maskAccount(account);
        Map<String, Object> params = new HashMap<>();
        params.put("account_type", channelToAccountType(account.channel));
        params.put("masked_account", masked);
        CalteRen.fireEvent("login_history_login_click", params);
    }

    /**
     * The remove-click event carries only the masked account, with no account type.
     */
    private static void reportHistoryRemoveClick(Account account) {
        String masked = maskAccount(account);
        Map<String, Object> params = new HashMap<>();
        params.put("masked_account", masked);
        CalteRen.fireEvent("login_history_remove_click", params);
    }

    /**
     * result is "confirm" or "cancel", depending on the caller.
     */
    private static void reportHistoryRemoveResult(Account account, String result) {
        String masked = maskAccount(account);
        Map<String, Object> params = new HashMap<>();
        params.put("result", result);
        params.put("masked_account", masked);
        CalteRen.fireEvent("login_history_remove", params);
    }

    /**
     * A null id or name is sent as an empty string, and fail_reason is added only when result is
     * "fail" and a reason is given.
     */
    private static void reportHistoryLoginResult(Account account, String result, String failReason) {
        String masked = maskAccount(account);
        Map<String, Object> params = new HashMap<>();
        params.put("account_type", channelToAccountType(account.channel));
        params.put("masked_account", masked);
        params.put("result", result);
        params.put("calteren_id", account.accountId != null ? account.accountId : "");
        params.put("calteren_name", account.name != null ? account.name : "");
        if ("fail".equals(result) && failReason != null) {
            params.put("fail_reason", failReason);
        }
        CalteRen.fireEvent("login_history_login_result", params);
    }

    // Maps a login channel id to the account type name used in reported events.
    private static String channelToAccountType(int channel) {
        // Any channel not listed here, such as 4, maps to "unknown".
        switch (channel) {
            case 2: return "google";
            case 3: return "guest";
            case 5: return "email";
            case 6: return "apple";
            case 11: return "phone";
            default: return "unknown";
        }
    }
}
