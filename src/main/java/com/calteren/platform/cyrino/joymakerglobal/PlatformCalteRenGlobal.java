/*
 * Connects the CalteRen global account SDK and the OU login service to the platform template.
 * attachBaseContext keeps the context and JSON settings, and init then sets hosts, HTTP headers
 * and event forwarding before reporting an init code. login either auto-logs in with the stored OU
 * token or runs CalteRen login followed by OU auth. Both then pass through a LoginFlow of
 * real-name and active-code steps before finishLogin saves the token and channel ID and notifies
 * other modules. Region-agreement events arriving through innerCommunication can hold login and
 * switchAccount, caching their params until an agreed or failed event resumes them or reports
 * failure.
 */
package com.calteren.platform.cyrino.joymakerglobal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.calteren.jm.acore.JMAcore;
import com.calteren.jm.areacode.JMAreaCode;
import com.calteren.jm.base.http.JMHTTP;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.JMUserDefaultsManager;
import com.calteren.jm.base.utils.StringUtils;
import com.calteren.jm.base.web.JMWebManager;
import com.calteren.jm.cs.CustomService;
import com.calteren.jm.cs.CustomerServiceConfig;
import com.calteren.jm.globalrealname.JMGlobalRealName;
import com.calteren.jm.calteren.account.global.CalteRen;
import com.calteren.jm.calteren.account.global.CalterenBindCallback;
import com.calteren.jm.calteren.account.global.CalterenCallback;
import com.calteren.jm.calteren.account.global.CalterenLoginResult;
import com.calteren.jm.calteren.account.global.CalterenUserCenterCallback;
import com.calteren.jm.calteren.account.global.activecode.CalterenActiveCodeStep;
import com.calteren.jm.calteren.account.global.flow.LoginFlow;
import com.calteren.jm.calteren.account.global.flow.LoginFlowContext;
import com.calteren.jm.linelogin.LineLogin;
import com.calteren.jm.ou.JMOuLogin;
import com.calteren.jm.ou.api.OuApi;
import com.calteren.jm.ou.inf.OuAuthCallback;
import com.calteren.jm.ou.model.LoginRequestData;
import com.calteren.jm.ou.model.LoginResponseData;
import com.calteren.cyrino.core.Base.JMBaseConfig;
import com.calteren.cyrino.core.Base.ServerConfig;
import com.calteren.cyrino.core.CYRINO;
import com.calteren.cyrino.core.utils.JsonUtils;
import com.calteren.cyrino.module.platform.PlatformCallback;
import com.calteren.cyrino.module.platform.PlatformInternal;
import com.calteren.cyrino.module.platform.PlatformTemplate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlatformCalteRenGlobal extends PlatformTemplate {
    /**
     * triggerRegionAgreement skips any call made within this many milliseconds of the last
     * accepted one. For example, a call at t=4400 is accepted, a call at t=5000 is skipped (600 <
     * 1000), and a call at t=5400 runs.
     */
    private static final long AGREEMENT_TRIGGER_THROTTLE_MS = 1000L;

    private static final String TAG = "PlatformCalteRenGlobal";

    private static final String PLATFORM_NAME = "calteren_global";

    // 地区协议相关事件常量
    private static final String EVENT_REGION_AGREEMENT_REQUIRED = "region_agreement_required";
    /**
     * innerCommunication compares incoming event names with these constants. required turns the
     * gate on, agreed lifts it and resumes held calls, and failed drops held calls and reports a
     * login failure.
     */
    private static final String EVENT_REGION_AGREEMENT_AGREED = "region_agreement_agreed";
    private static final String EVENT_REGION_AGREEMENT_FAILED = "region_agreement_failed";

    /**
     * The gate is active only while mNeedRegionAgreement is true and mRegionAgreementAgreed is
     * false. Both start false, so nothing is held until a required event arrives.
     */
    private volatile boolean mNeedRegionAgreement;
    private volatile boolean mRegionAgreementAgreed;
    /**
     * Set when login is held by the gate, and cleared by either an agreed or a failed event. A
     * second held login before that overwrites the cached params, so only the latest map is
     * resumed.
     */
    private volatile boolean mLoginGated;
    private volatile Map<String, Object> mPendingLoginParams;
    // switchAccount也遵循地区协议门槛：与登录同理，重新登录前需确认已同意；
    // 拦截时缓存入参，agreed 后自动恢复执行原流程，failed 时上报 loginCallback 失败。
    private volatile boolean mSwitchAccountGated;
    private volatile Map<String, Object> mPendingSwitchAccountParams;
    /**
     * Starts at 0, so the first trigger always passes the throttle check because now minus 0 is
     * far above 1000.
     */
    private volatile long mLastAgreementTriggerMs;

    /**
     * Static and not final. setKeyOuToken rewrites it during init from the ou_service domain, so
     * before init the default name is used, and all instances share one key.
     */
    private static String KEY_OU_TOKEN = "apiHosttoken";

    /** 上次登录渠道 ID 的持久化 key */
    private static final String KEY_LAST_CHANNEL_ID = "calteren_last_channel_id";

    private void setKeyOuToken(String host){
        // Example: host "h" gives key "htoken". A token saved under another host is not found
        // here, so isLogin returns false and login falls back to the full CalteRen flow.
        KEY_OU_TOKEN = host + "token";
    }

    /**
     * In-memory copy of the OU token, where empty means "not known yet". isLogin loads it lazily
     * from storage, finishLogin sets it, and logout, switchAccount and a failed auto-login clear
     * it.
     */
    private String token = "";

    private Context mContext;

    private String mLang;
    private boolean mNeedFCode;
    /** 上次登录使用的渠道 ID，fresh login 成功后持久化 */
    private int mLastChannelId = -1;

    /**
     * runLoginFlow copies both values from every OU auth response that is not null, and keeps the
     * earlier values when the response is null.
     */
    private boolean mIdCardCheck;
    private boolean mIsAdult;

    private boolean mEnableSecurity;
    private String mAcoreChannel;

    /**
     * True only while the session comes from token auto-login. finishLogin reads it to decide
     * whether to save the channel ID, and autoLoginStartMs is the base for request_cost_ms.
     */
    private boolean mIsAutoLogin = false;
    private long autoLoginStartMs;

    @Override
    public void attachBaseContext(Context context, String jsonConfig) {
        // setCustomServiceConfig later reads the app label, version and package from this context,
        // so init must run after attachBaseContext.
        mContext = context;
        JSONObject config = JsonUtils.parseObject(jsonConfig);
        mLang = config.optString("lang");
        // Only the exact string "1" enables the flag. Values such as "true" or "01", or a missing
        // key (optString gives ""), leave it false. enable_security below follows the same rule.
        mNeedFCode = "1".equals(config.optString("need_f_code"));

        // CalteRen gets the whole config plus its two policy URLs. Missing keys become "" through
        // optString.
        CalteRen.setConfig(config);
        CalteRen.setPrivacyPolicyUrl(config.optString("privacy_policy_url"));
        CalteRen.setServiceProtocolUrl(config.optString("service_protocol_url"));
        // The game policy URLs stay in this class. openGameWebUrl refuses to load them when they
        // are empty.
        mGamePrivacyPolicyUrl = config.optString("game_privacy_policy_url");
        mGameServiceProtocolUrl = config.optString("game_service_protocol_url");

        mEnableSecurity = "1".equals(config.optString("enable_security"));
        mAcoreChannel = config.optString("acore_channel");

        JMLog.i(TAG, "attachBaseContext, lang: " + mLang + ", needFCode: " + mNeedFCode);
    }

    @Override
    public void appOnCreate(Context context) {
        JMLog.i(TAG, "appOnCreate");
    }

    @Override
    public void init() {
        // Base class setup runs before any SDK here is configured.
        super.init();
        JMLog.i(TAG, "init");

        // The ou_service step runs first, and it also fixes KEY_OU_TOKEN before any token is read.
        // The customer-service, area-code and real-name steps read the "customer" and "common"
        // server configs directly.
        boolean setOuConfigPass = setOuConfig();
        boolean setCalteRenConfigPass =setCalteRenConfig();
        setCustomServiceConfig();
        setAreaCodeConfig();
        setGlobalRealNameConfig();

        if (mEnableSecurity) {
            // Host and channel are set before JMAcore.init, and the listener forwards Acore events
            // into the platform analytics.
            setAcoreConfig();
            JMAcore.setEventListener((eventName, params) -> PlatformInternal.getInstance().trackEvent(eventName, params));
            JMAcore.init();
        }

        // Events from the CalteRen and OU SDKs are forwarded to PlatformInternal.trackEvent
        // unchanged, the same way as Acore events.
        CalteRen.setEventListener((eventName, params) -> PlatformInternal.getInstance().trackEvent(eventName, params));
        JMOuLogin.setEventListener((eventName, params) -> PlatformInternal.getInstance().trackEvent(eventName, params));

        // Code 0 only when both the ou_service and calteren_account configs exist; otherwise -999.
        // The other setup steps run either way.
        PlatformCallback.getInstance().initCallback(setOuConfigPass&&setCalteRenConfigPass ? 0:-999 , setOuConfigPass&&setCalteRenConfigPass ? "":"init platform but no config");
    }

    private boolean setCalteRenConfig(){
        // The environment is set whether or not the calteren_account config exists.
        CalteRen.setEnv(JMBaseConfig.getInstance().getEnv());
        ServerConfig apiConf = JMBaseConfig.getInstance().getServerConfig("calteren_account");
        if (apiConf != null) {
            // The login host comes from the server domain, and the config map is passed to
            // CalteRen as it is.
            CalteRen.setLoginHost(apiConf.domain);
            CalteRen.setCalteRenConfig(apiConf.configs);
            return true;
        }else {
            JMLog.e(TAG, "init error no calteRen config:");
            return false;
        }
    }

    private boolean setOuConfig(){
        // The OU host also decides the token storage key, so each ou_service domain keeps its own
        // saved token.
        ServerConfig ouConf = JMBaseConfig.getInstance().getServerConfig("ou_service");
        if( ouConf != null){
            OuApi.setHost(ouConf.domain);
            setKeyOuToken(ouConf.domain);
            // These three headers are set as common headers on JMHTTP, taken from the base
            // config's package ID, region and game code.
            Map<String, String> dict = new HashMap<>();
            dict.put("PackageCode",JMBaseConfig.getInstance().getPackageId());
            dict.put("Region",JMBaseConfig.getInstance().getRegion());
            dict.put("GameCode",JMBaseConfig.getInstance().getGameCode());
            JMHTTP.setCommonHeaders(dict);
            return true;
        }else {
            JMLog.e(TAG, "init error no ou config:");
            return false;
        }
    }

    private void setCustomServiceConfig(){
        JMBaseConfig baseConfig = JMBaseConfig.getInstance();

        // service host
        ServerConfig csConfig = baseConfig.getServerConfig("customer");
        // Customer-service requests for the help center and logoff go to this domain.
        CustomService.setHost(csConfig.domain);

        CustomerServiceConfig config = new CustomerServiceConfig();
        config.gameCode = baseConfig.getGameCode();
        config.env = baseConfig.getEnv();
        config.region = baseConfig.getRegion();
        // The SDK version is fixed and matches the value returned by getPlatformVersion.
        config.sdkVersion = "1.5.0";
        // The app name is the application label resolved through the PackageManager, which needs
        // mContext from attachBaseContext.
        config.appName = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
        config.appVersion = DevicesUtil.getVersionName(mContext);
        config.packageName = mContext.getPackageName();

        CustomService.setConfig(config);
    }

    private void setAreaCodeConfig() {
        JMAreaCode.setHost(commonHost());
        JMAreaCode.setEnv(JMBaseConfig.getInstance().getEnv());
        JMAreaCode.init();
    }

    private void setGlobalRealNameConfig() {
        JMGlobalRealName.setHost(commonHost());
        JMGlobalRealName.setLandscape(JMBaseConfig.getInstance().isLandscape());
    }

    private String commonHost() {
        ServerConfig common = JMBaseConfig.getInstance().getServerConfig("common");
        String host = common.domain;
        if (host.startsWith("https://")) {
            host = host.substring(8);
        } else if (host.startsWith("http://")) {
            host = host.substring(7);
        }
        return host;
    }

    /**
     * The channel is the acore_channel setting, which may be "" when the key is missing.
     */
    private void setAcoreConfig() {
        JMBaseConfig baseConfig = JMBaseConfig.getInstance();
        ServerConfig sc = baseConfig.getServerConfig("acore");
        JMAcore.setHost(sc.domain);
        JMAcore.setChannel(mAcoreChannel);
    }

    @Override
    public void login(Map<String, Object> map) {
        // Tracked before the gate check, so a held login that is later resumed through
        // login(pending) tracks this event a second time.
        PlatformInternal.getInstance().trackEvent("login_game_call", null);
        // 地区协议门槛：未同意前拦截登录。
        // 缓存登录入参，agreed 事件到达后由 innerCommunication 自动恢复执行原 login 流程。
        if (isRegionAgreementGated()) {
            mLoginGated = true;
            mPendingLoginParams = map;
            // Even when the trigger is throttled, the params are already cached, so a later agreed
            // event still resumes this login.
            triggerRegionAgreement();
            return;
        }
        JMLog.i(TAG, "login, params: " + map);

        // A token in memory or storage means auto-login. Otherwise the full CalteRen UI login
        // runs, with the same callbacks as doCalteRenLogin.
        if( isLogin() ){
            autoLogin(map);
        }else {
            mIsAutoLogin = false;
            CalteRen.login(new CalterenCallback() {
                @Override
                public void onSuccess(CalterenLoginResult loginResult) {
                    JMLog.i(TAG, "calteren login success: " + loginResult);
                    // The CalteRen account is reported before OU auth starts, so it is recorded
                    // even if OU auth then fails.
                    PlatformInternal.getInstance().reportCalterenAccount(loginResult.userId, loginResult.name);
                    ouLogin(loginResult);
                }

                @Override
                public void onCancel() {
                    JMLog.i(TAG, "calteren login cancel");
                    // Login results use code 0 for success, 1 for failure and 2 for cancel, with
                    // an empty JSON object on failure or cancel.
                    PlatformCallback.getInstance().loginCallback(2, "login cancel", new JSONObject());
                }
            });
        }
    }

    /**
     * Full CalteRen login, used when switching accounts and when auto-login fails. Resetting
     * mIsAutoLogin lets finishLogin save the new channel ID.
     */
    private void doCalteRenLogin() {
        mIsAutoLogin = false;
        CalteRen.login(new CalterenCallback() {
            @Override
            public void onSuccess(CalterenLoginResult loginResult) {
                JMLog.i(TAG, "calteren login success: " + loginResult);
                PlatformInternal.getInstance().reportCalterenAccount(loginResult.userId, loginResult.name);
                ouLogin(loginResult);
            }

            @Override
            public void onCancel() {
                JMLog.i(TAG, "calteren login cancel");
                PlatformCallback.getInstance().loginCallback(2, "login cancel", new JSONObject());
            }
        });
    }

    /**
     * Storage is read only while the in-memory token is empty. For example, after a restart token
     * is "", so the stored value is loaded, and if that is also "" the result is false. Any
     * non-empty string counts, without any check against the server.
     */
    private boolean isLogin() {
        if ( TextUtils.isEmpty(token )){
            token = JMUserDefaultsManager.getInstance().getUserDefaults(KEY_OU_TOKEN,"");
        }
        return !TextUtils.isEmpty(token);
    }

    /**
     * 使用已保存的 token 自动登录，失败时清除 token 并降级到完整 calteren login。
     */
    private void autoLogin(Map<String, Object> map) {
        // The start time is taken before the channel ID is read, so request_cost_ms covers the
        // whole auto-login attempt.
        autoLoginStartMs = System.currentTimeMillis();
        mIsAutoLogin = true;

        // 读取持久化的渠道 ID，不存在或无法解析时使用默认值 -1
        try {
            // A missing key returns the default "-1", and a value that cannot be parsed, such as
            // "abc", also gives -1.
            String savedChannelStr = JMUserDefaultsManager.getInstance().getUserDefaults(KEY_LAST_CHANNEL_ID, String.valueOf(-1));
            mLastChannelId = Integer.parseInt(savedChannelStr);
        } catch (NumberFormatException e) {
            mLastChannelId = -1;
        }

        PlatformInternal.getInstance().trackEvent("login_auto_start", null);
        JMOuLogin.autoLogin( token,mLastChannelId, new OuAuthCallback() {
            @Override
            public void onAuthSuccess(LoginResponseData data, String originData) {
                // The result is reported before the Acore feed and the LoginFlow steps run, so the
                // cost measures only the time up to the OU response.
                reportAutoResult(true, data, null);
                // Login data is fed to Acore only when security is enabled and the response
                // carries non-empty loginData.
                if (mEnableSecurity && data != null && !TextUtils.isEmpty(data.loginData)) {
                    JMAcore.setToken(data.token);
                    JMAcore.feedLoginData(data.loginData);
                }
                runLoginFlow(data, originData);
            }

            @Override
            public void onAuthFailed(int code, String msg) {
                JMLog.e(TAG, "ou auth failed, code: " + code + ", msg: " + msg);
                reportAutoResult(false, null, msg);
                // The token must be cleared before doCalteRenLogin. Otherwise a later login()
                // would see isLogin() as true and retry the same rejected token.
                token ="";
                JMUserDefaultsManager.getInstance().saveUserDefaults(KEY_OU_TOKEN,"");
                // 清除 token，降级到完整 calteren login
                doCalteRenLogin();
            }
        });
    }

    /**
     * Builds the login_auto_result event. On success, account_name is accountName, or identity
     * when accountName is null or "", masked according to the channel. For example, accountName ""
     * with identity "u1" masks "u1". On failure account_id is "", and fail_reason is added only
     * when it is not null.
     */
    private void reportAutoResult(boolean success, LoginResponseData data, String failReason) {
        Map<String, Object> params = new HashMap<>();
        params.put("result", success ? "success" : "fail");
        params.put("request_cost_ms", System.currentTimeMillis() - autoLoginStartMs);
        if (success && data != null) {
            String rawName = data.accountName != null && !data.accountName.isEmpty()
                    ? data.accountName
                    : data.identity;
            params.put("account_name", StringUtils.maskByMethod(mLastChannelId, rawName));
            params.put("account_id", data.accountId);
            params.put("login_method", mLastChannelId);
        } else {
            params.put("account_id", "");
            params.put("login_method", mLastChannelId);
            if (failReason != null) {
                params.put("fail_reason", failReason);
            }
        }
        PlatformInternal.getInstance().trackEvent("login_auto_result", params);
    }

    /**
     * Turns the CalteRen result into an OU request: userId becomes identity, token becomes
     * channelToken, email is always "", and auth is called with the fixed value 32.
     */
    private void ouLogin(CalterenLoginResult loginResult) {
        LoginRequestData data = new LoginRequestData();
        data.identity = loginResult.userId;
        data.channelToken = loginResult.token;
        data.name = loginResult.name;
        data.email = "";

        JMOuLogin.auth(32, data, new OuAuthCallback() {
            @Override
            public void onAuthSuccess(LoginResponseData data, String originData) {
                if (mEnableSecurity && data != null && !TextUtils.isEmpty(data.loginData)) {
                    JMAcore.setToken(data.token);
                    JMAcore.feedLoginData(data.loginData);
                }
                runLoginFlow(data, originData);
            }

            @Override
            public void onAuthFailed(int code, String msg) {
                JMLog.e(TAG, "ou auth failed, code: " + code + ", msg: " + msg);
                // OU auth failure is reported as code 1 with the server message. The stored token
                // is left as it was and no retry is made.
                PlatformCallback.getInstance().loginCallback(1, msg, new JSONObject());
            }
        });
    }

    /**
     * Shared by fresh login and auto-login after OU auth succeeds. With null data, complianceMode
     * is null, idCardCheck is false and the flow context gets a null token.
     */
    private void runLoginFlow(LoginResponseData data, String originData) {
        if (data != null) {
            mIdCardCheck = data.idCardCheck;
            mIsAdult = data.isAdult;
        }

        String complianceMode = null;
        if (data != null) {
            complianceMode = data.complianceMode;
        }
        boolean idCardCheck = (data != null && data.idCardCheck);

        LoginFlowContext ctx = new LoginFlowContext(originData,
                data != null ? data.token : null);

        // The real-name step runs before the active-code step. Completion leads to finishLogin,
        // and an interruption reports code 2 when cancelled or 1 otherwise.
        LoginFlow flow = new LoginFlow()
                .addStep(new GlobalRealNameStep(complianceMode, idCardCheck))
                .addStep(new CalterenActiveCodeStep());

        flow.start(ctx, new LoginFlow.Callback() {
            @Override
            public void onComplete() {
                finishLogin(data, originData);
            }

            @Override
            public void onInterrupt(int code, String msg, boolean isCancel) {
                int finalCode = isCancel ? 2 : 1;
                PlatformCallback.getInstance().loginCallback(finalCode, msg, new JSONObject());
            }
        });
    }

    private void finishLogin(LoginResponseData data, String originData) {
        // A response without a token keeps the previous token in memory and storage, and the push
        // call below then sends that value.
        if (data != null && data.token != null && !data.token.isEmpty()) {
            token = data.token;
            JMUserDefaultsManager.getInstance().saveUserDefaults(KEY_OU_TOKEN, data.token);
            PlatformInternal.getInstance().setToken(data.token);
        }
        if (data != null && data.accountId != null && !data.accountId.isEmpty()) {
            PlatformInternal.getInstance().setAccountId(data.accountId);
        }
        // 持久化最近登录渠道 ID，仅 fresh login 成功后写入，auto-login 不覆盖
        if (data != null && !mIsAutoLogin) {
            mLastChannelId = data.channelId;
            JMUserDefaultsManager.getInstance().saveUserDefaults(KEY_LAST_CHANNEL_ID, String.valueOf(data.channelId));
        }

        // Advert login reporting goes through postInner to the advert module. When data is null,
        // both fields are "".
        Map<String, Object> advertParams = new HashMap<>();
        advertParams.put("account_id", data != null ? data.accountId : "");
        advertParams.put("account_name", data != null ? data.accountName : "");
        postInner("advert", "reportAdvertLogin", advertParams);

        JMLog.i(TAG, "login finished.");
        // The game receives the raw OU response as JSON before the push module is told about the
        // login.
        PlatformCallback.getInstance().loginCallback(0, "login success", JsonUtils.parseObject(originData));

        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        CYRINO.call("push", "onLoginSuccess", params);
    }

    @Override
    public boolean logout(Map<String, Object> map) {
        JMLog.i(TAG, "logout");
        JMGlobalRealName.abort();
        CYRINO.call("push", "onLogout", new HashMap<>());
        token ="";
        JMUserDefaultsManager.getInstance().saveUserDefaults(KEY_OU_TOKEN,"");
        PlatformCallback.getInstance().logoutCallback(0, "logout success");
        return true;
    }

    @Override
    public void switchAccount(Map<String, Object> map) {
        JMLog.i(TAG, "switchAccount");
        // The abort happens before the gate check, so even a switch held by the region gate stops
        // a running real-name check.
        JMGlobalRealName.abort();
        // 地区协议门槛：未同意前拦截账号切换，缓存参数待 agreed 后自动恢复执行。
        if (isRegionAgreementGated()) {
            // The params are cached for innerCommunication. If the agreement fails, the failure is
            // reported through loginCallback.
            mSwitchAccountGated = true;
            mPendingSwitchAccountParams = map;
            triggerRegionAgreement();
            return;
        }
        // The token is cleared in memory and storage, and doCalteRenLogin is called directly. A
        // switch therefore never takes the auto-login path, and mIsAutoLogin is reset so the new
        // channel ID gets saved.
        token ="";
        JMUserDefaultsManager.getInstance().saveUserDefaults(KEY_OU_TOKEN,"");
        doCalteRenLogin();
    }

    @Override
    public void getUserInfo(Map<String, Object> map) {
        JMLog.i(TAG, "getUserInfo");

    }

    @Override
    public void openHelpCenter(Map<String, Object> map) {
        JMLog.i(TAG, "openHelpCenter, params: " + map);

        // Falls back to "guest_" plus the device ID when there is no account ID. The token may be
        // "" before any login.
        String roleInfoJson = getRoleInfoJson();
        String userId = PlatformInternal.getInstance().getAccountId();
        if (TextUtils.isEmpty(userId)) {
            userId = "guest_" + DevicesUtil.getDeviceID(mContext);
        }
        CustomService.open(userId, token, roleInfoJson);
    }

    @Override
    public void openUserCenter(final Map<String, Object> params) {
        JMLog.i(TAG, "openUserCenter, params: " + params);
        // A logoff request from the user center goes to openLogoff with the same params, and
        // closing it only logs.
        CalteRen.openUserCenter(new CalterenUserCenterCallback() {
            @Override
            public void onLogoff() {
                JMLog.i(TAG, "userCenter onLogoff, delegate to openLogoff");
                openLogoff(params);
            }
            @Override
            public void onClose() {
                JMLog.i(TAG, "userCenter onClose");
            }
        });
    }

    @Override
    public boolean isGuestLogin(Map<String, Object> map) {
        // Tracks the request, reads the guest state synchronously from CalteRen, then tracks guest
        // or other as account_type.
        PlatformInternal.getInstance().trackEvent("link_account_statue_request", null);
        boolean guest = CalteRen.isGuestLogin();

        Map<String, Object> params = new HashMap<>();
        params.put("account_type", guest ? "guest" : "other");
        PlatformInternal.getInstance().trackEvent("link_account_statue_result", params);
        return guest;
    }

    @Override
    public void bindAccount(Map<String, Object> map) {
        JMLog.i(TAG, "bindAccount, params: " + map);
        // On success a null userId or name becomes "". If building the JSON throws, the error is
        // logged and the callback still sends code 0 with whatever fields were added. Cancel sends
        // code 2 and failure sends code 1, both with null data.
        CalteRen.bindAccount(new CalterenBindCallback() {
            @Override
            public void onBindSuccess(CalterenLoginResult loginResult) {
                JMLog.i(TAG, "bindAccount success, userId=" + loginResult.userId
                        + ", channel=" + loginResult.channel);

                JSONObject data = new JSONObject();
                try {
                    String accountId = loginResult.userId != null ? loginResult.userId : "";
                    data.put("account_id", accountId);
                    data.put("account_name", loginResult.name != null ? loginResult.name : "");
                    data.put("channel", loginResult.channel);
                } catch (Exception e) {
                    JMLog.e(TAG, "bindAccount build data failed: " + e.getMessage());
                }
                PlatformCallback.getInstance().bindCallback(0, "bind success", data);
            }

            @Override
            public void onBindCancel() {
                JMLog.i(TAG, "bindAccount cancelled");
                PlatformCallback.getInstance().bindCallback(2, "cancelled", null);
            }

            @Override
            public void onBindFailed(String msg) {
                JMLog.e(TAG, "bindAccount failed: " + msg);
                PlatformCallback.getInstance().bindCallback(1, msg, null);
            }
        });
    }

    @Override
    public boolean hasUserCenter(Map<String, Object> map) {
        // The user center, help center and logoff entries are always reported as available.
        return true;
    }

    @Override
    public boolean hasHelpCenter(Map<String, Object> map) {
        return true;
    }

    @Override
    public boolean hasLogoff(Map<String, Object> map) {
        return true;
    }

    @Override
    public void openLogoff(Map<String, Object> map) {
        JMLog.i(TAG, "openLogoff, params: " + map);

        String roleInfoJson = getRoleInfoJson();
        // Uses the same guest user-ID fallback as openHelpCenter.
        String userId = PlatformInternal.getInstance().getAccountId();
        if (TextUtils.isEmpty(userId)) {
            userId = "guest_" + DevicesUtil.getDeviceID(mContext);
        }

        // The listener is set before logoff starts so a completion from the web page is not
        // missed. On completion the CalteRen account state is cleared, logout runs and fires
        // logoutCallback, and the kick-out is reported last.
        CustomService.setLogoffCompletedListener(() -> {
            JMLog.i(TAG, "logoff completed by web, auto logout");
            CalteRen.clearAccountState();
            logout(new HashMap<>());
            PlatformCallback.getInstance().kickOutCallback(0, "kick out with log off", null);
        });

        CustomService.logoff(userId, token, roleInfoJson);

        Map<String, Object> clickParams = new HashMap<>();
        // The click is tracked after the logoff page has been requested.
        clickParams.put("event_id", 3000401);
        PlatformInternal.getInstance().trackEvent("logoff_button_click", clickParams);
    }

    /**
     * Both URLs are filled in by attachBaseContext and stay null until it runs.
     */
    private String mGamePrivacyPolicyUrl;
    private String mGameServiceProtocolUrl;

    @Override
    public void openGamePrivacyPolicy(Map<String, Object> map) {
        JMLog.i(TAG, "openGamePrivacyPolicy, url: " + mGamePrivacyPolicyUrl);
        // The click is tracked even when the URL is empty, with jump_url "", and openGameWebUrl
        // then declines to load it.
        reportGameUrlClick("game_private_click", mGamePrivacyPolicyUrl);
        openGameWebUrl(mGamePrivacyPolicyUrl);
    }

    @Override
    public void openGameServiceProtocol(Map<String, Object> map) {
        JMLog.i(TAG, "openGameServiceProtocol, url: " + mGameServiceProtocolUrl);
        reportGameUrlClick("game_terms_click", mGameServiceProtocolUrl);
        openGameWebUrl(mGameServiceProtocolUrl);
    }

    @Override
    public String getAreaCode(Map<String, Object> map) {
        return JMAreaCode.getAreaCode();
    }

    @Override
    public String getRegionCode(Map<String, Object> map) {
        return JMAreaCode.getRegionCode();
    }

    @Override
    public void getAreaCodeAsync(Map<String, Object> map) {
        JMLog.i(TAG, "getAreaCodeAsync");
        // Both async getters call the same requestAsync and differ only in which code they pass
        // on. On error they send code 1 with "".
        JMAreaCode.requestAsync(new JMAreaCode.AreaCodeCallback() {
            @Override
            public void onSuccess(String areaCode, String regionCode) {
                PlatformCallback.getInstance().areaCodeCallback(0, "success", areaCode);
            }

            @Override
            public void onError(int code, String msg) {
                PlatformCallback.getInstance().areaCodeCallback(1, msg, "");
            }
        });
    }

    @Override
    public void getRegionCodeAsync(Map<String, Object> map) {
        JMLog.i(TAG, "getRegionCodeAsync");
        JMAreaCode.requestAsync(new JMAreaCode.AreaCodeCallback() {
            @Override
            public void onSuccess(String areaCode, String regionCode) {
                PlatformCallback.getInstance().regionCodeCallback(0, "success", regionCode);
            }

            @Override
            public void onError(int code, String msg) {
                PlatformCallback.getInstance().regionCodeCallback(1, msg, "");
            }
        });
    }

    private void reportGameUrlClick(String eventName, String jumpUrl) {
        Map<String, Object> params = new HashMap<>();
        params.put("event_name", eventName);
        // A null URL is reported as "".
        params.put("jump_url", jumpUrl == null ? "" : jumpUrl);
        PlatformInternal.getInstance().trackEvent(eventName, params);
    }

    private void openGameWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            JMLog.e(TAG, "openGameWebUrl: url is empty");
            return;
        }
        JMWebManager.getInstance().load(url);
    }

    /**
     * Asks the analytics module for its ID info JSON. Any exception is logged and gives "", so the
     * help center and logoff still open.
     */
    private static String getRoleInfoJson() {
        try {
            Map<String, Object> params = new HashMap<>();
            return CYRINO.callString("analytics", "getIdInfoJson", params);
        } catch (Exception e) {
            JMLog.e(TAG, "getRoleInfoJson failed: " + e.getMessage());
            return "";
        }
    }

    // ============ 地区协议 ============

    /**
     * 当前门槛是否生效：区域要求同意 && 尚未同意。
     */
    private boolean isRegionAgreementGated() {
        // For example, after a required event and before an agreed one, need is true and agreed is
        // false, so the result is true.
        return mNeedRegionAgreement && !mRegionAgreementAgreed;
    }

    /**
     * 触发地区协议检查，带 1 秒节流避免短时间内反复触发。
     */
    private void triggerRegionAgreement() {
        long now = System.currentTimeMillis();
        if (now - mLastAgreementTriggerMs < AGREEMENT_TRIGGER_THROTTLE_MS) {
            JMLog.w(TAG, "triggerRegionAgreement throttled, skip");
            return;
        }
        mLastAgreementTriggerMs = now;
        JMLog.i(TAG, "login gated by region agreement, trigger check");
        // Sent with null params. The outcome comes back later as one of the three region events to
        // innerCommunication.
        CYRINO.call("regionAgreement", "check", null);
    }

    @Override
    public void innerCommunication(String src, String event, Map<String, Object> params) {
        // The base class sees every event first, then this class handles the region events.
        super.innerCommunication(src, event, params);
        if (EVENT_REGION_AGREEMENT_REQUIRED.equals(event)) {
            // A required event also resets an earlier agreement, so the gate turns on again even
            // after a past agreed event.
            mNeedRegionAgreement = true;
            mRegionAgreementAgreed = false;
            JMLog.i(TAG, "region agreement required, login gated");
        } else if (EVENT_REGION_AGREEMENT_AGREED.equals(event)) {
            mRegionAgreementAgreed = true;
            JMLog.i(TAG, "region agreement agreed, login allowed");
            // 门槛闭环：agreed 到达后自动恢复执行被拦截的 login/switchAccount。
            // 取出缓存参数后在执行前先清零，避免递归或重复触发期间入参残留。
            if (mLoginGated) {
                // The gate is already lifted at this point, so the resumed calls pass it. If both
                // a login and a switch are held, the login resumes first and the switch second.
                Map<String, Object> pending = mPendingLoginParams;
                mLoginGated = false;
                mPendingLoginParams = null;
                JMLog.i(TAG, "auto resume login after agreement agreed");
                login(pending);
            }
            if (mSwitchAccountGated) {
                Map<String, Object> pending = mPendingSwitchAccountParams;
                mSwitchAccountGated = false;
                mPendingSwitchAccountParams = null;
                JMLog.i(TAG, "auto resume switchAccount after agreement agreed");
                switchAccount(pending);
            }
        } else if (EVENT_REGION_AGREEMENT_FAILED.equals(event)) {
            // failed 保持门槛生效（允许用户稍后重试），并立即向登录回调上报失败。
            // 后续用户再次点击登录仍会被门槛拦截。
            String msg = "region agreement failed";
            // The default message is replaced only when params has a String under "msg".
            if (params != null && params.get("msg") instanceof String) {
                msg = (String) params.get("msg");
            }
            // If both a login and a switch are held, loginCallback is reported twice with code 1.
            // The switchAccount failure also goes through loginCallback because there is no
            // separate callback for it.
            if (mLoginGated) {
                mLoginGated = false;
                mPendingLoginParams = null;
                JMLog.e(TAG, "login failed caused by region agreement: " + msg);
                PlatformCallback.getInstance().loginCallback(1, msg, new JSONObject());
            }
            // failed 同样解除 switchAccount 门槛并上报失败；
            // 缓存入参一并丢弃，避免之后 agreed 到达时误执行 switchAccount。
            if (mSwitchAccountGated) {
                mSwitchAccountGated = false;
                mPendingSwitchAccountParams = null;
                JMLog.e(TAG, "switchAccount failed caused by region agreement: " + msg);
                PlatformCallback.getInstance().loginCallback(1, msg, new JSONObject());
            }
        }
    }

    @Override
    public void onResume() {
        // The lifecycle callbacks only log.
        JMLog.i(TAG, "onResume");
    }

    @Override
    public void onPause() {
        JMLog.i(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        JMLog.i(TAG, "onDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        JMLog.i(TAG, "onActivityResult, requestCode: " + requestCode);

        // LINE activity results are passed on only when CalteRen has a "line" login entry
        // configured.
        if (CalteRen.containsLoginEntry("line")) {
            handleLineActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleLineActivityResult(int requestCode, int resultCode, Intent data) {
        LineLogin.getInstance().handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getPlatformName() {
        return PLATFORM_NAME;
    }

    @Override
    public String getPlatformVersion() {
        // Matches the sdkVersion sent to customer service.
        return "1.5.0";
    }
}
