package com.calteren.jm.cs;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static final int Theme_Jmsdkandroid = 2131886643;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 2131820579;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 2131623938;
        public static final int ic_launcher_round = 2131623939;
    }

    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher_background = 2131165392;
        public static final int ic_launcher_foreground = 2131165393;
    }

    public static final class color {
        private color() {}
        public static final int black = 2131034145;
        public static final int purple_200 = 2131034874;
        public static final int purple_500 = 2131034875;
        public static final int purple_700 = 2131034876;
        public static final int teal_200 = 2131034890;
        public static final int teal_700 = 2131034891;
        public static final int white = 2131034894;
    }
}
