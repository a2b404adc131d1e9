package com.calteren.jm.calteren.account.global;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.http.JMHTTP;
import com.calteren.jm.base.http.account.AccountSigner;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.JMUserDefaultsManager;
import com.calteren.jm.base.utils.StringUtils;
import com.calteren.jm.base.utils.ThreadUtil;
import com.calteren.jm.googlelogin.GoogleLogin;
import com.calteren.jm.calteren.account.global.database.AccountDatabase;
import com.calteren.jm.calteren.account.global.model.Account;
import com.calteren.jm.calteren.account.global.viewmodel.BindAccountViewModel;
import com.calteren.jm.calteren.account.global.viewmodel.UserCenterViewModel;
import com.calteren.jm.linelogin.LineLogin;

import java.util.Map;

import org.json.JSONObject;

/**
 * CalteRen account center entry: login, user center, guest account binding and the
 * related configuration.
 * <p>
 * Before each flow, {@link #CLIENT_ID}, {@link #CLIENT_SECRET}, {@link #APP_CODE} and
 * {@link #ENV} are passed to the account HTTP client via {@link JMHTTP#setAccountConfig}.
 * <p>
 * A guest login is detected from the locally stored current account (see
 * {@link #isGuestLogin()}); {@link #bindAccount(CalterenBindCallback)} binds it to a real account.
 */
public final class CalteRen {

    private static final String TAG = "CalteRen";

    /** Account environment. */
    public static String ENV = "";

    /** Account client id / client secret, passed to the account HTTP client. */
    public static String CLIENT_ID = "";
    public static String CLIENT_SECRET = "";

    /** SDK (app) code, passed to the login coordinator and the account HTTP client. */
    public static String APP_CODE = "";

    /** Login host. */
    public static String LOGIN_HOST = "";

    /** Agreement page URLs (privacy policy / service agreement); null is stored as empty. */
    public static String PRIVACY_POLICY_URL = "";
    public static String SERVICE_PROTOCOL_URL = "";

    /**
     * 应用登录入口白名单(逗号分隔,形如 {@code calteren,google,apple,line,guest};
     * {@code calteren} 为邮箱/手机验证码入口,其余见 CalterenEntryView)。
     * <p>由 {@link #setConfig(JSONObject)} 的 {@code login_entries} 键设置。
     */
    public static String LOGIN_ENTRIES = "";

    /**
     * 本次登录可见的登录平台(逗号分隔)。
     * <p>由 {@link #setConfig(JSONObject)} 的 {@code valid_login_method} 键或
     * {@link #setLoginMethod(String)} 设置。
     */
    public static String LOGIN_METHODS = "";

    /**
     * Third-party login methods (channel ids, comma-separated), e.g.
     * {@code email,google,guest}.
     * <p>
     * Set via {@link #setThirdLoginMethod(String)} (which also syncs {@link #GUEST_ENABLED})
     * or the {@code third_login_method} key of {@link #setConfig(JSONObject)}.
     */
    public static String THIRD_LOGIN_METHODS = "";

    /** 是否隐藏地区码。 */
    public static boolean HIDE_AREA_CODE = false;

    /** 本次登录是否允许游客入口(列表含 guest)。 */
    public static boolean GUEST_ENABLED = false;

    /** 当前登录账号 id 缓存 key。 */
    public static final String KEY_CURRENT_ACCOUNT_ID = "jm_current_account_id";

    /** 登录是否正在展示(或其回调尚未到达)。防止重复调用叠加登录页。 */
    private static volatile boolean sLoginShowing = false;

    /** 绑定流程是否正在展示(防止重复调用叠加绑定页)。 */
    private static volatile boolean sBindShowing = false;

    /** token 是否已尝试从 DB 回填(每进程一次)。 */
    private static volatile boolean sTokenBackfilled = false;

    /** Login / bind flow event listener. May be null. */
    private static volatile CalterenLoginEventListener sEventListener;

    private CalteRen() {
    }

    /** Registers the login/bind event listener (null to clear). */
    public static void setEventListener(CalterenLoginEventListener listener) {
        sEventListener = listener;
    }

    /** Fires a login/bind event to the listener (no-op if none is set). */
    public static void fireEvent(String name, Map<String, Object> params) {
        // Reads the volatile field once, so a concurrent setEventListener(null) between the check
        // and the call cannot cause a null dereference.
        CalterenLoginEventListener listener = sEventListener;
        if (listener != null) {
            listener.onEvent(name, params);
        }
    }

    /** Sets the account environment. */
    public static void setEnv(String env) {
        ENV = env;
    }

    /** Sets the login host. */
    public static void setLoginHost(String host) {
        LOGIN_HOST = host;
    }

    /** Sets the privacy policy URL. */
    public static void setPrivacyPolicyUrl(String url) {
        PRIVACY_POLICY_URL = url == null ? "" : url;
    }

    /** Sets the service agreement URL. */
    public static void setServiceProtocolUrl(String url) {
        SERVICE_PROTOCOL_URL = url == null ? "" : url;
    }

    /** Sets whether to hide the region code. */
    public static void setHideAreaCode(boolean hideAreaCode) {
        HIDE_AREA_CODE = hideAreaCode;
    }

    /** Sets the visible login methods (comma-separated); null is stored as empty. */
    public static void setLoginMethod(String methods) {
        LOGIN_METHODS = methods == null ? "" : methods;
        JMLog.i(TAG, "[setLoginMethod] methods: " + LOGIN_METHODS);
    }

    /**
     * Sets the third-party login methods (channel ids, comma-separated),
     * e.g. {@code "email,google,guest"}, and syncs {@link #GUEST_ENABLED}.
     */
    public static void setThirdLoginMethod(String methods) {
        THIRD_LOGIN_METHODS = methods == null ? "" : methods;
        // GUEST_ENABLED is derived here from THIRD_LOGIN_METHODS. setConfig derives it from
        // LOGIN_ENTRIES instead, so whichever runs last decides.
        GUEST_ENABLED = containsGuest(THIRD_LOGIN_METHODS);
        JMLog.i(TAG, "[setThirdLoginMethod] methods: " + THIRD_LOGIN_METHODS
                + ", guestEnabled=" + GUEST_ENABLED);
    }

    private static boolean containsGuest(String methods) {
        if (methods == null || methods.isEmpty()) {
            return false;
        }
        // Items are trimmed and matched case-insensitively. For example, "email, Guest" gives true
        // and "guests" gives false.
        for (String method : methods.split(",")) {
            if ("guest".equalsIgnoreCase(method.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断登录入口 id 是否出现在 {@link #LOGIN_ENTRIES} 中。
     * <p>按逗号拆分后大小写不敏感逐项匹配,避免 {@code google} 误匹配
     * {@code google_x} 之类的子串。
     */
    public static boolean containsLoginEntry(String entry) {
        if (entry == null || entry.isEmpty() || LOGIN_ENTRIES == null || LOGIN_ENTRIES.isEmpty()) {
            return false;
        }
        // Matches whole items only. Empty items from ",," never match, because entry is non-empty.
        for (String e : LOGIN_ENTRIES.split(",")) {
            if (entry.equalsIgnoreCase(e.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the LINE channel id to {@link LineLogin}.
     *
     * @param channelId raw {@code line_channel_id} value from the config
     */
    private static void applyLineChannelId(String channelId) {
        LineLogin.getInstance().setChannelId(channelId);
    }

    /**
     * 应用登录配置:
     * <ul>
     *   <li>{@code valid_login_method} → {@link #LOGIN_METHODS}</li>
     *   <li>{@code third_login_method} → {@link #THIRD_LOGIN_METHODS}</li>
     *   <li>{@code login_entries} → {@link #LOGIN_ENTRIES}(并据此设置 {@link #GUEST_ENABLED})</li>
     *   <li>{@code google_client_id} → Google Web Client ID</li>
     *   <li>{@code line_channel_id} → LINE Channel ID(仅当 login_entries 含 line)</li>
     * </ul>
     */
    public static void setConfig(JSONObject config) {
        // config must not be null. Missing keys reset these fields to "", unlike
        // setCalteRenConfig, which keeps current values.
        LOGIN_METHODS = config.optString("valid_login_method", "");
        THIRD_LOGIN_METHODS = config.optString("third_login_method", "");
        LOGIN_ENTRIES = config.optString("login_entries", "");
        GUEST_ENABLED = containsGuest(LOGIN_ENTRIES);
        // A missing key yields "", which setServerClientId ignores, keeping any earlier id.
        GoogleLogin.getInstance().setServerClientId(config.optString("google_client_id", ""));
        // Must follow the LOGIN_ENTRIES assignment, because containsLoginEntry reads that field.
        if (containsLoginEntry("line")) {
            applyLineChannelId(config.optString("line_channel_id", ""));
        }
        JMLog.i(TAG,"[setConfig] config: "+ StringUtils.objectToJsonString(config));

    }

    /**
     * Configures CLIENT_ID / CLIENT_SECRET / APP_CODE from the {@code client_id} /
     * {@code client_secret} / {@code app_code} keys, then backfills the account token
     * once per process.
     *
     * @param config JSON containing {@code client_id} / {@code client_secret} /
     *               {@code app_code} (missing keys keep their current value)
     */
    public static void setCalteRenConfig(JSONObject config) {
        if (config == null) {
            JMLog.e(TAG, "[setCalteRenConfig] config is null, keep default values.");
            return;
        }
        // The current value is the default, so an absent key leaves the field unchanged.
        CLIENT_ID = config.optString("client_id", CLIENT_ID);
        CLIENT_SECRET = config.optString("client_secret", CLIENT_SECRET);
        APP_CODE = config.optString("app_code", APP_CODE);
        JMLog.i(TAG, "[setCalteRenConfig] clientId: " + CLIENT_ID + ", appCode: " + APP_CODE);

        // 若当前无账号 token,则从本地数据库加载并回填。
        maybeBackfillAccountToken();
    }

    /**
     * Starts the CalteRen login flow. Duplicate calls while the login page is showing
     * are ignored.
     */
    public static void login(CalterenCallback callback) {
        JMLog.i(TAG, "[login] begin calteren login flow.");
        // 登录页为单次操作,拦截重复调用避免叠加展示。
        if (sLoginShowing) {
            JMLog.w(TAG, "[login] login page is already showing, ignore duplicate call.");
            return;
        }
        // The flag is cleared only by the wrapper's onSuccess or onCancel. If the flow ends
        // without either, every later login call is ignored for the life of the process.
        sLoginShowing = true;
        // 包一层回调以在完成/取消时复位标志。
        CalterenCallback wrapped = new CalterenCallback() {
            @Override
            public void onSuccess(CalterenLoginResult result) {
                sLoginShowing = false;
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onCancel() {
                sLoginShowing = false;
                if (callback != null) {
                    callback.onCancel();
                }
            }
        };
        // Configure the account HTTP client.
        JMHTTP.setAccountConfig(CLIENT_ID, CLIENT_SECRET, APP_CODE, ENV);
        // Start the login coordinator.
        new CalterenLoginCoordinator().start(APP_CODE, wrapped);
    }

    /**
     * Opens the CalteRen account user center. Duplicate calls while it is showing are
     * ignored. Also configures the account HTTP client before opening.
     *
     * @param callback user center page callback: {@code onClose} when the page is closed;
     *                 {@code onLogoff} when the account is logged off in the page.
     */
    public static void openUserCenter(CalterenUserCenterCallback callback) {
        JMLog.i(TAG, "[openUserCenter] begin.");
        // Same single-flight guard as login. It is cleared only when the page reports onLogoff or
        // onClose.
        if (sUserCenterShowing) {
            JMLog.w(TAG, "[openUserCenter] user center is already showing, ignore duplicate call.");
            return;
        }
        sUserCenterShowing = true;
        CalterenUserCenterCallback wrapped = new CalterenUserCenterCallback() {
            @Override
            public void onLogoff() {
                sUserCenterShowing = false;
                if (callback != null) {
                    callback.onLogoff();
                }
            }

            @Override
            public void onClose() {
                sUserCenterShowing = false;
                if (callback != null) {
                    callback.onClose();
                }
            }
        };

        // 先写入账号 HTTP 配置。
        JMHTTP.setAccountConfig(CLIENT_ID, CLIENT_SECRET, APP_CODE, ENV);
        new UserCenterViewModel().show(wrapped);
    }

    /** 用户中心是否正在展示(防止重复调用叠加)。 */
    private static volatile boolean sUserCenterShowing = false;

    /**
     * 若当前没有账号 token,则从本地数据库加载当前账号并回填 token。
     * 每进程执行一次,且 token 已存在时跳过。
     */
    private static void maybeBackfillAccountToken() {
        // The flag is set before any check or load. A second call never retries, even if the
        // stored account has no token.
        if (sTokenBackfilled) {
            return;
        }
        sTokenBackfilled = true;
        if (!AccountSigner.getAccountToken().isEmpty()) {
            return; // token 已在内存中维持,无需回填
        }
        // The DB read runs in the background, so the token is set later. Requests made right after
        // setCalteRenConfig may go out without it.
        ThreadUtil.exec(() -> {
            String accountId = JMUserDefaultsManager.getInstance().getUserDefaults(KEY_CURRENT_ACCOUNT_ID, "");
            Account account = AccountDatabase.getInstance(JMBase.getAppContext()).queryByAccountId(accountId);
            // No stored account, or an empty token, leaves the in-memory token untouched.
            String token = account != null ? account.token : "";
            if (token != null && !token.isEmpty()) {
                AccountSigner.setAccountToken(token);
                JMLog.i(TAG, "[maybeBackfillAccountToken] backfilled from DB, hasToken=true");
            }
        });
    }

    /** 清理当前登录态:清除当前账号 id 与 token,并删除该账号记录。 */
    public static void clearAccountState() {
        // The id is read before it is cleared, so its DB record can still be deleted. The stored
        // id and token clear at once; the record is deleted later in the background.
        String accountId = JMUserDefaultsManager.getInstance().getUserDefaults(KEY_CURRENT_ACCOUNT_ID, "");
        JMUserDefaultsManager.getInstance().saveUserDefaults(KEY_CURRENT_ACCOUNT_ID, "");
        AccountSigner.setAccountToken("");
        if (accountId != null && !accountId.isEmpty()) {
            ThreadUtil.exec(() -> {
                AccountDatabase.getInstance(JMBase.getAppContext()).deleteByAccountId(accountId);
            });
        }
        JMLog.i(TAG, "[clearAccountState] cleared, accountId=" + accountId);
    }
    /** 当前是否为 guest 登录(无当前账号 id 或本地 DB 无记录时按非 guest 处理)。 */
    public static boolean isGuestLogin() {
        // Queries the database on the calling thread. No current id, or no stored record, yields
        // false.
        String accountId = JMUserDefaultsManager.getInstance().getUserDefaults(KEY_CURRENT_ACCOUNT_ID, "");
        if (accountId == null || accountId.isEmpty()) {
            return false;
        }
        Account account = AccountDatabase.getInstance(JMBase.getAppContext()).queryByAccountId(accountId);
        return account != null && account.channel == 3;
    }

    /**
     * 发起绑定流程(guest → 真实账号)。
     * 非 guest 登录下调用直接回 onBindFailed;绑定页展示期间的重复调用被忽略。
     */
    public static void bindAccount(CalterenBindCallback callback) {
        JMLog.i(TAG, "[bindAccount] begin.");
        // Duplicates are rejected before the guest check. The flag is set only after the guest
        // check, so a failed non-guest call does not block a later bind.
        if (sBindShowing) {
            JMLog.w(TAG, "[bindAccount] bind flow is already showing, ignore duplicate call.");
            return;
        }
        if (!isGuestLogin()) {
            JMLog.w(TAG, "[bindAccount] not guest login, cannot bind.");
            if (callback != null) {
                callback.onBindFailed("not guest login");
            }
            return;
        }
        sBindShowing = true;
        // All three outcomes clear the flag, so any result from the bind page frees it.
        CalterenBindCallback wrapped = new CalterenBindCallback() {
            @Override
            public void onBindSuccess(CalterenLoginResult result) {
                sBindShowing = false;
                if (callback != null) {
                    callback.onBindSuccess(result);
                }
            }

            @Override
            public void onBindCancel() {
                sBindShowing = false;
                if (callback != null) {
                    callback.onBindCancel();
                }
            }

            @Override
            public void onBindFailed(String msg) {
                sBindShowing = false;
                if (callback != null) {
                    callback.onBindFailed(msg);
                }
            }
        };
        // 先写入账号 HTTP 配置。
        JMHTTP.setAccountConfig(CLIENT_ID, CLIENT_SECRET, APP_CODE, ENV);
        new BindAccountViewModel().show(wrapped);
    }
}
