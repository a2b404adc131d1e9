package com.calteren.jm.line.share;

/**
 * LINE 分享模块本地 R 资源 ID。
 * Local R resource IDs for the LINE share module.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_share_line = 0x7f0700df;
    }
}
