package com.google.android.apps.work.dpcsupport;

public final class R {
  private R() {}

  public static final class attr {
    public static final int buttonSize = 2130968690;

    public static final int circleCrop = 2130968728;

    public static final int colorScheme = 2130968764;

    public static final int imageAspectRatio = 2130968928;

    public static final int imageAspectRatioAdjust = 2130968929;

    public static final int scopeUris = 2130969161;

    private attr() {}
  }

  public static final class color {
    public static final int common_google_signin_btn_text_dark = 2131099724;

    public static final int common_google_signin_btn_text_dark_default = 2131099725;

    public static final int common_google_signin_btn_text_dark_disabled = 2131099726;

    public static final int common_google_signin_btn_text_dark_focused = 2131099727;

    public static final int common_google_signin_btn_text_dark_pressed = 2131099728;

    public static final int common_google_signin_btn_text_light = 2131099729;

    public static final int common_google_signin_btn_text_light_default = 2131099730;

    public static final int common_google_signin_btn_text_light_disabled = 2131099731;

    public static final int common_google_signin_btn_text_light_focused = 2131099732;

    public static final int common_google_signin_btn_text_light_pressed = 2131099733;

    private color() {}
  }

  public static final class drawable {
    public static final int common_full_open_on_phone = 2131230867;

    public static final int common_google_signin_btn_icon_dark = 2131230868;

    public static final int common_google_signin_btn_icon_dark_focused = 2131230869;

    public static final int common_google_signin_btn_icon_dark_normal = 2131230870;

    public static final int common_google_signin_btn_icon_light = 2131230873;

    public static final int common_google_signin_btn_icon_light_focused = 2131230874;

    public static final int common_google_signin_btn_icon_light_normal = 2131230875;

    public static final int common_google_signin_btn_text_dark = 2131230877;

    public static final int common_google_signin_btn_text_dark_focused = 2131230878;

    public static final int common_google_signin_btn_text_dark_normal = 2131230879;

    public static final int common_google_signin_btn_text_light = 2131230882;

    public static final int common_google_signin_btn_text_light_focused = 2131230883;

    public static final int common_google_signin_btn_text_light_normal = 2131230884;

    private drawable() {}
  }

  public static final class id {
    public static final int adjust_height = 2131361879;

    public static final int adjust_width = 2131361880;

    public static final int auto = 2131361899;

    public static final int dark = 2131361990;

    public static final int icon_only = 2131362136;

    public static final int light = 2131362182;

    public static final int none = 2131362235;

    public static final int standard = 2131362399;

    public static final int wide = 2131362550;

    private id() {}
  }

  public static final class integer {
    public static final int google_play_services_version = 2131427343;

    private integer() {}
  }

  public static final class string {
    public static final int common_google_play_services_enable_button = 2131886262;

    public static final int common_google_play_services_enable_text = 2131886263;

    public static final int common_google_play_services_enable_title = 2131886264;

    public static final int common_google_play_services_install_button = 2131886265;

    public static final int common_google_play_services_install_title = 2131886267;

    public static final int common_google_play_services_notification_ticker = 2131886269;

    public static final int common_google_play_services_unknown_issue = 2131886270;

    public static final int common_google_play_services_unsupported_text = 2131886271;

    public static final int common_google_play_services_update_button = 2131886272;

    public static final int common_google_play_services_update_text = 2131886273;

    public static final int common_google_play_services_update_title = 2131886274;

    public static final int common_google_play_services_updating_text = 2131886275;

    public static final int common_google_play_services_wear_update_text = 2131886276;

    public static final int common_open_on_phone = 2131886277;

    public static final int common_signin_button_text = 2131886278;

    public static final int common_signin_button_text_long = 2131886279;

    private string() {}
  }

  public static final class styleable {
    public static final int LoadingImageView_circleCrop = 0;

    public static final int LoadingImageView_imageAspectRatio = 1;

    public static final int LoadingImageView_imageAspectRatioAdjust = 2;

    public static final int[] LoadingImageView = { 2130968728, 2130968928, 2130968929 };

    public static final int SignInButton_buttonSize = 0;

    public static final int SignInButton_colorScheme = 1;

    public static final int SignInButton_scopeUris = 2;

    public static final int[] SignInButton = { 2130968690, 2130968764, 2130969161 };

    private styleable() {}
  }
}
