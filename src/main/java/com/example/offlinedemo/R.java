package com.example.offlinedemo;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class id {
        public static int btnCheckUpdate = 2131230785;
        public static int btnReload = 2131230786;
        public static int btnRollback = 2131230787;
        public static int switchRealServer = 2131230871;
        public static int editBaseUrl = 2131230802;
        public static int webView = 2131230905;
        public static int statusText = 2131230868;
        public static int statusScrollView = 2131230867;

        private id() {}
    }

    public static final class string {
        public static int app_name = 2131492892;

        private string() {}
    }

    public static final class style {
        public static int Theme_OfflineDemo = 2131558666;

        private style() {}
    }
}
