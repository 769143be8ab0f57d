package com.example.kinogotv;

/** Aapt-generated class holding references for Android resources */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int white = 0x7f0503e6;
    }

    public static final class drawable {
        private drawable() {}
        public static int focusable_background = 0x7f070087;
        public static int ic_actionbar = 0x7f070088;
        public static int ic_edit = 0x7f070092;
        public static int ic_file = 0x7f070095;
        public static int ic_folder = 0x7f070096;
        public static int ic_launcher_background = 0x7f070098;
        public static int ic_launcher_foreground = 0x7f070099;
        public static int ic_play = 0x7f0700a2;
        public static int logo = 0x7f0700d6;
        public static int tv_banner = 0x7f070123;
        public static int tv_button_selector = 0x7f070124;
    }

    public static final class id {
        private id() {}
        public static int fullscreenContainer = 0x7f090109;
        public static int progressBar = 0x7f090209;
        public static int swipeRefresh = 0x7f09025f;
        public static int webView = 0x7f0902ac;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_actionbar = 0x7f0e0000;
        public static int ic_launcher = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f12000b;
        public static int Base_Theme_Turkishtv = 0x7f120078;
        public static int FullscreenContainerStyle = 0x7f120127;
        public static int WebViewStyle = 0x7f120366;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;
    }
}
