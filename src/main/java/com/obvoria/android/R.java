package com.obvoria.android;

public final class R {

    public static final class dimen {
        public static final int activity_horizontal_margin = 2130771968;
        public static final int activity_vertical_margin = 2130771969;
        public static final int buttonSM_height = 2130771970;
        public static final int buttonSM_width = 2130771971;
        public static final int button_height = 2130771972;
        public static final int button_width = 2130771973;
        public static final int inner_height = 2130771974;
        public static final int inner_width = 2130771975;
        public static final int outer_height = 2130771976;
        public static final int outer_width = 2130771977;
        public static final int subtitle_font_size = 2130771978;
        public static final int title_font_size = 2130771979;

        private dimen() {
        }
    }

    private R() {
    }

    public static final class string {
        public static final int app_name = 2131034112;
        public static final int hello_world = 2131034113;

        private string() {
        }
    }

    public static final class drawable {
        public static final int app_logo = 2130837504;
        public static final int blackbutton = 2130837505;
        public static final int blueborder = 2130837506;
        public static final int bluebutton = 2130837507;
        public static final int borderbox = 2130837508;
        public static final int ic_launcher = 2130837509;
        public static final int kplogo = 2130837510;
        public static final int longkplogo = 2130837511;
        public static final int redbutton = 2130837512;
        public static final int yellowbutton = 2130837513;

        private drawable() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131099648;
        public static final int AppTheme = 2131099649;

        private style() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2130968576;
        public static final int display1 = 2130968577;

        private layout() {
        }
    }

    public static final class id {
        public static final int webView = 2130903040;
        public static final int webView1 = 2130903041;

        private id() {
        }
    }
}
