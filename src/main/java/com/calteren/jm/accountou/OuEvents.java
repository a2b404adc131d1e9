/*
 * Defines the event-name strings passed as the first argument of OuAccount.fireEvent and delivered
 * unchanged to the host's OuLoginEventListener; only names are held here, and each event's
 * parameters travel in the accompanying map.
 */
package com.calteren.jm.accountou;

/**
 * lib-ou 登录流程事件名常量。
 * 参数统一为 {@link com.calteren.jm.accountou.OuLoginEventListener} 回调里带出的 Map。
 */
public final class OuEvents {
    private OuEvents() {}

    /**
     * Each value is the lowercase snake_case form of its constant name; hosts receive the value,
     * so changing a value changes what their reporting sees, while renaming only the constant does
     * not.
     */
    public static final String LOGIN_HISTORY_SHOW = "login_history_show";
    public static final String LOGIN_HISTORY_REMOVE = "login_history_remove";
    public static final String LOGIN_HISTORY_REMOVE_CLICK = "login_history_remove_click";
    public static final String LOGIN_HISTORY_LOGIN_CLICK = "login_history_login_click";
    public static final String LOGIN_HISTORY_LOGIN_RESULT = "login_history_login_result";
    public static final String LOGIN_HISTORY_NEWLOGIN = "login_history_newlogin";
    public static final String LOGIN_PANEL_SHOW = "login_panel_show"; //出现登录方式
    public static final String LOGIN_CONSENT_REMIND_SHOW = "login_consent_remind_show"; //“用户协议”弹窗，“本游戏采取必要措施保护用户个人信息安全...”
    public static final String LOGIN_CONSENT_REMIND_RESULT = "login_consent_remind_result"; //进入游戏 / 返回检查  点击结果
    public static final String LOGIN_METHOD_SELECT = "login_method_select";
    public static final String LOGIN_MEDIA_INPUT = "login_media_input";
    public static final String LOGIN_MEDIA_CODE_SEND = "login_media_code_send";
    public static final String LOGIN_MEDIA_CODE_SEND_RESULT = "login_media_code_send_result";
    public static final String LOGIN_MEDIA_CODE_INPUT = "login_media_code_input"; //手动输入验证码
    public static final String LOGIN_BUTTON_CLICK = "login_button_click";
    public static final String LOGIN_METHOD_THIRD_SELECT = "login_method_third_select"; // 第三方选择
    public static final String LOGIN_METHOD_THIRD_START = "login_method_third_start"; //第三方登录启动 （QQ、WeChat 拉起，游客/Apple/Google 直接走登录触发的那个动画）
    public static final String LOGIN_METHOD_THIRD_RESULT = "login_method_third_result";

    /**
     * These two names sit apart from the flow events above but are delivered through the same
     * fireEvent path.
     */
    public static final String LOGIN_TERMS_CLICK = "login_terms_click"; //隐私政策 + 服务协议 点击
    public static final String LOGIN_PRIVATE_CLICK = "login_private_click"; //免责声明 点击
}
