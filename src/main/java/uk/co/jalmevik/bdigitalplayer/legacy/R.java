package uk.co.jalmevik.bdigitalplayer.legacy;

/**
 * The resource IDs this app uses, written out directly.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int logo_text = 0x7f010000;
        public static int sidebar = 0x7f010001;
        public static int tv_banner = 0x7f010002;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() {}
    }

    public static final class raw {
        // Bundled root certificates for TLS.
        public static int isrg_root_x1 = 0x7f030000;
        public static int usertrust_rsa = 0x7f030001;

        private raw() {}
    }
}
