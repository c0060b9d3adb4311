package app.atom.promax3;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 2131034112;
        public static int atom_mark = 2131034113;
        public static int ic_launcher = 2131034200;

        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 2131623936;
        public static int network_security_config = 2131623937;

        private xml() {}
    }
    public static final class style {
        public static int AppTheme = 2131492864;

        private style() {}
    }
    public static final class string {
        public static int app_name = 2131427329;

        private string() {}
    }

}
