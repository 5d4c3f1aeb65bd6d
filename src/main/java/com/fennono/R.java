package com.fennono;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int hello_world = 0x7f050001;
    }

    public static final class drawable {
        public static final int fennono1 = 0x7f020000;
        public static final int fennono2 = 0x7f020001;
        public static final int fennono3 = 0x7f020002;
        public static final int fennono4 = 0x7f020003;
        public static final int fennono5 = 0x7f020004;
        public static final int fennono6 = 0x7f020005;
        public static final int fennono7 = 0x7f020006;
        public static final int fennono8 = 0x7f020007;
        public static final int fennono9 = 0x7f020008;
        public static final int c1 = 0x7f020009;
        public static final int c2 = 0x7f02000a;
        public static final int c3 = 0x7f02000b;
        public static final int c4 = 0x7f02000c;
        public static final int c5 = 0x7f02000d;
        public static final int c6 = 0x7f02000e;
        public static final int c7 = 0x7f02000f;
        public static final int c8 = 0x7f020010;
        public static final int ic_launcher_background = 0x7f020011;
        public static final int ic_launcher_foreground = 0x7f020012;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
        public static final int ic_launcher_bg = 0x7f040001;
        public static final int ic_launcher_round = 0x7f040002;
    }

    public static final class color {
        public static final int ic_launcher_background = 0x7f010000;
        public static final int on_primary = 0x7f010001;
        public static final int primary = 0x7f010002;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030000;
    }

    public static final class style {
        public static final int Theme_App = 0x7f060000;
    }
}
