package com.calteren.jm.calteren.account.global;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.jm.calteren.account.global.database.AccountDatabase;
import com.calteren.jm.calteren.account.global.viewmodel.HistoryViewModel;
import com.calteren.jm.calteren.account.global.viewmodel.LoginViewModel;

/**
 * 登录流程协调器。
 * <p>
 * 查询本地历史账号后分流：
 * <pre>
 *   start(source, callback)
 *     ├── 有历史 → HistoryViewModel (登录历史弹窗)
 *     └── 无历史 → LoginViewModel   (登录类型弹窗)
 * </pre>
 */
public class CalterenLoginCoordinator {

    private static final String TAG = "CalterenLoginCoordinator";

    /**
     * 启动登录流程。
     * <p>
     * 判断本地是否存在账号记录：有历史进入 HistoryViewModel，否则进入 LoginViewModel。
     *
     * @param source   启动来源
     * @param callback 结果回调
     */
    public void start(String source, CalterenCallback callback) {
        // The database count runs off the main thread, and only the captured count is handed to
        // the UI lambda.
        ThreadUtil.exec(() -> {
            int count = AccountDatabase.getInstance(JMBase.getAppContext()).totalCount();
            JMLog.i(TAG, "[start] local account count=" + count);
            // UI 操作切回主线程
            ThreadUtil.runOnUI(() -> {
                // One stored account is enough to open the history dialog; only zero opens the
                // login type dialog. A new view model is created on every start call.
                if (count > 0) {
                    new HistoryViewModel().show(source, callback);
                } else {
                    new LoginViewModel().onCreate(source, callback);
                }
            });
        });
    }
}
