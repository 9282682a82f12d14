package com.selretor.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int beview_logo = 0x7f010000;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;
        public static int ic_launcher_round = 0x7f020002;

        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f030000;

        private xml() {}
    }
}
