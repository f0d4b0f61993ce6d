package io.dalnero.zap;

public final class R {
    private R() {}

    public static final class array {
        public static int nexus_glyphs=0x7f010000;

        private array() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground=0x7f050024;

        public static int nexus_glyph_zap=0x7f05003b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f090000;

        private mipmap() {}
    }

    public static final class raw {
        public static int nexus_skills=0x7f0a0000;

        private raw() {}
    }

    public static final class string {
        public static int app_name=0x7f0b0001;

        public static int send_service_description=0x7f0b0009;

        public static int send_service_label=0x7f0b000a;

        public static int send_tile_label=0x7f0b000b;

        private string() {}
    }

    public static final class style {
        public static int Theme_Zap=0x7f0c0005;

        private style() {}
    }

    public static final class xml {
        public static int zap_send_service=0x7f0e0000;

        private xml() {}
    }
}
