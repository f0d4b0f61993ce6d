package com.syvonex.rokidbus.client;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_glyph_arrive = 0x7f050006;
        public static int ic_glyph_bus = 0x7f050007;
        public static int ic_glyph_cancel = 0x7f050008;
        public static int ic_glyph_dot = 0x7f050009;
        public static int ic_glyph_keyboard = 0x7f05000a;
        public static int ic_glyph_metro = 0x7f05000b;
        public static int ic_glyph_mic = 0x7f05000c;
        public static int ic_glyph_next = 0x7f05000d;
        public static int ic_glyph_package = 0x7f05000e;
        public static int ic_glyph_pause = 0x7f05000f;
        public static int ic_glyph_phone = 0x7f050010;
        public static int ic_glyph_play = 0x7f050011;
        public static int ic_glyph_prev = 0x7f050012;
        public static int ic_glyph_reply = 0x7f050013;
        public static int ic_glyph_retry = 0x7f050014;
        public static int ic_glyph_roundabout = 0x7f050015;
        public static int ic_glyph_send = 0x7f050016;
        public static int ic_glyph_stop = 0x7f050017;
        public static int ic_glyph_straight = 0x7f050018;
        public static int ic_glyph_timer = 0x7f050019;
        public static int ic_glyph_train = 0x7f05001a;
        public static int ic_glyph_tram = 0x7f05001b;
        public static int ic_glyph_turn_left = 0x7f05001c;
        public static int ic_glyph_turn_right = 0x7f05001d;
        public static int ic_glyph_turn_sharp_left = 0x7f05001e;
        public static int ic_glyph_turn_sharp_right = 0x7f05001f;
        public static int ic_glyph_turn_slight_left = 0x7f050020;
        public static int ic_glyph_turn_slight_right = 0x7f050021;
        public static int ic_glyph_u_turn = 0x7f050022;
        public static int ic_glyph_walk = 0x7f050023;
        public static int ic_plugin_bell = 0x7f050025;
        public static int ic_plugin_bolt = 0x7f050026;
        public static int ic_plugin_bookmark = 0x7f050027;
        public static int ic_plugin_bus = 0x7f050028;
        public static int ic_plugin_calendar = 0x7f050029;
        public static int ic_plugin_cart = 0x7f05002a;
        public static int ic_plugin_chat = 0x7f05002b;
        public static int ic_plugin_clock = 0x7f05002c;
        public static int ic_plugin_disc = 0x7f05002d;
        public static int ic_plugin_feed = 0x7f05002e;
        public static int ic_plugin_game = 0x7f05002f;
        public static int ic_plugin_globe = 0x7f050030;
        public static int ic_plugin_grid = 0x7f050031;
        public static int ic_plugin_heart = 0x7f050032;
        public static int ic_plugin_lens = 0x7f050033;
        public static int ic_plugin_map = 0x7f050034;
        public static int ic_plugin_mic = 0x7f050035;
        public static int ic_plugin_music = 0x7f050036;
        public static int ic_plugin_send = 0x7f050037;
        public static int ic_plugin_star = 0x7f050038;
        public static int ic_plugin_terminal = 0x7f050039;
        public static int ic_plugin_weather = 0x7f05003a;

        private drawable() {}
    }
}
