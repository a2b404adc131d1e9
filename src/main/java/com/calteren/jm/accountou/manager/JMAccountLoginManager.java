/*
 * Runs third-party login through JMOuLogin.auth, keeps the latest recorded account in memory,
 * stores it in AccountDatabase when enableRecordAccount is set, and relays the outcome to the
 * caller's callback on the UI thread. startOuLogin stores the callback in a shared field, and the
 * auth result then flows through saveAccount and notifyLoginResult; the other methods read or
 * delete stored accounts through the same database singleton.
 */
package com.calteren.jm.accountou.manager;

import android.text.TextUtils;

import com.calteren.jm.accountou.database.AccountDatabase;
import com.calteren.jm.accountou.inf.JMLoginCallback;
import com.calteren.jm.accountou.model.Account;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ServerTimeUtil;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.jm.ou.JMOuLogin;
import com.calteren.jm.ou.inf.OuAuthCallback;
import com.calteren.jm.ou.model.LoginRequestData;
import com.calteren.jm.ou.model.LoginResponseData;

import java.util.Collections;
import java.util.List;

public class JMAccountLoginManager {
    private static final String TAG = "JMAccountLoginManager";

    public static volatile JMAccountLoginManager instance = null;
    /**
     * 是否将登录成功的帐号记录到本地
     */
    public volatile boolean enableRecordAccount = true;
    /**
     * 当前登录成功的账户
     */
    private volatile Account currentAccount;
    private volatile JMLoginCallback mLoginCallback;

    public static JMAccountLoginManager getInstance() {
        if (instance == null) {
            synchronized (JMAccountLoginManager.class) {
                if (instance == null) {
                    instance = new JMAccountLoginManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取当前已登录帐号（可能为 null）
     */
    public Account getCurrentAccount() {
        return currentAccount;
    }

    /**
     * 发起某第三方帐号登录
     *
     * @param accountChannelType 账户登录渠道
     * @param loginRequestData   登录所需参数
     * @param callback           登录流程结果回调
     */
    public void startOuLogin(int accountChannelType, LoginRequestData loginRequestData, JMLoginCallback callback) {
        // The callback is kept in a field rather than captured, so if startOuLogin is called again
        // before the first auth finishes, both results go to the newer callback.
        mLoginCallback = callback;
        JMLog.i(TAG, "[startOuLogin] begin ou login, channel=" + accountChannelType);

        JMOuLogin.auth(accountChannelType, loginRequestData, new OuAuthCallback() {
            @Override
            public void onAuthSuccess(LoginResponseData loginResponseData, String additionalData) {
                // saveAccount runs before the caller is told, so when it records the account,
                // currentAccount is already set as the code-0 callback runs; additionalData
                // travels in the callback's last argument.
                saveAccount(loginResponseData);
                notifyLoginResult(0, "login success", loginResponseData, additionalData);
            }

            @Override
            public void onAuthFailed(int resultCode, String errorMsg) {
                JMLog.e(TAG, "[startOuLogin] auth failed, code=" + resultCode + ", msg=" + errorMsg);
                // Failure is reported with code 1, the auth error message as resultMsg, null data
                // and an empty error string; the auth code itself is only logged.
                notifyLoginResult(1, errorMsg, null, "");
            }
        });
    }


    /**
     * 返回本地存储的账户数量
     *
     * @return 本地账户数量
     */
    public int localAccountCount() {
        // Runs the COUNT query on the calling thread, unlike deletion, which is handed to
        // ThreadUtil.exec.
        return AccountDatabase.getInstance(JMBase.getAppContext()).totalCount();
    }

    /**
     * 返回本地存储的历史账户信息
     *
     * @param totalCount 帐户页面需要的数量，减少内存占用
     */
    public List<Account> localAccounts(int totalCount) {
        List<Account> accounts = AccountDatabase.getInstance(JMBase.getAppContext()).queryWithCount(totalCount);
        // A totalCount of 0 or less returns every stored account; the null check yields an
        // immutable empty list.
        return accounts == null ? Collections.emptyList() : accounts;
    }

    /**
     * 通过帐户id删除本地帐户信息
     *
     * @param accountId 要删除帐号id
     */
    public void deleteAccountWithAccountId(String accountId) {
        ThreadUtil.exec(() -> AccountDatabase.getInstance(JMBase.getAppContext()).deleteByAccountId(accountId));
    }

    /**
     * 清除当前登录的账户
     */
    public void clearCurrentAccount() {
        currentAccount = null;
        JMLog.i(TAG, "[clearCurrentAccount] done.");
    }

    /**
     * 将登录成功后的帐户信息本地化存储
     *
     * @param loginResponseData 登录请求成功携带返回信息
     */
    private void saveAccount(LoginResponseData loginResponseData) {
        if (loginResponseData == null) {
            JMLog.e(TAG, "saveAccount error, data is null");
            return;
        }

        // Returning here when recording is disabled also leaves currentAccount unchanged, so
        // getCurrentAccount keeps returning the previous account or null.
        if (!enableRecordAccount) return;

        String accountId = loginResponseData.accountId;
        if (TextUtils.isEmpty(accountId)) {
            JMLog.e(TAG, "[saveAccount] accountId is empty, skip record");
            return;
        }
        Account account = new Account();
        account.token = loginResponseData.token;
        account.name = loginResponseData.accountName;
        account.channel = loginResponseData.channelId;
        account.accountId = accountId;
        // lastLoginTime is the server-time second count as a decimal string, which queryWithCount
        // sorts on to list recent accounts first.
        account.lastLoginTime = String.valueOf(ServerTimeUtil.currentTimeSeconds());
        currentAccount = account;
        // currentAccount is set at once, while the database write is handed to ThreadUtil.exec.
        ThreadUtil.exec(() -> AccountDatabase.getInstance(JMBase.getAppContext()).saveAccount(account));
    }

    /**
     * 通知打开登录接口调用者结果回调
     *
     * @param resultCode   返回码
     * @param resultMsg    返回码关联提示信息
     * @param resultData   登录返回数据
     * @param errorMessage 错误信息
     */
    private void notifyLoginResult(int resultCode, String resultMsg, LoginResponseData resultData,
                                   String errorMessage) {

        // 确保回调在 UI 线程执行
        if (!ThreadUtil.isUIThread()) {
            // Off the UI thread the call re-posts itself with the same arguments and returns; the
            // posted run passes this check and delivers.
            ThreadUtil.runOnUI(() -> notifyLoginResult(resultCode, resultMsg, resultData, errorMessage));
            return;
        }

        JMLoginCallback callback = mLoginCallback;
        if (callback != null) {
            try {
                callback.onResult(resultCode, resultMsg, resultData, errorMessage);
            } catch (Exception e) {
                JMLog.e(TAG, "[notifyLoginResult] callback failed: " + e.getMessage());
            }
        }
    }
}
