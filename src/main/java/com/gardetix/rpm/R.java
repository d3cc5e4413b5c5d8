package com.gardetix.rpm;

public final class R {
    private R() {}

    public static final class drawable {
        public static int logo = 0x7f040008;
        public static int ic_stat_rpm = 0x7f040007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_bg = 0x7f080001;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_RPM = 0x7f0a000a;
        private style() {}
    }
}
