package com.calteren.jm.accountou;

/**
 * lib-ou 模块资源 ID。
 */
public final class R {

    private R() {
        // 禁止实例化，仅作为常量持有者
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int apple = 0x7f070078;
        public static final int btn_login = 0x7f070082;
        public static final int close_history = 0x7f07008b;
        public static final int email = 0x7f0700c1;
        public static final int google = 0x7f0700c2;
        public static final int guest = 0x7f0700c5;
        public static final int open_history = 0x7f070139;
        public static final int ou_title = 0x7f07013a;
        public static final int phone = 0x7f07013b;
        public static final int qq = 0x7f07013c;
        public static final int wechat = 0x7f070141;

        public static final int btn_disable = 0x7f070080;
        public static final int btn_enable = 0x7f070081;
        public static final int calteren_close = 0x7f0700e3;
    }
}
