package com.norteno.mus;

public final class R {
    public static final class array {
        public static final int app_item_apk=0x7f040004;
        public static final int app_item_base=0x7f040003;
        public static final int app_item_dec=0x7f040002;
        public static final int app_item_name=0x7f040000;
        public static final int app_item_size=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int bkg_green_list=0x7f020000;
        public static final int bkg_green_list_more=0x7f020001;
        public static final int close_a_btn=0x7f020002;
        public static final int close_b_btn=0x7f020003;
        public static final int color_bkg_app_1=0x7f020004;
        public static final int color_bkg_app_2=0x7f020005;
        public static final int color_bkg_app_3=0x7f020006;
        public static final int color_bkg_app_4=0x7f020007;
        public static final int gad_bg_splash=0x7f020008;
        public static final int gad_btn_close=0x7f020009;
        public static final int gad_btn_moregame=0x7f02000a;
        public static final int goodgame1=0x7f02000b;
        public static final int goodgame10=0x7f02000c;
        public static final int goodgame2=0x7f02000d;
        public static final int goodgame3=0x7f02000e;
        public static final int goodgame4=0x7f02000f;
        public static final int goodgame5=0x7f020010;
        public static final int goodgame6=0x7f020011;
        public static final int goodgame7=0x7f020012;
        public static final int goodgame8=0x7f020013;
        public static final int goodgame9=0x7f020014;
        public static final int icon=0x7f020015;
        public static final int item_cany_btn_a=0x7f020016;
        public static final int item_green_btn_b=0x7f020017;
        public static final int more_game_a_btn=0x7f020018;
        public static final int more_game_b_btn=0x7f020019;
    }
    public static final class id {
        public static final int adLayout=0x7f060009;
        public static final int ad_splash_layout=0x7f060000;
        public static final int btn_close=0x7f060002;
        public static final int btn_more=0x7f060001;
        public static final int item_dec=0x7f060007;
        public static final int item_icon=0x7f060004;
        public static final int item_layout=0x7f060003;
        public static final int item_name=0x7f060005;
        public static final int item_size=0x7f060006;
        public static final int webview=0x7f060008;
    }
    public static final class layout {
        public static final int ad_splash=0x7f030000;
        public static final int app_list=0x7f030001;
        public static final int item_app_line=0x7f030002;
        public static final int main=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int app_nice=0x7f050002;
        public static final int hello=0x7f050000;
    }
}
