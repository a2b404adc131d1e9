package com.calteren.jm.facebook.share;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int ic_share_facebook = 0x7f0700dd;
    }
}
