package com.brirotra.altinsaat;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int altin           = 0x7f05001b;
        public static int gece            = 0x7f050042;
        public static int ic_launcher_background = 0x7f050045;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_monochrome = 0x7f070074;
        public static int ic_stat_sun            = 0x7f070075;
        public static int splash                 = 0x7f070085;
        public static int widget_arka_bos        = 0x7f070089;
        public static int widget_arka_dull       = 0x7f07008a;
        public static int widget_arka_fire       = 0x7f07008b;
        public static int widget_arka_good       = 0x7f07008c;
        public static int widget_arka_great      = 0x7f07008d;
        public static int widget_arka_grey       = 0x7f07008e;
        public static int widget_arka_soft       = 0x7f07008f;
        public static int widget_cip             = 0x7f070090;
        public static int widget_onizleme        = 0x7f070091;
    }
    public static final class id {
        private id() {}
        public static int arka    = 0x7f080040;
        public static int baslik  = 0x7f080043;
        public static int gun1    = 0x7f080065;
        public static int gun2    = 0x7f080066;
        public static int gun3    = 0x7f080067;
        public static int karar   = 0x7f080072;
        public static int kok     = 0x7f080073;
        public static int puan    = 0x7f080088;
        public static int serit   = 0x7f08009d;
        public static int yer     = 0x7f0800d6;
        public static int zaman   = 0x7f0800d7;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main     = 0x7f0b001c;
        public static int widget_gunbatimi  = 0x7f0b002d;
        public static int widget_kucuk      = 0x7f0b002e;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round      = 0x7f0c0003;
    }
    public static final class string {
        private string() {}
        public static int app_name            = 0x7f0d001c;
        public static int custom_url_scheme   = 0x7f0d0036;
        public static int package_name        = 0x7f0d0038;
        public static int title_activity_main = 0x7f0d003b;
        public static int widget_aciklama     = 0x7f0d003c;
        public static int widget_adi          = 0x7f0d003d;
        public static int widget_ust          = 0x7f0d003e;
    }
    public static final class style {
        private style() {}
        public static int AppTheme             = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
        public static int WidgetCip            = 0x7f0e016c;
    }
    public static final class xml {
        private xml() {}
        public static int config         = 0x7f100000;
        public static int file_paths     = 0x7f100001;
        public static int widget_bilgi   = 0x7f100003;
    }
}
