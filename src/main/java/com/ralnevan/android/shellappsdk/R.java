package com.ralnevan.android.shellappsdk;

public final class R {

	private R() {
	}

	public static final class attr {
		private attr() {
		}

		public static final int font = 2130903046;
		public static final int fontProviderAuthority = 2130903047;
		public static final int fontProviderCerts = 2130903048;
		public static final int fontProviderFetchStrategy = 2130903049;
		public static final int fontProviderFetchTimeout = 2130903050;
		public static final int fontProviderPackage = 2130903051;
		public static final int fontProviderQuery = 2130903052;
		public static final int fontStyle = 2130903053;
		public static final int fontWeight = 2130903054;
	}

	public static final class bool {
		private bool() {
		}

		public static final int abc_action_bar_embed_tabs = 2130968576;
	}

	public static final class color {
		private color() {
		}

		public static final int notification_action_color_filter = 2131034123;
		public static final int notification_icon_bg_color = 2131034124;
		public static final int notification_material_background_media_default_color = 2131034125;
		public static final int primary_text_default_material_dark = 2131034126;
		public static final int ripple_material_light = 2131034127;
		public static final int secondary_text_default_material_dark = 2131034128;
		public static final int secondary_text_default_material_light = 2131034129;
	}

	public static final class dimen {
		private dimen() {
		}

		public static final int compat_button_inset_horizontal_material = 2131099648;
		public static final int compat_button_inset_vertical_material = 2131099649;
		public static final int compat_button_padding_horizontal_material = 2131099650;
		public static final int compat_button_padding_vertical_material = 2131099651;
		public static final int compat_control_corner_material = 2131099652;
		public static final int notification_action_icon_size = 2131099653;
		public static final int notification_action_text_size = 2131099654;
		public static final int notification_big_circle_margin = 2131099655;
		public static final int notification_content_margin_start = 2131099656;
		public static final int notification_large_icon_height = 2131099657;
		public static final int notification_large_icon_width = 2131099658;
		public static final int notification_main_column_padding_top = 2131099659;
		public static final int notification_media_narrow_margin = 2131099660;
		public static final int notification_right_icon_size = 2131099661;
		public static final int notification_right_side_padding_top = 2131099662;
		public static final int notification_small_icon_background_padding = 2131099663;
		public static final int notification_small_icon_size_as_large = 2131099664;
		public static final int notification_subtext_size = 2131099665;
		public static final int notification_top_pad = 2131099666;
		public static final int notification_top_pad_large_text = 2131099667;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int ralnevan_sas_dialog_back = 2131165214;
		public static final int ralnevan_sas_dialog_back_disable = 2131165215;
		public static final int ralnevan_sas_dialog_back_normal = 2131165216;
		public static final int ralnevan_sas_dialog_back_pressed = 2131165217;
		public static final int ralnevan_sas_dialog_close = 2131165218;
		public static final int ralnevan_sas_dialog_close_normal = 2131165219;
		public static final int ralnevan_sas_dialog_close_pressed = 2131165220;
		public static final int ralnevan_sas_dialog_spinner_background = 2131165221;
		public static final int notification_action_background = 2131165222;
		public static final int notification_bg = 2131165223;
		public static final int notification_bg_low = 2131165224;
		public static final int notification_bg_low_normal = 2131165225;
		public static final int notification_bg_low_pressed = 2131165226;
		public static final int notification_bg_normal = 2131165227;
		public static final int notification_bg_normal_pressed = 2131165228;
		public static final int notification_icon_background = 2131165229;
		public static final int notification_template_icon_bg = 2131165230;
		public static final int notification_template_icon_low_bg = 2131165231;
		public static final int notification_tile_bg = 2131165232;
		public static final int notify_panel_notification_icon_bg = 2131165233;
	}

	public static final class id {
		private id() {
		}

		public static final int action0 = 2131230720;
		public static final int action_container = 2131230721;
		public static final int action_divider = 2131230722;
		public static final int action_image = 2131230723;
		public static final int action_text = 2131230724;
		public static final int actions = 2131230725;
		public static final int async = 2131230728;
		public static final int blocking = 2131230731;
		public static final int cancel_action = 2131230732;
		public static final int chronometer = 2131230733;
		public static final int end_padder = 2131230735;
		public static final int forever = 2131230737;
		public static final int icon = 2131230738;
		public static final int icon_group = 2131230739;
		public static final int info = 2131230742;
		public static final int italic = 2131230743;
		public static final int line1 = 2131230745;
		public static final int line3 = 2131230746;
		public static final int media_actions = 2131230748;
		public static final int ralnevan_sas_dialog_back = 2131230750;
		public static final int ralnevan_sas_dialog_close = 2131230751;
		public static final int ralnevan_sas_dialog_footer = 2131230752;
		public static final int ralnevan_sas_dialog_game_icon = 2131230753;
		public static final int ralnevan_sas_dialog_progress_view = 2131230754;
		public static final int ralnevan_sas_dialog_webview_holder = 2131230755;
		public static final int ralnevan_sas_notification_image = 2131230756;
		public static final int ralnevan_sas_notification_text = 2131230757;
		public static final int ralnevan_sas_notification_time = 2131230758;
		public static final int ralnevan_sas_notification_title = 2131230759;
		public static final int ralnevan_sas_product_chooser_webview_holder = 2131230760;
		public static final int ralnevan_sas_top_layout = 2131230761;
		public static final int normal = 2131230763;
		public static final int notification_background = 2131230764;
		public static final int notification_main_column = 2131230765;
		public static final int notification_main_column_container = 2131230766;
		public static final int right_icon = 2131230769;
		public static final int right_side = 2131230770;
		public static final int status_bar_latest_event_content = 2131230772;
		public static final int text = 2131230773;
		public static final int text2 = 2131230774;
		public static final int time = 2131230775;
		public static final int title = 2131230776;
	}

	public static final class integer {
		private integer() {
		}

		public static final int cancel_button_image_alpha = 2131296256;
		public static final int status_bar_notification_info_maxnum = 2131296258;
	}

	public static final class layout {
		private layout() {
		}

		public static final int ralnevan_sas_dialog = 2131361796;
		public static final int ralnevan_sas_dialog_footer = 2131361797;
		public static final int ralnevan_sas_notification_largeicon = 2131361798;
		public static final int ralnevan_sas_notification_normal = 2131361799;
		public static final int ralnevan_sas_product_chooser_view = 2131361800;
		public static final int notification_action = 2131361801;
		public static final int notification_action_tombstone = 2131361802;
		public static final int notification_media_action = 2131361803;
		public static final int notification_media_cancel_action = 2131361804;
		public static final int notification_template_big_media = 2131361805;
		public static final int notification_template_big_media_custom = 2131361806;
		public static final int notification_template_big_media_narrow = 2131361807;
		public static final int notification_template_big_media_narrow_custom = 2131361808;
		public static final int notification_template_custom_big = 2131361809;
		public static final int notification_template_icon_group = 2131361810;
		public static final int notification_template_lines_media = 2131361811;
		public static final int notification_template_media = 2131361812;
		public static final int notification_template_media_custom = 2131361813;
		public static final int notification_template_part_chronometer = 2131361814;
		public static final int notification_template_part_time = 2131361815;
	}

	public static final class string {
		private string() {
		}

		public static final int ralnevan_sas_corresponding_app_has_not_been_installed_on_the_device = 2131427353;
		public static final int ralnevan_sas_could_not_display_advertisement = 2131427354;
		public static final int ralnevan_sas_could_not_get_advertising_information = 2131427355;
		public static final int ralnevan_sas_network_error = 2131427356;
		public static final int ralnevan_sas_ok = 2131427357;
		public static final int ralnevan_sas_please_check_your_internet_connection = 2131427358;
		public static final int ralnevan_sas_product_chooser_faq = 2131427359;
		public static final int ralnevan_sas_product_chooser_notes = 2131427360;
		public static final int ralnevan_sas_product_chooser_purchase_limit = 2131427361;
		public static final int ralnevan_sas_product_chooser_title = 2131427362;
		public static final int ralnevan_sas_product_chooser_tokushouhou = 2131427363;
		public static final int ralnevan_sas_server_connection_error = 2131427364;
		public static final int ralnevan_sas_system_error = 2131427365;
		public static final int status_bar_notification_info_overflow = 2131427373;
	}

	public static final class style {
		private style() {
		}

		public static final int RalnevanSASProductChooserDialog = 2131492865;
		public static final int RalnevanSASFullscreenDialog = 2131492864;
		public static final int TextAppearance_Compat_Notification = 2131492867;
		public static final int TextAppearance_Compat_Notification_Info = 2131492868;
		public static final int TextAppearance_Compat_Notification_Info_Media = 2131492869;
		public static final int TextAppearance_Compat_Notification_Line2 = 2131492870;
		public static final int TextAppearance_Compat_Notification_Line2_Media = 2131492871;
		public static final int TextAppearance_Compat_Notification_Media = 2131492872;
		public static final int TextAppearance_Compat_Notification_Time = 2131492873;
		public static final int TextAppearance_Compat_Notification_Time_Media = 2131492874;
		public static final int TextAppearance_Compat_Notification_Title = 2131492875;
		public static final int TextAppearance_Compat_Notification_Title_Media = 2131492876;
		public static final int Widget_Compat_NotificationActionContainer = 2131492878;
		public static final int Widget_Compat_NotificationActionText = 2131492879;
	}

	public static final class styleable {
		private styleable() {
		}

		public static final int[] FontFamily = { 2130903047, 2130903048,
				2130903049, 2130903050, 2130903051, 2130903052 };

		public static final int[] FontFamilyFont = { 2130903046, 2130903053,
				2130903054 };

		public static final int FontFamilyFont_font = 0;
		public static final int FontFamilyFont_fontStyle = 1;
		public static final int FontFamilyFont_fontWeight = 2;
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
	}
}
