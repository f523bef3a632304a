package com.lannodor.client;

public final class R {
    public static final class color {
        public static final int lannodor_cream = 2130771969;
        public static final int lannodor_ink = 2130771971;
        public static final int lannodor_deep = 2130771970;
        public static final int lannodor_coral = 2130771968;
    }

    public static final class drawable {
        public static final int splash_logo = 2130837504;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
        public static final int ic_launcher_round = 2130903044;
        public static final int ic_launcher_foreground = 2130903042;
        public static final int ic_launcher_background = 2130903041;
        public static final int ic_launcher_monochrome = 2130903043;
    }

    public static final class style {
        public static final int LannodorTheme = 2130968576;
    }
}
