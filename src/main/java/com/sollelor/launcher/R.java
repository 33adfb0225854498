package com.sollelor.launcher;

/**
 * Application resource IDs.
 */
public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int ground = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f040006;
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
    }

    public static final class style {
        private style() {}
        public static int Theme_Launcher = 0x7f090007;
    }
}
