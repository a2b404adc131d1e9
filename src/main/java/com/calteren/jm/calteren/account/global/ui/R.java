package com.calteren.jm.calteren.account.global.ui;

/**
 * Drawable resource ids used by the global account module.
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int apple = 2131165304;
        public static final int back = 2131165307;
        public static final int btn_disable = 2131165312;
        public static final int btn_enable = 2131165313;
        public static final int btn_login = 2131165314;
        public static final int close = 2131165322;
        public static final int close_history = 2131165323;
        public static final int email = 2131165377;
        public static final int google = 2131165378;
        public static final int guest = 2131165381;
        public static final int ic_launcher_background = 2131165392;
        public static final int ic_launcher_foreground = 2131165393;
        public static final int calteren_close = 2131165411;
        public static final int calteren_title = 2131165412;
        public static final int line = 2131165413;
        public static final int login_bg = 2131165414;
        public static final int login_kof_close = 2131165415;
        public static final int open_history = 2131165497;
        public static final int phone = 2131165499;
        public static final int qq = 2131165500;
        public static final int wechat = 2131165505;

        private drawable() {
        }
    }
}
