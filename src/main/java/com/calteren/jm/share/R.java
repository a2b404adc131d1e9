package com.calteren.jm.share;

/**
 * 分享模块使用的资源 id 常量。
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int copy = 2131165371;
    }

    public static final class xml {
        private xml() {
        }

        public static final int jm_file_paths = 2132017156;
    }
}
