package com.welrenex.android_lib;

public final class R {
    public static final class attr {
        public static final int adSize = 2130771968;
        public static final int adSizes = 2130771969;
        public static final int adUnitId = 2130771970;
        public static final int buttonSize = 2130772016;
        public static final int circleCrop = 2130771988;
        public static final int colorScheme = 2130772017;
        public static final int imageAspectRatio = 2130771987;
        public static final int imageAspectRatioAdjust = 2130771986;
        public static final int scopeUris = 2130772018;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131558476;
        public static final int common_google_signin_btn_text_dark_default = 2131558448;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558449;
        public static final int common_google_signin_btn_text_dark_focused = 2131558450;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558451;
        public static final int common_google_signin_btn_text_light = 2131558477;
        public static final int common_google_signin_btn_text_light_default = 2131558452;
        public static final int common_google_signin_btn_text_light_disabled = 2131558453;
        public static final int common_google_signin_btn_text_light_focused = 2131558454;
        public static final int common_google_signin_btn_text_light_pressed = 2131558455;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837602;
        public static final int common_google_signin_btn_icon_dark = 2130837603;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837604;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837605;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837606;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837607;
        public static final int common_google_signin_btn_icon_light = 2130837608;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837609;
        public static final int common_google_signin_btn_icon_light_focused = 2130837610;
        public static final int common_google_signin_btn_icon_light_normal = 2130837611;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837612;
        public static final int common_google_signin_btn_text_dark = 2130837613;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837614;
        public static final int common_google_signin_btn_text_dark_focused = 2130837615;
        public static final int common_google_signin_btn_text_dark_normal = 2130837616;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837617;
        public static final int common_google_signin_btn_text_light = 2130837618;
        public static final int common_google_signin_btn_text_light_disabled = 2130837619;
        public static final int common_google_signin_btn_text_light_focused = 2130837620;
        public static final int common_google_signin_btn_text_light_normal = 2130837621;
        public static final int common_google_signin_btn_text_light_pressed = 2130837622;
        public static final int common_ic_googleplayservices = 2130837623;
    }

    public static final class id {
        public static final int adjust_height = 2131623941;
        public static final int adjust_width = 2131623942;
        public static final int auto = 2131623951;
        public static final int dark = 2131623952;
        public static final int icon_only = 2131623948;
        public static final int light = 2131623953;
        public static final int none = 2131623943;
        public static final int standard = 2131623949;
        public static final int wide = 2131623950;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131689475;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903041;
    }

    public static final class string {
        public static final int accept = 2131230862;
        public static final int app_name = 2131230763;
        public static final int common_google_play_services_enable_button = 2131230737;
        public static final int common_google_play_services_enable_text = 2131230738;
        public static final int common_google_play_services_enable_title = 2131230739;
        public static final int common_google_play_services_install_button = 2131230740;
        public static final int common_google_play_services_install_text_phone = 2131230741;
        public static final int common_google_play_services_install_text_tablet = 2131230742;
        public static final int common_google_play_services_install_title = 2131230743;
        public static final int common_google_play_services_notification_ticker = 2131230744;
        public static final int common_google_play_services_unknown_issue = 2131230745;
        public static final int common_google_play_services_unsupported_text = 2131230746;
        public static final int common_google_play_services_unsupported_title = 2131230747;
        public static final int common_google_play_services_update_button = 2131230748;
        public static final int common_google_play_services_update_text = 2131230749;
        public static final int common_google_play_services_update_title = 2131230750;
        public static final int common_google_play_services_updating_text = 2131230751;
        public static final int common_google_play_services_updating_title = 2131230752;
        public static final int common_google_play_services_wear_update_text = 2131230753;
        public static final int common_open_on_phone = 2131230754;
        public static final int common_signin_button_text = 2131230755;
        public static final int common_signin_button_text_long = 2131230756;
        public static final int create_calendar_message = 2131230878;
        public static final int create_calendar_title = 2131230879;
        public static final int decline = 2131230885;
        public static final int store_picture_message = 2131230921;
        public static final int store_picture_title = 2131230922;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = new int[]{2130771968, 2130771969, 2130771970};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = new int[]{2130771986, 2130771987, 2130771988};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[]{2130772016, 2130772017, 2130772018};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131492926;
    }
}
