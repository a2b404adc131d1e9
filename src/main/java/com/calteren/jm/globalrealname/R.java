package com.calteren.jm.globalrealname;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int calteren_close = 2131165411;
        public static final int calteren_title = 2131165412;

        private drawable() {
        }
    }
}
