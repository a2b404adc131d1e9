/*
 * Holds the string names of the login module's tracking events, all as public static constants
 * read without an instance. Each value is the lowercase snake-case spelling of its constant name.
 * For example, LOGIN_HISTORY_NEWLOGIN holds "login_history_newlogin". CalterenLoginEventListener
 * documents its eventName argument as one of these values, so the strings here are what listeners
 * match against. Constants are grouped by screen or action, such as user center, login panel, JM
 * login, third-party login, login history, media input and account linking.
 */
package com.calteren.jm.calteren.account.global;

/**
 * CalterenAccount 模块埋点事件名常量。
 */
public final class CalterenEvents {
    /**
     * The private constructor is the only constructor, so no code outside the class can create an
     * instance and every member is reached through the class name.
     */
    private CalterenEvents() {
        // 常量类禁实例化
    }

    // 用户中心展示
    public static final String USER_CENTER_SHOW = "user_center_show";
    // 用户绑定选择
    public static final String USER_CENTER_BIND_SELECT = "user_center_bind_select";
    // 用户绑定开始
    public static final String USER_CENTER_BIND_START = "user_center_bind_start";
    // 用户绑定结果
    public static final String USER_CENTER_BIND_RESULT = "user_center_bind_result";
    // 登录面板展示
    public static final String LOGIN_PANEL_SHOW = "login_panel_show";
    // 登录按钮点击
    public static final String LOGIN_BUTTON_CLICK = "login_button_click";
    // 登录方式选择
    public static final String LOGIN_METHOD_SELECT = "login_method_select";
    // 登录 JM 展示
    public static final String LOGIN_JM_SHOW = "login_jm_show";
    // 登录 JM 开始
    public static final String LOGIN_JM_START = "login_jm_start";
    // 登录 JM 结果
    public static final String LOGIN_JM_RESULT = "login_jm_result";
    // 登录第三方方式选择
    public static final String LOGIN_METHOD_THIRD_SELECT = "login_method_third_select";
    // 登录第三方方式开始
    public static final String LOGIN_METHOD_THIRD_START = "login_method_third_start";
    // 登录第三方方式结果
    public static final String LOGIN_METHOD_THIRD_RESULT = "login_method_third_result";
    // 登录历史账号展示
    public static final String LOGIN_HISTORY_SHOW = "login_history_show";
    // 登录历史-登录点击
    public static final String LOGIN_HISTORY_LOGIN_CLICK = "login_history_login_click";
    // 登录历史-登录结果
    public static final String LOGIN_HISTORY_LOGIN_RESULT = "login_history_login_result";
    // 登录历史-删除
    public static final String LOGIN_HISTORY_REMOVE = "login_history_remove";
    // 登录历史-删除点击
    public static final String LOGIN_HISTORY_REMOVE_CLICK = "login_history_remove_click";

    // 登录账号输入
    public static final String LOGIN_MEDIA_INPUT = "login_media_input";
    // 登录验证码发送结果
    public static final String LOGIN_MEDIA_CODE_SEND_RESULT = "login_media_code_send_result";
    // 登录验证码发送
    public static final String LOGIN_MEDIA_CODE_SEND = "login_media_code_send";
    // 登录验证码输入
    public static final String LOGIN_MEDIA_CODE_INPUT = "login_media_code_input";
    // 登录区号选择
    public static final String LOGIN_MEDIA_ZONE_PICK = "login_media_zone_pick";
    // 新账号登录点击
    public static final String LOGIN_HISTORY_NEWLOGIN = "login_history_newlogin";
    // 链接账号调用
    public static final String LINK_ACCOUNT_CALL = "link_account_call";
    // 链接账号开始
    public static final String LINK_ACCOUNT_START = "link_account_start";
    // 链接账号返回结果
    public static final String LINK_ACCOUNT_RESULT = "link_account_result";
    // 链接账号展示
    public static final String LINK_ACCOUNT_SHOW = "link_account_show";

    // 关闭事件 × 4
    public static final String LOGIN_CANCEL = "login_cancel";
    /**
     * Together with LOGIN_CANCEL above, these three values make up the four close events named in
     * the group heading.
     */
    public static final String LOGIN_JM_CANCEL = "login_jm_cancel";
    public static final String LOGIN_JM_BACK = "login_jm_back";
    public static final String LINK_ACCOUNT_CANCEL = "link_account_cancel";

    // 条款 / 隐私协议点击
    public static final String LOGIN_TERMS_CLICK = "login_terms_click";
    public static final String LOGIN_PRIVATE_CLICK = "login_private_click";

    // 链接账号查询 × 2
    public static final String LINK_ACCOUNT_STATUE_REQUEST = "link_account_statue_request";
    /**
     * Listeners receive the value, not the constant name. Renaming a constant leaves the emitted
     * event unchanged, but editing a string changes what every listener sees.
     */
    public static final String LINK_ACCOUNT_STATUE_RESULT = "link_account_statue_result";
}
