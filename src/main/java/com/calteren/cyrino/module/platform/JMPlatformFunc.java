package com.calteren.cyrino.module.platform;

/**
 * PlatformModule function names.
 */
public final class JMPlatformFunc {

    /**
     * Holds only string constants, and the private constructor blocks instantiation. The function
     * names are passed as the function argument of BaseModuleManager.moduleCallback, so changing a
     * value changes the name the receiving side sees. The async area and region code results go
     * out under their own names, not the sync ones. The model values sit beside the names but are
     * not function names.
     */
    private JMPlatformFunc() {}

    /** Login. */
    public static final String LOGIN = "login";

    /** Start payment flow. */
    public static final String PAY = "pay";

    /** Logout current account. */
    public static final String LOGOUT = "logout";

    /** Enter user center. */
    public static final String OPEN_USER_CENTER = "openUserCenter";

    /** Enter help center. */
    public static final String OPEN_HELP_CENTER = "openHelpCenter";

    /** Exit the application. */
    public static final String EXIT = "exit";

    /** Create game role. */
    public static final String CREATE_ROLE = "createRole";

    /** Switch account. */
    public static final String SWITCH_ACCOUNT = "switchAccount";

    /** Check if guest mode. */
    public static final String IS_GUEST_LOGIN = "isGuestLogin";

    /** Open game privacy policy. */
    public static final String OPEN_GAME_PRIVACY_POLICY = "openGamePrivacyPolicy";

    /** Open game service protocol. */
    public static final String OPEN_GAME_SERVICE_PROTOCOL = "openGameServiceProtocol";

    /** Open user logoff. */
    public static final String OPEN_LOGOFF = "openLogoff";

    /** Get current user info. */
    public static final String GET_USER_INFO = "getUserInfo";

    /** Get area code. */
    public static final String GET_AREA_CODE = "getAreaCode";

    /** Get area code (async). */
    public static final String GET_AREA_CODE_ASYNC = "getAreaCodeAsync";

    /** Get region code. */
    public static final String GET_REGION_CODE = "getRegionCode";

    /** Get region code (async). */
    public static final String GET_REGION_CODE_ASYNC = "getRegionCodeAsync";

    /** Get IAP product list. */
    public static final String GET_PRODUCT_LIST = "getProductList";

    /** Set platform language. */
    public static final String SET_LANG = "setLang";

    /** Bind account. */
    public static final String BIND_ACCOUNT = "bindAccount";

    /** Create payment order. */
    public static final String CREATE_ORDER = "createOrder";

    // ---- Model values ----

    /** Model: only use login service. */
    public static final String MODEL_LOGIN_ONLY = "LoginOnly";

    /** Model: only use pay service. */
    public static final String MODEL_PAY_ONLY = "PayOnly";

    /** Model: use both login and pay services. */
    public static final String MODEL_BOTH = "Both";
}
