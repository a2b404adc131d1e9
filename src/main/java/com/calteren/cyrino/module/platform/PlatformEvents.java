package com.calteren.cyrino.module.platform;

/**
 * Platform module analytics events.
 */
public final class PlatformEvents {

    /**
     * Holds only the event_name strings written into analytics params, and the private constructor
     * blocks instantiation. GAME_LOGIN_RESULT carries success, fail, cancel, or an empty result
     * for other codes.
     */
    private PlatformEvents() {}

    // ------------------------------------------------------------------
    // Session / Login
    // ------------------------------------------------------------------

    /** Automatic login started. */
    public static final String LOGIN_AUTO_START = "login_auto_start";

    /** Login call from game. */
    public static final String LOGIN_GAME_CALL = "login_game_call";

    /** Automatic login result. */
    public static final String LOGIN_AUTO_RESULT = "login_auto_result";

    // ------------------------------------------------------------------
    // Game lifecycle
    // ------------------------------------------------------------------

    /** Game role enter. */
    public static final String GAME_ROLE_ENTER = "game_role_enter";

    /** Game role level up. */
    public static final String GAME_ROLE_LEVEL_UP = "game_role_level_up";

    /** Game role create. */
    public static final String GAME_ROLE_CREATE = "game_role_create";

    /** Game user login result (success / fail / cancel). */
    public static final String GAME_LOGIN_RESULT = "game_login_result";

    /** Game user logout result. */
    public static final String GAME_LOGOUT_RESULT = "game_logout_result";
}
