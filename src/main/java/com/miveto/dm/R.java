package com.miveto.dm;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground_miveto = 0x7f020000;
        public static int ic_launcher_miveto = 0x7f020001;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_desc = 0x7f040000;
        public static int app_name = 0x7f040001;

        private string() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f050000;

        private xml() {}
    }
}
