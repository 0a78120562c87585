package app.dalletor.media;

/**
 * Resource ids in the form of aapt's generated R class.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int dalletor_background = 0x7f06007f;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f0800de;
        public static int ic_launcher_foreground = 0x7f0800df;
        public static int ic_launcher_monochrome = 0x7f0800e0;
        public static int launch_background = 0x7f080173;
        public static int splash_mark = 0x7f0801c9;
    }

    public static final class id {
        private id() {}

        public static int widget_artist = 0x7f090155;
        public static int widget_root = 0x7f090156;
        public static int widget_title = 0x7f090157;
        public static int widget_toggle = 0x7f090158;
    }

    public static final class layout {
        private layout() {}

        public static int dalletor_widget = 0x7f0c0055;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int widget_toggle_desc = 0x7f0e009c;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 0x7f0f00a6;
        public static int NormalTheme = 0x7f0f00a7;
    }

    public static final class xml {
        private xml() {}

        public static int dalletor_file_paths = 0x7f110000;
        public static int dalletor_widget_info = 0x7f110001;
    }
}
