package com.calteren.cyrino.module.analytics;

/**
 * Wrapper class for the resources of this application.
 *
 * <p>This class provides access to the resources of the application. Resources are
 * constants.
 */
public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 0x7f050021;

        public static final int purple_200 = 0x7f0502fa;

        public static final int purple_500 = 0x7f0502fb;

        public static final int purple_700 = 0x7f0502fc;

        public static final int teal_200 = 0x7f05030a;

        public static final int teal_700 = 0x7f05030b;

        public static final int white = 0x7f05030e;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 0x7f0700d0;

        public static final int ic_launcher_foreground = 0x7f0700d1;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0e0002;

        public static final int ic_launcher_round = 0x7f0e0003;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f110023;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_Jmsdkandroid = 0x7f120233;

        private style() {
        }
    }
}
