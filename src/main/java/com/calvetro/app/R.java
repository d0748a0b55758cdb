package com.calvetro.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int fw_gold = 2130837508;
        public static int fw_night = 2130837509;
    }

    public static final class drawable {
        private drawable() {}

        public static int badge_clean_solve = 2130968576;
        public static int badge_daily = 2130968577;
        public static int badge_optimal_solve = 2130968578;
        public static int coin_dark_base = 2130968579;
        public static int coin_gold_base = 2130968580;
        public static int coin_peek_pill = 2130968581;
        public static int coin_peek_treatment = 2130968582;
        public static int coin_selected_overlay = 2130968583;
        public static int ic_launcher_foreground = 2130968590;
        public static int icon_force_flip = 2130968591;
        public static int icon_word_book = 2130968592;
    }

    public static final class font {
        private font() {}

        public static int cinzel = 2131034112;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
    }

    public static final class style {
        private style() {}

        public static int Theme_Calvetro = 2131427338;
    }

    public static final class xml {
        private xml() {}

        public static int update_paths = 2131558400;
    }
}
