/*
 * Holds integer IDs for drawables as compile-time constants grouped in the nested Drawable class.
 * The 82 values run consecutively from 2130837504 to 2130837585 with no gaps, assigned in
 * alphabetical order of the names.
 */
package com.ixveren.myav;

public final class Resources {
    /**
     * Every constant is a static final int, so uses elsewhere are inlined at compile time.
     * Changing a value here only takes effect in classes that are recompiled.
     */
    public static final class Drawable {
        /**
         * Keeping the one-step sequence means a name added between two entries forces every later
         * value to move up by one.
         */
        public static final int alpopbg = 2130837504;
        /**
         * The eight btn_ entries take 2130837505 through 2130837512.
         */
        public static final int btn_chandown = 2130837505;
        public static final int btn_close = 2130837506;
        public static final int btn_mute = 2130837507;
        public static final int btn_poweroff = 2130837508;
        public static final int btn_poweron = 2130837509;
        public static final int btn_stop = 2130837510;
        public static final int btn_voldown = 2130837511;
        public static final int btn_volup = 2130837512;
        /**
         * common_full_open_on_phone and common_ic_googleplayservices each sit alone between the
         * larger common_ blocks, at 2130837513 and 2130837534.
         */
        public static final int common_full_open_on_phone = 2130837513;
        /**
         * The 20 common_google_signin_btn_ entries, 2130837514 to 2130837533, come in four blocks
         * of five: a base name followed by its disabled, focused, normal and pressed variants, for
         * icon and text in dark and light.
         */
        public static final int common_google_signin_btn_icon_dark = 2130837514;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837515;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837516;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837517;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837518;
        public static final int common_google_signin_btn_icon_light = 2130837519;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837520;
        public static final int common_google_signin_btn_icon_light_focused = 2130837521;
        public static final int common_google_signin_btn_icon_light_normal = 2130837522;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837523;
        public static final int common_google_signin_btn_text_dark = 2130837524;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837525;
        public static final int common_google_signin_btn_text_dark_focused = 2130837526;
        public static final int common_google_signin_btn_text_dark_normal = 2130837527;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837528;
        public static final int common_google_signin_btn_text_light = 2130837529;
        public static final int common_google_signin_btn_text_light_disabled = 2130837530;
        public static final int common_google_signin_btn_text_light_focused = 2130837531;
        public static final int common_google_signin_btn_text_light_normal = 2130837532;
        public static final int common_google_signin_btn_text_light_pressed = 2130837533;
        public static final int common_ic_googleplayservices = 2130837534;
        /**
         * The common_plus_signin_btn_ entries repeat the same 20-entry layout at 2130837535 to
         * 2130837554.
         */
        public static final int common_plus_signin_btn_icon_dark = 2130837535;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837536;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837537;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837538;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837539;
        public static final int common_plus_signin_btn_icon_light = 2130837540;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837541;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837542;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837543;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837544;
        public static final int common_plus_signin_btn_text_dark = 2130837545;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837546;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837547;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837548;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837549;
        public static final int common_plus_signin_btn_text_light = 2130837550;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837551;
        public static final int common_plus_signin_btn_text_light_focused = 2130837552;
        public static final int common_plus_signin_btn_text_light_normal = 2130837553;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837554;
        /**
         * The 19 country_ entries, 2130837555 to 2130837573, use lowercase two-letter codes in
         * alphabetical order.
         */
        public static final int country_at = 2130837555;
        public static final int country_au = 2130837556;
        public static final int country_be = 2130837557;
        public static final int country_br = 2130837558;
        public static final int country_ca = 2130837559;
        public static final int country_ch = 2130837560;
        public static final int country_de = 2130837561;
        public static final int country_dk = 2130837562;
        public static final int country_es = 2130837563;
        public static final int country_fr = 2130837564;
        public static final int country_gb = 2130837565;
        public static final int country_it = 2130837566;
        public static final int country_nl = 2130837567;
        public static final int country_no = 2130837568;
        public static final int country_nz = 2130837569;
        public static final int country_pl = 2130837570;
        public static final int country_pt = 2130837571;
        public static final int country_se = 2130837572;
        public static final int country_us = 2130837573;
        /**
         * deviceselbg at 2130837574 falls between the country_ and myav_ blocks, so those two
         * blocks are not adjacent.
         */
        public static final int deviceselbg = 2130837574;
        /**
         * Six myav_logo names occupy 2130837575 to 2130837580. myav_logo_noti sorts before
         * myav_logolite because the underscore precedes letters in character order.
         */
        public static final int myav_logo = 2130837575;
        public static final int myav_logo_noti = 2130837576;
        public static final int myav_logolite = 2130837577;
        public static final int myav_logoorange = 2130837578;
        public static final int myav_logopro = 2130837579;
        public static final int myav_logored = 2130837580;
        /**
         * no_album_art at 2130837581 separates the logos from the soon_country_ pair.
         */
        public static final int no_album_art = 2130837581;
        /**
         * The soon_country_ names sort after no_album_art and before text_bg, so they sit apart
         * from the country_ block at 2130837582 and 2130837583.
         */
        public static final int soon_country_ie = 2130837582;
        public static final int soon_country_in = 2130837583;
        public static final int text_bg = 2130837584;
        /**
         * textview_border is last because the underscore in text_bg sorts before the v, giving it
         * the highest value, 2130837585.
         */
        public static final int textview_border = 2130837585;
    }
}
