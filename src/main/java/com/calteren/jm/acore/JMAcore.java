package com.calteren.jm.acore;

import com.calteren.jm.base.utils.JMLog;

/**
 * 安全模块入口（extr {@code enable_security} 为 "1" 时由平台插件配置）。
 * <p>
 * The tree shows only what the plug-in hands over (host, channel, listener, OU token and login
 * data) and no request or event of the module, so it keeps these values and does nothing more.
 */
public final class JMAcore {

    private static final String TAG = "JMAcore";

    private static volatile String sHost = "";
    private static volatile String sChannel = "";
    private static volatile String sToken = "";
    private static volatile String sLoginData = "";
    private static volatile JMAcoreEventListener sEventListener;
    private static volatile boolean sInited = false;

    private JMAcore() {
    }

    public static void setHost(String host) {
        sHost = host == null ? "" : host;
    }

    public static void setChannel(String channel) {
        sChannel = channel == null ? "" : channel;
    }

    public static void setEventListener(JMAcoreEventListener listener) {
        sEventListener = listener;
    }

    public static void init() {
        sInited = true;
        JMLog.i(TAG, "[init] host=" + sHost + ", channel=" + sChannel);
    }

    public static void setToken(String token) {
        sToken = token == null ? "" : token;
    }

    public static void feedLoginData(String loginData) {
        sLoginData = loginData == null ? "" : loginData;
        JMLog.i(TAG, "[feedLoginData] inited=" + sInited + ", length=" + sLoginData.length());
    }
}
