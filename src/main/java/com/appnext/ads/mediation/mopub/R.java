package com.appnext.ads.mediation.mopub;

public final class R {
    public static final class attr {
        public attr() {
        }

        public static final int imageAspectRatio = 2130772247;
        public static final int imageAspectRatioAdjust = 2130772246;
        public static final int circleCrop = 2130772248;
        public static final int buttonSize = 2130772291;
        public static final int colorScheme = 2130772292;
        public static final int scopeUris = 2130772293;
        public static final int layoutManager = 2130772272;
        public static final int spanCount = 2130772273;
        public static final int reverseLayout = 2130772274;
        public static final int stackFromEnd = 2130772275;
    }

    public static final class styleable {
        public styleable() {
        }

        public static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int[] RecyclerView = {16842948, 16842993, R.attr.layoutManager, R.attr.spanCount, R.attr.reverseLayout, R.attr.stackFromEnd};
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_stackFromEnd = 5;
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class integer {
        public integer() {
        }

        public static final int google_play_services_version = 2131623942;
    }

    public static final class string {
        public string() {
        }

        public static final int common_google_play_services_enable_button = 2131296276;
        public static final int common_google_play_services_enable_text = 2131296277;
        public static final int common_google_play_services_enable_title = 2131296278;
        public static final int common_google_play_services_install_button = 2131296279;
        public static final int common_google_play_services_install_text = 2131296280;
        public static final int common_google_play_services_install_title = 2131296281;
        public static final int common_google_play_services_notification_ticker = 2131296282;
        public static final int common_google_play_services_unknown_issue = 2131296283;
        public static final int common_google_play_services_unsupported_text = 2131296284;
        public static final int common_google_play_services_update_button = 2131296285;
        public static final int common_google_play_services_update_text = 2131296286;
        public static final int common_google_play_services_update_title = 2131296287;
        public static final int common_google_play_services_updating_text = 2131296288;
        public static final int common_google_play_services_wear_update_text = 2131296289;
        public static final int common_open_on_phone = 2131296290;
        public static final int common_signin_button_text = 2131296291;
        public static final int common_signin_button_text_long = 2131296292;
    }

    public static final class id {
        public id() {
        }

        public static final int none = 2131755031;
        public static final int auto = 2131755056;
        public static final int adjust_width = 2131755077;
        public static final int adjust_height = 2131755076;
        public static final int item_touch_helper_previous_elevation = 2131755013;
        public static final int icon_only = 2131755083;
        public static final int standard = 2131755084;
        public static final int wide = 2131755085;
        public static final int dark = 2131755086;
        public static final int light = 2131755087;
    }

    public static final class dimen {
        public dimen() {
        }

        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131427466;
    }

    public static final class drawable {
        public drawable() {
        }

        public static final int common_full_open_on_phone = 2130837605;
        public static final int common_google_signin_btn_icon_dark = 2130837606;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837607;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837608;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837609;
        public static final int common_google_signin_btn_icon_disabled = 2130837610;
        public static final int common_google_signin_btn_icon_light = 2130837611;
        public static final int common_google_signin_btn_icon_light_focused = 2130837612;
        public static final int common_google_signin_btn_icon_light_normal = 2130837613;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837614;
        public static final int common_google_signin_btn_text_dark = 2130837615;
        public static final int common_google_signin_btn_text_dark_focused = 2130837616;
        public static final int common_google_signin_btn_text_dark_normal = 2130837617;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837618;
        public static final int common_google_signin_btn_text_disabled = 2130837619;
        public static final int common_google_signin_btn_text_light = 2130837620;
        public static final int common_google_signin_btn_text_light_focused = 2130837621;
        public static final int common_google_signin_btn_text_light_normal = 2130837622;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837623;
        public static final int googleg_disabled_color_18 = 2130837661;
        public static final int googleg_standard_color_18 = 2130837662;
    }

    public static final class color {
        public color() {
        }

        public static final int common_google_signin_btn_text_light_default = 2131689498;
        public static final int common_google_signin_btn_text_light_pressed = 2131689501;
        public static final int common_google_signin_btn_text_light_disabled = 2131689499;
        public static final int common_google_signin_btn_text_light_focused = 2131689500;
        public static final int common_google_signin_btn_text_dark_default = 2131689494;
        public static final int common_google_signin_btn_text_dark_pressed = 2131689497;
        public static final int common_google_signin_btn_text_dark_disabled = 2131689495;
        public static final int common_google_signin_btn_text_dark_focused = 2131689496;
        public static final int common_google_signin_btn_text_dark = 2131689581;
        public static final int common_google_signin_btn_text_light = 2131689582;
        public static final int common_google_signin_btn_tint = 2131689583;
    }
}
