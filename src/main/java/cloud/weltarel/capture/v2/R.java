package cloud.weltarel.capture.v2;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_capture_logo = 2131165326;
        public static int ic_account = 2131165318;
        public static int ic_tasks = 2131165338;
        public static int ic_uploads = 2131165339;
        private drawable() {}
    }

    public static final class raw {
        public static int weltarel_cloud_direct = 2131623936;
        private raw() {}
    }

    public static final class xml {
        public static int update_file_paths = 2131886080;
        private xml() {}
    }

    public static final class style {
        public static int Theme_WeltaRel = 2131755559;
        private style() {}
    }
}
