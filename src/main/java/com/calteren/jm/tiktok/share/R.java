package com.calteren.jm.tiktok.share;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_share_tiktok = 2131165408;

        private drawable() {
        }
    }
}
