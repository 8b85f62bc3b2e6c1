package jp.ralnevan.am.shellapp.sample;

public final class R {

    public static final class attr {
        public static final int adSize=0x7f030000;
        public static final int adSizes=0x7f030001;
        public static final int adUnitId=0x7f030002;
        public static final int buttonSize=0x7f030003;
        public static final int circleCrop=0x7f030004;
        public static final int colorScheme=0x7f030005;
        public static final int font=0x7f030006;
        public static final int fontProviderAuthority=0x7f030007;
        public static final int fontProviderCerts=0x7f030008;
        public static final int fontProviderFetchStrategy=0x7f030009;
        public static final int fontProviderFetchTimeout=0x7f03000a;
        public static final int fontProviderPackage=0x7f03000b;
        public static final int fontProviderQuery=0x7f03000c;
        public static final int fontStyle=0x7f03000d;
        public static final int fontWeight=0x7f03000e;
        public static final int imageAspectRatio=0x7f03000f;
        public static final int imageAspectRatioAdjust=0x7f030010;
        public static final int scopeUris=0x7f030011;

        public attr() {}
    }

    public static final class styleable {
        public static final int[] AdsAttrs= {0x7f030000,
                                             0x7f030001,
                                             0x7f030002
                                            };
        public static final int AdsAttrs_adSize=0;
        public static final int AdsAttrs_adSizes=1;
        public static final int AdsAttrs_adUnitId=2;
        public static final int[] FontFamily= {0x7f030007,
                                               0x7f030008,
                                               0x7f030009,
                                               0x7f03000a,
                                               0x7f03000b,
                                               0x7f03000c
                                              };
        public static final int[] FontFamilyFont= {0x7f030006,
                                                   0x7f03000d,
                                                   0x7f03000e
                                                  };
        public static final int FontFamilyFont_font=0;
        public static final int FontFamilyFont_fontStyle=1;
        public static final int FontFamilyFont_fontWeight=2;
        public static final int FontFamily_fontProviderAuthority=0;
        public static final int FontFamily_fontProviderCerts=1;
        public static final int FontFamily_fontProviderFetchStrategy=2;
        public static final int FontFamily_fontProviderFetchTimeout=3;
        public static final int FontFamily_fontProviderPackage=4;
        public static final int FontFamily_fontProviderQuery=5;
        public static final int[] LoadingImageView= {0x7f030004,
                                                     0x7f03000f,
                                                     0x7f030010
                                                    };
        public static final int LoadingImageView_circleCrop=0;
        public static final int LoadingImageView_imageAspectRatio=1;
        public static final int LoadingImageView_imageAspectRatioAdjust=2;
        public static final int[] SignInButton= {0x7f030003,
                                                 0x7f030005,
                                                 0x7f030011
                                                };
        public static final int SignInButton_buttonSize=0;
        public static final int SignInButton_colorScheme=1;
        public static final int SignInButton_scopeUris=2;

        public styleable() {}
    }

    public static final class style {
        public static final int RalnevanSASFullscreenDialog=0x7f0c0000;
        public static final int RalnevanSASProductChooserDialog=0x7f0c0001;
        public static final int SACProgressDialog=0x7f0c0002;
        public static final int TextAppearance_Compat_Notification=0x7f0c0003;
        public static final int TextAppearance_Compat_Notification_Info=0x7f0c0004;
        public static final int TextAppearance_Compat_Notification_Info_Media=0x7f0c0005;
        public static final int TextAppearance_Compat_Notification_Line2=0x7f0c0006;
        public static final int TextAppearance_Compat_Notification_Line2_Media=0x7f0c0007;
        public static final int TextAppearance_Compat_Notification_Media=0x7f0c0008;
        public static final int TextAppearance_Compat_Notification_Time=0x7f0c0009;
        public static final int TextAppearance_Compat_Notification_Time_Media=0x7f0c000a;
        public static final int TextAppearance_Compat_Notification_Title=0x7f0c000b;
        public static final int TextAppearance_Compat_Notification_Title_Media=0x7f0c000c;
        public static final int Theme_IAPTheme=0x7f0c000d;
        public static final int Widget_Compat_NotificationActionContainer=0x7f0c000e;
        public static final int Widget_Compat_NotificationActionText=0x7f0c000f;

        public style() {}
    }

    public static final class string {
        public static final int app_name=0x7f0b0000;
        public static final int common_google_play_services_enable_button=0x7f0b0001;
        public static final int common_google_play_services_enable_text=0x7f0b0002;
        public static final int common_google_play_services_enable_title=0x7f0b0003;
        public static final int common_google_play_services_install_button=0x7f0b0004;
        public static final int common_google_play_services_install_text=0x7f0b0005;
        public static final int common_google_play_services_install_title=0x7f0b0006;
        public static final int common_google_play_services_notification_channel_name=0x7f0b0007;
        public static final int common_google_play_services_notification_ticker=0x7f0b0008;
        public static final int common_google_play_services_unknown_issue=0x7f0b0009;
        public static final int common_google_play_services_unsupported_text=0x7f0b000a;
        public static final int common_google_play_services_update_button=0x7f0b000b;
        public static final int common_google_play_services_update_text=0x7f0b000c;
        public static final int common_google_play_services_update_title=0x7f0b000d;
        public static final int common_google_play_services_updating_text=0x7f0b000e;
        public static final int common_google_play_services_wear_update_text=0x7f0b000f;
        public static final int common_open_on_phone=0x7f0b0010;
        public static final int common_signin_button_text=0x7f0b0011;
        public static final int common_signin_button_text_long=0x7f0b0012;
        public static final int fcm_fallback_notification_channel_label=0x7f0b0013;
        public static final int finish_dialog_cancel=0x7f0b0014;
        public static final int finish_dialog_message=0x7f0b0015;
        public static final int finish_dialog_ok=0x7f0b0016;
        public static final int finish_dialog_title=0x7f0b0017;
        public static final int gcm_fallback_notification_channel_label=0x7f0b0018;
        public static final int ralnevan_sas_corresponding_app_has_not_been_installed_on_the_device=0x7f0b0019;
        public static final int ralnevan_sas_could_not_display_advertisement=0x7f0b001a;
        public static final int ralnevan_sas_could_not_get_advertising_information=0x7f0b001b;
        public static final int ralnevan_sas_network_error=0x7f0b001c;
        public static final int ralnevan_sas_ok=0x7f0b001d;
        public static final int ralnevan_sas_please_check_your_internet_connection=0x7f0b001e;
        public static final int ralnevan_sas_product_chooser_faq=0x7f0b001f;
        public static final int ralnevan_sas_product_chooser_notes=0x7f0b0020;
        public static final int ralnevan_sas_product_chooser_purchase_limit=0x7f0b0021;
        public static final int ralnevan_sas_product_chooser_title=0x7f0b0022;
        public static final int ralnevan_sas_product_chooser_tokushouhou=0x7f0b0023;
        public static final int ralnevan_sas_server_connection_error=0x7f0b0024;
        public static final int ralnevan_sas_system_error=0x7f0b0025;
        public static final int s1=0x7f0b0026;
        public static final int s2=0x7f0b0027;
        public static final int s3=0x7f0b0028;
        public static final int s4=0x7f0b0029;
        public static final int s5=0x7f0b002a;
        public static final int s6=0x7f0b002b;
        public static final int s7=0x7f0b002c;
        public static final int status_bar_notification_info_overflow=0x7f0b002d;
        public static final int url=0x7f0b002e;

        public string() {}
    }

    public static final class layout {
        public static final int caution=0x7f0a0000;
        public static final int footer=0x7f0a0001;
        public static final int loading_dialog=0x7f0a0002;
        public static final int main=0x7f0a0003;
        public static final int ralnevan_sas_dialog=0x7f0a0004;
        public static final int ralnevan_sas_dialog_footer=0x7f0a0005;
        public static final int ralnevan_sas_notification_largeicon=0x7f0a0006;
        public static final int ralnevan_sas_notification_normal=0x7f0a0007;
        public static final int ralnevan_sas_product_chooser_view=0x7f0a0008;
        public static final int notification_action=0x7f0a0009;
        public static final int notification_action_tombstone=0x7f0a000a;
        public static final int notification_media_action=0x7f0a000b;
        public static final int notification_media_cancel_action=0x7f0a000c;
        public static final int notification_template_big_media=0x7f0a000d;
        public static final int notification_template_big_media_custom=0x7f0a000e;
        public static final int notification_template_big_media_narrow=0x7f0a000f;
        public static final int notification_template_big_media_narrow_custom=0x7f0a0010;
        public static final int notification_template_custom_big=0x7f0a0011;
        public static final int notification_template_icon_group=0x7f0a0012;
        public static final int notification_template_lines_media=0x7f0a0013;
        public static final int notification_template_media=0x7f0a0014;
        public static final int notification_template_media_custom=0x7f0a0015;
        public static final int notification_template_part_chronometer=0x7f0a0016;
        public static final int notification_template_part_time=0x7f0a0017;
        public static final int splash=0x7f0a0018;

        public layout() {}
    }

    public static final class integer {
        public static final int cancel_button_image_alpha=0x7f090000;
        public static final int google_play_services_version=0x7f090001;
        public static final int status_bar_notification_info_maxnum=0x7f090002;

        public integer() {}
    }

    public static final class id {
        public static final int action0=0x7f080000;
        public static final int action_container=0x7f080001;
        public static final int action_divider=0x7f080002;
        public static final int action_image=0x7f080003;
        public static final int action_text=0x7f080004;
        public static final int actions=0x7f080005;
        public static final int adjust_height=0x7f080006;
        public static final int adjust_width=0x7f080007;
        public static final int async=0x7f080008;
        public static final int auto=0x7f080009;
        public static final int backButton=0x7f08000a;
        public static final int blocking=0x7f08000b;
        public static final int cancel_action=0x7f08000c;
        public static final int chronometer=0x7f08000d;
        public static final int dark=0x7f08000e;
        public static final int end_padder=0x7f08000f;
        public static final int footer=0x7f080010;
        public static final int forever=0x7f080011;
        public static final int icon=0x7f080012;
        public static final int icon_group=0x7f080013;
        public static final int icon_only=0x7f080014;
        public static final int imageView=0x7f080015;
        public static final int info=0x7f080016;
        public static final int italic=0x7f080017;
        public static final int light=0x7f080018;
        public static final int line1=0x7f080019;
        public static final int line3=0x7f08001a;
        public static final int loading_dialog=0x7f08001b;
        public static final int media_actions=0x7f08001c;
        public static final int menuButton=0x7f08001d;
        public static final int ralnevan_sas_dialog_back=0x7f08001e;
        public static final int ralnevan_sas_dialog_close=0x7f08001f;
        public static final int ralnevan_sas_dialog_footer=0x7f080020;
        public static final int ralnevan_sas_dialog_game_icon=0x7f080021;
        public static final int ralnevan_sas_dialog_progress_view=0x7f080022;
        public static final int ralnevan_sas_dialog_webview_holder=0x7f080023;
        public static final int ralnevan_sas_notification_image=0x7f080024;
        public static final int ralnevan_sas_notification_text=0x7f080025;
        public static final int ralnevan_sas_notification_time=0x7f080026;
        public static final int ralnevan_sas_notification_title=0x7f080027;
        public static final int ralnevan_sas_product_chooser_webview_holder=0x7f080028;
        public static final int ralnevan_sas_top_layout=0x7f080029;
        public static final int none=0x7f08002a;
        public static final int normal=0x7f08002b;
        public static final int notification_background=0x7f08002c;
        public static final int notification_main_column=0x7f08002d;
        public static final int notification_main_column_container=0x7f08002e;
        public static final int product_image_loading=0x7f08002f;
        public static final int reloadButton=0x7f080030;
        public static final int right_icon=0x7f080031;
        public static final int right_side=0x7f080032;
        public static final int standard=0x7f080033;
        public static final int status_bar_latest_event_content=0x7f080034;
        public static final int text=0x7f080035;
        public static final int text2=0x7f080036;
        public static final int time=0x7f080037;
        public static final int title=0x7f080038;
        public static final int webView=0x7f080039;
        public static final int wide=0x7f08003a;

        public id() {}
    }

    public static final class drawable {
        public static final int back=0x7f070000;
        public static final int back_disabled=0x7f070001;
        public static final int back_normal=0x7f070002;
        public static final int back_rollover=0x7f070003;
        public static final int caution=0x7f070004;
        public static final int common_full_open_on_phone=0x7f070005;
        public static final int common_google_signin_btn_icon_dark=0x7f070006;
        public static final int common_google_signin_btn_icon_dark_focused=0x7f070007;
        public static final int common_google_signin_btn_icon_dark_normal=0x7f070008;
        public static final int common_google_signin_btn_icon_dark_normal_background=0x7f070009;
        public static final int common_google_signin_btn_icon_disabled=0x7f07000a;
        public static final int common_google_signin_btn_icon_light=0x7f07000b;
        public static final int common_google_signin_btn_icon_light_focused=0x7f07000c;
        public static final int common_google_signin_btn_icon_light_normal=0x7f07000d;
        public static final int common_google_signin_btn_icon_light_normal_background=0x7f07000e;
        public static final int common_google_signin_btn_text_dark=0x7f07000f;
        public static final int common_google_signin_btn_text_dark_focused=0x7f070010;
        public static final int common_google_signin_btn_text_dark_normal=0x7f070011;
        public static final int common_google_signin_btn_text_dark_normal_background=0x7f070012;
        public static final int common_google_signin_btn_text_disabled=0x7f070013;
        public static final int common_google_signin_btn_text_light=0x7f070014;
        public static final int common_google_signin_btn_text_light_focused=0x7f070015;
        public static final int common_google_signin_btn_text_light_normal=0x7f070016;
        public static final int common_google_signin_btn_text_light_normal_background=0x7f070017;
        public static final int googleg_disabled_color_18=0x7f070018;
        public static final int googleg_standard_color_18=0x7f070019;
        public static final int ic_launcher=0x7f07001a;
        public static final int menu=0x7f07001b;
        public static final int menu_normal=0x7f07001c;
        public static final int menu_rollover=0x7f07001d;
        public static final int ralnevan_sas_dialog_back=0x7f07001e;
        public static final int ralnevan_sas_dialog_back_disable=0x7f07001f;
        public static final int ralnevan_sas_dialog_back_normal=0x7f070020;
        public static final int ralnevan_sas_dialog_back_pressed=0x7f070021;
        public static final int ralnevan_sas_dialog_close=0x7f070022;
        public static final int ralnevan_sas_dialog_close_normal=0x7f070023;
        public static final int ralnevan_sas_dialog_close_pressed=0x7f070024;
        public static final int ralnevan_sas_dialog_spinner_background=0x7f070025;
        public static final int notification_action_background=0x7f070026;
        public static final int notification_bg=0x7f070027;
        public static final int notification_bg_low=0x7f070028;
        public static final int notification_bg_low_normal=0x7f070029;
        public static final int notification_bg_low_pressed=0x7f07002a;
        public static final int notification_bg_normal=0x7f07002b;
        public static final int notification_bg_normal_pressed=0x7f07002c;
        public static final int notification_icon_background=0x7f07002d;
        public static final int notification_template_icon_bg=0x7f07002e;
        public static final int notification_template_icon_low_bg=0x7f07002f;
        public static final int notification_tile_bg=0x7f070030;
        public static final int notify_panel_notification_icon_bg=0x7f070031;
        public static final int reload=0x7f070032;
        public static final int reload_normal=0x7f070033;
        public static final int reload_rollover=0x7f070034;
        public static final int rn_icon=0x7f070035;
        public static final int spl_wal_kt_j=0x7f070036;
        public static final int splash=0x7f070037;

        public drawable() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material=0x7f060000;
        public static final int compat_button_inset_vertical_material=0x7f060001;
        public static final int compat_button_padding_horizontal_material=0x7f060002;
        public static final int compat_button_padding_vertical_material=0x7f060003;
        public static final int compat_control_corner_material=0x7f060004;
        public static final int notification_action_icon_size=0x7f060005;
        public static final int notification_action_text_size=0x7f060006;
        public static final int notification_big_circle_margin=0x7f060007;
        public static final int notification_content_margin_start=0x7f060008;
        public static final int notification_large_icon_height=0x7f060009;
        public static final int notification_large_icon_width=0x7f06000a;
        public static final int notification_main_column_padding_top=0x7f06000b;
        public static final int notification_media_narrow_margin=0x7f06000c;
        public static final int notification_right_icon_size=0x7f06000d;
        public static final int notification_right_side_padding_top=0x7f06000e;
        public static final int notification_small_icon_background_padding=0x7f06000f;
        public static final int notification_small_icon_size_as_large=0x7f060010;
        public static final int notification_subtext_size=0x7f060011;
        public static final int notification_top_pad=0x7f060012;
        public static final int notification_top_pad_large_text=0x7f060013;

        public dimen() {}
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark=0x7f050000;
        public static final int common_google_signin_btn_text_dark_default=0x7f050001;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f050002;
        public static final int common_google_signin_btn_text_dark_focused=0x7f050003;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f050004;
        public static final int common_google_signin_btn_text_light=0x7f050005;
        public static final int common_google_signin_btn_text_light_default=0x7f050006;
        public static final int common_google_signin_btn_text_light_disabled=0x7f050007;
        public static final int common_google_signin_btn_text_light_focused=0x7f050008;
        public static final int common_google_signin_btn_text_light_pressed=0x7f050009;
        public static final int common_google_signin_btn_tint=0x7f05000a;
        public static final int notification_action_color_filter=0x7f05000b;
        public static final int notification_icon_bg_color=0x7f05000c;
        public static final int notification_material_background_media_default_color=0x7f05000d;
        public static final int primary_text_default_material_dark=0x7f05000e;
        public static final int ripple_material_light=0x7f05000f;
        public static final int secondary_text_default_material_dark=0x7f050010;
        public static final int secondary_text_default_material_light=0x7f050011;

        public color() {}
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs=0x7f040000;

        public bool() {}
    }

    public static final class anim {
        public static final int anim_fadein=0x7f010000;
        public static final int anim_fadeout=0x7f010001;

        public anim() {}
    }

    public static final class array {
        public static final int domain_white_list=0x7f020000;

        public array() {}
    }
}
