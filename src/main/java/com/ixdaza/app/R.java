package com.ixdaza.app;

/** Resource IDs referenced by the code. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_vpn_notification = 0x7f02000b;

        public static int tv_banner = 0x7f02000c;

        public static int ic_apps = 0x7f020000;

        public static int ic_bolt = 0x7f020001;

        public static int ic_chevron = 0x7f020002;

        public static int ic_home = 0x7f020003;

        public static int ic_plus = 0x7f020004;

        public static int ic_power = 0x7f020005;

        public static int ic_refresh = 0x7f020006;

        public static int ic_servers = 0x7f020007;

        public static int ic_settings = 0x7f020008;

        public static int ic_shield = 0x7f020009;

        public static int ic_trash = 0x7f02000a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f040000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f050000;
    }
}
