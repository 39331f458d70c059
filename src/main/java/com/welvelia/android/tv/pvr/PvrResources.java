/*
 * Holds integer string ids as static final int fields inside the nested StringIds class, so other
 * code can name a string by field instead of by a raw number. Most fields get their value in the
 * declaration itself and so are constant variables. The PVR error fields declared without a value
 * are blank finals, and the static block at the end of StringIds assigns them when the class is
 * initialized. Until that block has run those fields read as zero, but a read from another class
 * first triggers initialization of StringIds, so callers outside it see the assigned numbers.
 * Nothing here computes or changes a value after initialization.
 */
package com.welvelia.android.tv.pvr;

/**
 * The outer class is final and declares no fields or methods of its own; it only serves as a
 * namespace, so every id is reached as PvrResources.StringIds followed by the field name.
 */
public final class PvrResources {
	
	/**
	 * Strings
	 */
	public static final class StringIds {
		/**
		 * StringIds is a static nested class, so reading its fields needs no PvrResources
		 * instance. Because hello has an initializer that is a constant expression, it is a
		 * constant variable. Java fixes its value into each class that refers to it when that
		 * class is compiled, so changing 2131362432 here does not reach a caller until the caller
		 * is recompiled as well.
		 */
		public static final int hello = 2131362432;
		/**
		 * The modifier order final static means the same as static final used elsewhere. Its
		 * value, 2131362158, starts a short run (158, 159, 160, 161, 162, 166, 167, 168) whose
		 * members are declared far apart: app_name, appbar_scrolling_view_behavior, the two auth_
		 * ids, bottom_sheet_behavior and the three cast_ ids.
		 */
		public final static int app_name            = 2131362158;
		
		/**
		 * These three fields have no initializer, so Java requires each to be assigned exactly
		 * once in a static initializer of StringIds. The block at the end does this: hdd_full gets
		 * 2131362444, hdd_quota 2131362445 and no_smart_card_in_box 2131362447. A missing or
		 * second assignment there will not compile. Since the values are not constant expressions,
		 * these fields cannot be case labels in a switch, and each use reads the field when it
		 * runs.
		 */
		public static final int laboxfibre_pvr_error_hdd_full;
		public static final int laboxfibre_pvr_error_hdd_quota;
		public static final int laboxfibre_pvr_error_no_smart_card_in_box;
		
		/**
		 * invalid_code is the one laboxfibre id with an inline value. Its 2131362446 sits between
		 * hdd_quota at 2131362445 and no_smart_card_in_box at 2131362447, which are assigned in
		 * the static block. The two ways of assigning therefore share one run of numbers that
		 * follows declaration order. Unlike its three neighbours, this field is a constant
		 * variable and can be a switch case label.
		 */
		public static final int laboxfibre_pvr_error_invalid_code = 2131362446;
		
		/**
		 * Seven common_pvr ids, all blank finals. The static block gives them 2131362253 through
		 * 2131362259 in the order declared here, so network_get_error is 2131362253 and unknown is
		 * 2131362259. A read of any of them from another class triggers initialization of
		 * StringIds. Reading hello does not do that, because hello's value is fixed in the reading
		 * class.
		 */
		public static final int common_pvr_error_network_get_error;
		public static final int common_pvr_error_no_hdd_available;
		public static final int common_pvr_error_record_conflict;
		public static final int common_pvr_error_record_not_found;
		public static final int common_pvr_error_scheduleEndDateBeforeNow;
		public static final int common_pvr_error_stb_not_responding;
		public static final int common_pvr_error_unknown;
		
		/**
		 * pvr_evo_error_0 has an inline value of 2131362519 and opens the pvr_evo run. The run
		 * continues in the static block, where pvr_evo_error_1001 gets 2131362520, so values go up
		 * by one in declaration order whichever way a field is assigned.
		 */
		public static final int pvr_evo_error_0 = 2131362519;
		
		/**
		 * The static block assigns 1001 through 1006 the values 2131362520 through 2131362525. The
		 * number in a name cannot be worked out from the value. For example, 1006 is 2131362525
		 * and the next field, 1504, is 2131362526: the suffixes jump by 498 but the values by one.
		 * Any mapping from a numeric error code to one of these fields therefore has to go through
		 * the name or an explicit table, not arithmetic on the code.
		 */
		public static final int pvr_evo_error_1001;
		public static final int pvr_evo_error_1002;
		public static final int pvr_evo_error_1003;
		public static final int pvr_evo_error_1004;
		public static final int pvr_evo_error_1005;
		public static final int pvr_evo_error_1006;
		/**
		 * 1504 is the only id in the 1xxx group with an inline value, 2131362526. It can appear as
		 * a switch case label, while 1001 to 1006 cannot, because those get their values only in
		 * the static block.
		 */
		public static final int pvr_evo_error_1504 = 2131362526;
		
		/**
		 * 2001 and 2002 get 2131362527 and 2131362528 in the static block, directly after 1504's
		 * inline 2131362526, so the values continue the run without a gap between the 1xxx and
		 * 2xxx groups.
		 */
		public static final int pvr_evo_error_2001;
		public static final int pvr_evo_error_2002;
		
		/**
		 * The static block assigns 3001 through 3004 the values 2131362529 through 2131362532,
		 * following 2002 at 2131362528 with no gap.
		 */
		public static final int pvr_evo_error_3001;
		public static final int pvr_evo_error_3002;
		public static final int pvr_evo_error_3003;
		public static final int pvr_evo_error_3004;
		
		/**
		 * 4001 through 4009 are blank finals that the static block sets to 2131362533 through
		 * 2131362541. The run then passes to 4010, which has its own inline value.
		 */
		public static final int pvr_evo_error_4001;
		public static final int pvr_evo_error_4002;
		public static final int pvr_evo_error_4003;
		public static final int pvr_evo_error_4004;
		public static final int pvr_evo_error_4005;
		public static final int pvr_evo_error_4006;
		public static final int pvr_evo_error_4007;
		public static final int pvr_evo_error_4008;
		public static final int pvr_evo_error_4009;
		/**
		 * 4010 has the inline value 2131362542, the one constant variable in the 4xxx group. 4009
		 * at 2131362541 and 4011 at 2131362543 are set in the static block on either side of it,
		 * so giving any of these a new value means keeping clear of the numbers taken in both
		 * places.
		 */
		public static final int pvr_evo_error_4010 = 2131362542;
		public static final int pvr_evo_error_4011;
		public static final int pvr_evo_error_4012;
		/**
		 * These two names add words after the numeric suffix. The static block still assigns them
		 * by position: the 4100 field gets 2131362545 and the 4101 field gets 2131362546, right
		 * after 4012 at 2131362544.
		 */
		public static final int pvr_evo_error_4100_sleep_warning_on_record;
		public static final int pvr_evo_error_4101_available_space_warning_on_record;
		/**
		 * 4105 gets 2131362547 and 4911 gets 2131362548. The suffixes jump from 4105 to 4911, but
		 * the values differ by one, as elsewhere in this run.
		 */
		public static final int pvr_evo_error_4105;
		public static final int pvr_evo_error_4911;
		
		/**
		 * pvr_evo_error_500 is declared after 4911 and before 5001, and its value 2131362549 falls
		 * between them (4911 is 2131362548, 5001 is 2131362550). Its place in the run follows its
		 * position in the source, not the size of its suffix, even though 500 is smaller than
		 * every other suffix here except 0.
		 */
		public static final int pvr_evo_error_500;
		
		/**
		 * The static block gives 5001 through 5003 the values 2131362550 through 2131362552.
		 */
		public static final int pvr_evo_error_5001;
		public static final int pvr_evo_error_5002;
		public static final int pvr_evo_error_5003;
		/**
		 * 5008 through 5013 have inline values 2131362553 through 2131362558. The suffixes skip
		 * 5004 to 5007, but 5008 follows 5003 at 2131362552 directly, so there is no gap in the
		 * values. These six can be switch case labels; 5001 to 5003 cannot.
		 */
		public static final int pvr_evo_error_5008 = 2131362553;
		public static final int pvr_evo_error_5009 = 2131362554;
		public static final int pvr_evo_error_5010 = 2131362555;
		public static final int pvr_evo_error_5011 = 2131362556;
		public static final int pvr_evo_error_5012 = 2131362557;
		public static final int pvr_evo_error_5013 = 2131362558;
		
		/**
		 * 9001 and 9002 get 2131362559 and 2131362560 in the static block, and 9004, 9005 and 9006
		 * get 2131362562 through 2131362564. The value 2131362561 between them belongs to the
		 * inline 9003. 9009 gets 2131362565 right after 9006, although the suffixes skip 9007 and
		 * 9008. 2131362565 is the last value the static block assigns.
		 */
		public static final int pvr_evo_error_9001;
		public static final int pvr_evo_error_9002;
		/**
		 * 9003 is the only 9xxx id with an inline value. It fills the single slot, 2131362561,
		 * that the static block leaves free in this group.
		 */
		public static final int pvr_evo_error_9003 = 2131362561;
		public static final int pvr_evo_error_9004;
		public static final int pvr_evo_error_9005;
		public static final int pvr_evo_error_9006;
		public static final int pvr_evo_error_9009;

	    /**
	     * This group holds common_google_play_services ids, and their values are not in source
	     * order. update_title is 2131361833 while the next line, enable_title, is 2131361814, so
	     * neighbours in the file are not neighbours in number. The same prefix appears again at
	     * the install_title line further down, with values in the same band from 2131361811 to
	     * 2131361836. Both places must be checked to see whether an id with this prefix is already
	     * declared.
	     */
	    public static final int common_google_play_services_update_title                                                  = 2131361833;
	    public static final int common_google_play_services_enable_title                                                  = 2131361814;
	    public static final int common_google_play_services_invalid_account_title                                         = 2131361820;
	    public static final int common_google_play_services_network_error_title                                           = 2131361822;
	    public static final int common_google_play_services_unknown_issue                                                 = 2131361828;
	    public static final int common_google_play_services_unsupported_title                                             = 2131361830;
	    /**
	     * The text ids pair with the title ids above by the word in the middle. For example,
	     * enable_title is 2131361814 and enable_text is 2131361813, so in some pairs the text id
	     * is numbered below its title.
	     */
	    public static final int common_google_play_services_update_text                                                   = 2131361832;
	    public static final int common_google_play_services_enable_text                                                   = 2131361813;
	    public static final int common_google_play_services_invalid_account_text                                          = 2131361819;
	    public static final int common_google_play_services_network_error_text                                            = 2131361821;
	    public static final int common_google_play_services_unsupported_text                                              = 2131361829;
	    /**
	     * The phone and tablet install texts are separate ids (2131361816 and 2131361817).
	     * Choosing between them is up to the caller; nothing here selects one.
	     */
	    public static final int common_google_play_services_install_text_phone                                            = 2131361816;
	    public static final int common_google_play_services_install_text_tablet                                           = 2131361817;
	    public static final int common_google_play_services_wear_update_text                                              = 2131361836;
	    /**
	     * The three button ids are spread out in value: enable 2131361812, update 2131361831 and
	     * install 2131361815, each close to the text of the same name rather than to the other
	     * buttons.
	     */
	    public static final int common_google_play_services_enable_button                                                 = 2131361812;
	    public static final int common_google_play_services_update_button                                                 = 2131361831;
	    public static final int common_google_play_services_install_button                                                = 2131361815;
	    public static final int common_google_play_services_updating_title                                                = 2131361835;
		
		/**
		 * Three consecutive values, 2131362166 to 2131362168, written with the same final static
		 * modifier order as app_name. They fill the gap after bottom_sheet_behavior at 2131362162.
		 */
		public final static int cast_notification_connected_message = 2131362166;
		public final static int cast_notification_connecting_message = 2131362167;
		public final static int cast_notification_disconnect = 2131362168;
		
	    /**
	     * The theme_ group mostly runs upward by one from 2131361909 in source order:
	     * action_download is 909, action_open 910, and assistance_default continues at 911 after
	     * the two application_text lines.
	     */
	    public static final int theme_application_action_download                                                   = 2131361909;
	    public static final int theme_application_action_open                                                       = 2131361910;
	    /**
	     * application_text_long and application_text_short fall outside the run around them, at
	     * 2131362618 and 2131362619. Those values sit just before theme_html_h1 at 2131362620,
	     * which is declared near the end of the class, so the two lines belong numerically with
	     * the html and nps ids.
	     */
	    public static final int theme_application_text_long                                                         = 2131362618;
	    public static final int theme_application_text_short                                                        = 2131362619;
	    public static final int theme_assistance_default                                                            = 2131361911;
	    public static final int theme_assistance_head                                                               = 2131361912;
	    public static final int theme_assistance_head_without_title                                                 = 2131361913;
	    public static final int theme_assistance_loading                                                            = 2131361914;
	    /**
	     * The theme_btn_ ids run from cancel at 2131361915 to validate at 2131361925 in
	     * alphabetical source order, one apart, with no other id taking a number inside that span.
	     */
	    public static final int theme_btn_cancel                                                                    = 2131361915;
	    public static final int theme_btn_close                                                                     = 2131361916;
	    public static final int theme_btn_confirmation                                                              = 2131361917;
	    public static final int theme_btn_delete                                                                    = 2131361918;
	    public static final int theme_btn_modify                                                                    = 2131361919;
	    public static final int theme_btn_ok                                                                        = 2131361920;
	    public static final int theme_btn_replace                                                                   = 2131361921;
	    public static final int theme_btn_search                                                                    = 2131361922;
	    public static final int theme_btn_send                                                                      = 2131361923;
	    public static final int theme_btn_show                                                                      = 2131361924;
	    public static final int theme_btn_validate                                                                  = 2131361925;
	    public static final int theme_dialog_quit                                                                   = 2131361926;
	    public static final int theme_dialog_title_def                                                              = 2131361927;
	    public static final int theme_error_header                                                                  = 2131361928;
	    /**
	     * These theme_google_play_services ids (2131361929 to 2131361940) are distinct from the
	     * common_google_play_services ids above, which use 2131361811 to 2131361836. A shared word
	     * in the name does not mean a shared or nearby value.
	     */
	    public static final int theme_google_play_services_license_description_default                             = 2131361929;
	    public static final int theme_google_play_services_license_header                                           = 2131361930;
	    public static final int theme_google_play_services_sfr_default_button                                       = 2131361931;
	    public static final int theme_google_play_services_sfr_default_text                                         = 2131361932;
	    public static final int theme_google_play_services_sfr_dont_care_button                                     = 2131361933;
	    public static final int theme_google_play_services_sfr_enable_button                                        = 2131361934;
	    public static final int theme_google_play_services_sfr_enable_text                                          = 2131361935;
	    public static final int theme_google_play_services_sfr_install_button                                       = 2131361936;
	    public static final int theme_google_play_services_sfr_install_text                                         = 2131361937;
	    public static final int theme_google_play_services_sfr_unsupported_text                                     = 2131361938;
	    public static final int theme_google_play_services_sfr_update_button                                        = 2131361939;
	    public static final int theme_google_play_services_sfr_update_text                                          = 2131361940;
	    public static final int theme_help_apps_message                                                             = 2131361941;
	    /**
	     * The theme_help_home_ ids cover 2131361942 to 2131361965 in source order. about_title is
	     * 2131361948 even though it is declared after about_support at 2131361947, because the
	     * order follows the full name, not a heading-then-items layout.
	     */
	    public static final int theme_help_home_about                                                               = 2131361942;
	    public static final int theme_help_home_about_legacy                                                        = 2131361943;
	    public static final int theme_help_home_about_licensing                                                     = 2131361944;
	    public static final int theme_help_home_about_licensing_google_play                                         = 2131361945;
	    public static final int theme_help_home_about_security                                                      = 2131361946;
	    public static final int theme_help_home_about_support                                                       = 2131361947;
	    public static final int theme_help_home_about_title                                                         = 2131361948;
	    public static final int theme_help_home_about_version                                                       = 2131361949;
	    public static final int theme_help_home_apps                                                                = 2131361950;
	    public static final int theme_help_home_apps_others                                                         = 2131361951;
	    public static final int theme_help_home_help                                                                = 2131361952;
	    public static final int theme_help_home_help_tutorial                                                       = 2131361953;
	    public static final int theme_help_home_prefs                                                               = 2131361954;
	    public static final int theme_help_home_prefs_authentication                                                = 2131361955;
	    public static final int theme_help_home_prefs_notifications                                                 = 2131361956;
	    public static final int theme_help_home_prefs_parameters                                                    = 2131361957;
	    public static final int theme_help_home_prefs_reinitialisation                                              = 2131361958;
	    public static final int theme_help_home_sharing                                                             = 2131361959;
	    /**
	     * The sharing ids come as connected/disconnected pairs per service, each pair on adjacent
	     * values (for example 2131361960 and 2131361961). Whether sharing is connected is decided
	     * elsewhere; these fields only name the two strings.
	     */
	    public static final int theme_help_home_sharing_facebook_connected                                          = 2131361960;
	    public static final int theme_help_home_sharing_facebook_disconnected                                       = 2131361961;
	    public static final int theme_help_home_sharing_google_plus_connected                                       = 2131361962;
	    public static final int theme_help_home_sharing_google_plus_disconnected                                    = 2131361963;
	    public static final int theme_help_home_sharing_twitter_connected                                           = 2131361964;
	    public static final int theme_help_home_sharing_twitter_disconnected                                        = 2131361965;
	    /**
	     * The theme_help_report_ ids (2131361966 to 2131361969) are separate from
	     * theme_report_text and theme_report_title at 2131361977 and 2131361978 further down. The
	     * two similar prefixes refer to different strings.
	     */
	    public static final int theme_help_report_body                                                              = 2131361966;
	    public static final int theme_help_report_body_inner                                                        = 2131361967;
	    public static final int theme_help_report_recipient                                                         = 2131361968;
	    public static final int theme_help_report_subject                                                           = 2131361969;
	    public static final int theme_help_version_message                                                          = 2131361970;
	    public static final int theme_notification_channels_submit_error                                            = 2131361971;
	    public static final int theme_notification_channels_submit_success                                          = 2131361972;
	    public static final int theme_notification_header                                                           = 2131361973;
	    public static final int theme_notification_introduction                                                     = 2131361974;
	    public static final int theme_notification_standard_checkbox                                                = 2131361975;
	    public static final int theme_notification_switch                                                           = 2131361976;
	    public static final int theme_report_text                                                                   = 2131361977;
	    public static final int theme_report_title                                                                  = 2131361978;
	    /**
	     * The theme_reset_ ids run from button at 2131361979 to title at 2131361986. Several parts
	     * of one reset message (starter, follower, end) are separate ids, so text assembled from
	     * them depends on the caller combining them.
	     */
	    public static final int theme_reset_button                                                                  = 2131361979;
	    public static final int theme_reset_keep_credentials                                                        = 2131361980;
	    public static final int theme_reset_section_title                                                           = 2131361981;
	    public static final int theme_reset_text                                                                    = 2131361982;
	    public static final int theme_reset_text_end                                                                = 2131361983;
	    public static final int theme_reset_text_follower                                                           = 2131361984;
	    public static final int theme_reset_text_starter                                                            = 2131361985;
	    public static final int theme_reset_title                                                                   = 2131361986;
	    /**
	     * theme_security_description_security is the exception in this run. description_personal
	     * is 2131361987 and header_personal continues at 2131361988, but description_security is
	     * 2131361863, far below its neighbours. A scan for gaps in the 9xx range would wrongly
	     * treat 2131361988 as following 2131361987 with description_security in between.
	     */
	    public static final int theme_security_description_personal                                                 = 2131361987;
	    public static final int theme_security_description_security                                                 = 2131361863;
	    public static final int theme_security_header_personal                                                      = 2131361988;
	    public static final int theme_security_header_security                                                      = 2131361989;
	    public static final int theme_security_privacy_policy                                                       = 2131361990;
	    public static final int theme_tutorial_start                                                                = 2131361991;
	    public static final int theme_uncaught_exception_message                                                    = 2131361992;
	    public static final int theme_uncaught_exception_title                                                      = 2131361993;
	    public static final int theme_webview_content_not_allowed                                                   = 2131361994;
	    /**
	     * The theme_wizard_ ids run from 2131361995 to 2131362005 and close the theme_ block. The
	     * values continue past 2131361999 into 2131362000 without a break.
	     */
	    public static final int theme_wizard_edito_end                                                              = 2131361995;
	    public static final int theme_wizard_edito_end_secs                                                         = 2131361996;
	    public static final int theme_wizard_error_header                                                           = 2131361997;
	    public static final int theme_wizard_inscription                                                            = 2131361998;
	    public static final int theme_wizard_inscription_completed                                                  = 2131361999;
	    public static final int theme_wizard_step_ags                                                               = 2131362000;
	    public static final int theme_wizard_step_alert                                                             = 2131362001;
	    public static final int theme_wizard_step_alert_description                                                 = 2131362002;
	    public static final int theme_wizard_step_compatibility                                                     = 2131362003;
	    public static final int theme_wizard_step_network                                                           = 2131362004;
	    public static final int theme_wizard_step_time                                                              = 2131362005;
	    /**
	     * These lines mix ids with unrelated prefixes whose values all lie from 2131361811 to
	     * 2131361855, below the theme_ block. status_bar_notification_info_overflow is 2131361855,
	     * the two mr_ ids are 2131361853 and 2131361854, and the common_ sign-in ids are
	     * 2131361837 to 2131361839.
	     */
	    public static final int status_bar_notification_info_overflow                                               = 2131361855;
	    public static final int mr_system_route_name                                                                = 2131361853;
	    public static final int mr_user_route_category_name                                                         = 2131361854;
	    public static final int common_open_on_phone                                                                = 2131361837;
	    public static final int common_signin_button_text                                                           = 2131361838;
	    public static final int common_signin_button_text_long                                                      = 2131361839;
	    /**
	     * These five common_google_play_services ids complete the group declared higher up. For
	     * instance, install_title is 2131361818, which falls between install_text_tablet at
	     * 2131361817 there and invalid_account_text at 2131361819.
	     */
	    public static final int common_google_play_services_install_title                                           = 2131361818;
	    public static final int common_google_play_services_sign_in_failed_text                                     = 2131361826;
	    public static final int common_google_play_services_notification_ticker                                     = 2131361823;
	    public static final int common_google_play_services_api_unavailable_text                                    = 2131361811;
	    public static final int common_google_play_services_updating_text                                           = 2131361834;
	    public static final int common_google_play_services_sign_in_failed_title                      = 2131361827;
	    public static final int common_google_play_services_restricted_profile_text                   = 2131361824;
	    public static final int common_google_play_services_restricted_profile_title                  = 2131361825;
	    /**
	     * The abc_ ids cover 2131361792 to 2131361810 but are not declared in value order.
	     * home_description_format is 2131361793 and comes first, while home_description,
	     * 2131361792, comes third. The searchview descriptions go 805, 804, 803, 806, 807 as
	     * declared.
	     */
	    public static final int abc_action_bar_home_description_format						    = 2131361793;
		public static final int abc_action_bar_home_subtitle_description_format			        = 2131361794;
		public static final int abc_action_bar_home_description						            = 2131361792;
		public static final int abc_action_bar_up_description							            = 2131361795;
		public static final int abc_action_menu_overflow_description	  			        	= 2131361796;
		public static final int abc_action_mode_done								            = 2131361797;
		public static final int abc_activity_chooser_view_see_all					            = 2131361798;
		public static final int abc_activitychooserview_choose_application			            = 2131361799;
		public static final int abc_search_hint										            = 2131361802;
		public static final int abc_searchview_description_search					            = 2131361805;
		public static final int abc_searchview_description_query					            = 2131361804;
		public static final int abc_searchview_description_clear					            = 2131361803;
		public static final int abc_searchview_description_submit					            = 2131361806;
		public static final int abc_searchview_description_voice					            = 2131361807;
		public static final int abc_shareactionprovider_share_with					            = 2131361808;
		public static final int abc_shareactionprovider_share_with_application	                = 2131361809;
		public static final int abc_toolbar_collapse_description					            = 2131361810;
		
		/**
		 * appbar_scrolling_view_behavior at 2131362159 and character_counter_pattern at 2131362244
		 * are single ids placed apart from their numeric neighbours. 2131362159 sits next to
		 * app_name at 2131362158, far up in the class.
		 */
		public static final int appbar_scrolling_view_behavior					                = 2131362159;
		public static final int character_counter_pattern						                = 2131362244;
		
		/**
		 * abc_capital_off and abc_capital_on, 2131361800 and 2131361801, fill the gap left between
		 * abc_activitychooserview_choose_application at 2131361799 and abc_search_hint at
		 * 2131361802, although they are declared separately from that group.
		 */
		public static final int abc_capital_off							                = 2131361800;
		public static final int abc_capital_on									                = 2131361801;
		
		/**
		 * bottom_sheet_behavior at 2131362162 comes right after the auth_ ids at 2131362160 and
		 * 2131362161, yet it is declared before them.
		 */
		public static final int bottom_sheet_behavior                                           = 2131362162;
		
		/**
		 * The two auth_ display-name ids are consecutive. Together with app_name and
		 * appbar_scrolling_view_behavior they fill 2131362158 to 2131362161.
		 */
		public static final int auth_google_play_services_client_facebook_display_name          = 2131362160;
		public static final int auth_google_play_services_client_google_display_name            = 2131362161;
		
		/**
		 * The tv_report_ group is the longest unbroken run in the class. Values rise by one from
		 * line to line, from duration_catchup at 2131362884 to ws_wsae_terminateOption at
		 * 2131363134, which is 251 ids in alphabetical source order. Inserting an id in the middle
		 * of this run would require renumbering everything after it, or the new value would
		 * collide with a neighbour.
		 */
		public static final int tv_report_duration_catchup                                = 2131362884;
		public static final int tv_report_duration_live                                   = 2131362885;
		public static final int tv_report_duration_vod                                    = 2131362886;
		/**
		 * The error ids start with a general tv_report_error at 2131362887, followed by four
		 * specific causes at 2131362888 to 2131362891. Nothing here links a cause to its parent;
		 * any such pairing is made by whoever reads both.
		 */
		public static final int tv_report_error                                           = 2131362887;
		public static final int tv_report_error_internal_error                            = 2131362888;
		public static final int tv_report_error_out_of_memory                             = 2131362889;
		public static final int tv_report_error_profile_exception                         = 2131362890;
		public static final int tv_report_error_uncaught_exception                        = 2131362891;
		public static final int tv_report_failure                                         = 2131362892;
		public static final int tv_report_message                                         = 2131362893;
		public static final int tv_report_message_error                                   = 2131362894;
		public static final int tv_report_message_error_cause                             = 2131362895;
		public static final int tv_report_message_info                                    = 2131362896;
		public static final int tv_report_ok                                              = 2131362897;
		public static final int tv_report_success                                         = 2131362898;
		/**
		 * tv_report_user_action at 2131362899 heads the user_action ids, which go up to vod_play
		 * at 2131362929. Each id names one kind of user action to report; the recording side is
		 * not in this class.
		 */
		public static final int tv_report_user_action                                     = 2131362899;
		public static final int tv_report_user_action_account_add                         = 2131362900;
		public static final int tv_report_user_action_account_connect                     = 2131362901;
		public static final int tv_report_user_action_account_del                         = 2131362902;
		public static final int tv_report_user_action_ad_click_interstitial               = 2131362903;
		public static final int tv_report_user_action_catchup_cast                        = 2131362904;
		public static final int tv_report_user_action_catchup_play                        = 2131362905;
		public static final int tv_report_user_action_live_cast_channel                   = 2131362906;
		public static final int tv_report_user_action_live_cast_hd_channel                = 2131362907;
		public static final int tv_report_user_action_live_cast_hd_profile                = 2131362908;
		public static final int tv_report_user_action_live_cast_profile                   = 2131362909;
		public static final int tv_report_user_action_live_play                           = 2131362910;
		public static final int tv_report_user_action_live_restart                        = 2131362911;
		public static final int tv_report_user_action_play_stream                         = 2131362912;
		public static final int tv_report_user_action_push_click                          = 2131362913;
		public static final int tv_report_user_action_pvr_play                            = 2131362914;
		public static final int tv_report_user_action_pvr_record                          = 2131362915;
		public static final int tv_report_user_action_radio_cast                          = 2131362916;
		public static final int tv_report_user_action_radio_play                          = 2131362917;
		public static final int tv_report_user_action_reinit                              = 2131362918;
		public static final int tv_report_user_action_remote_connexion                    = 2131362919;
		public static final int tv_report_user_action_remote_disconnection                = 2131362920;
		public static final int tv_report_user_action_remote_scan                         = 2131362921;
		public static final int tv_report_user_action_remote_start_scan                   = 2131362922;
		public static final int tv_report_user_action_remote_unknown                      = 2131362923;
		public static final int tv_report_user_action_vod_cast_bonus                      = 2131362924;
		public static final int tv_report_user_action_vod_cast_svod                       = 2131362925;
		public static final int tv_report_user_action_vod_cast_trailer                    = 2131362926;
		public static final int tv_report_user_action_vod_cast_tvod                       = 2131362927;
		public static final int tv_report_user_action_vod_download                        = 2131362928;
		public static final int tv_report_user_action_vod_play                            = 2131362929;
		/**
		 * user_info and its three profile variants take 2131362930 to 2131362933. The value_ ids
		 * that follow start at 2131362934 with account_connect_auto.
		 */
		public static final int tv_report_user_info                                       = 2131362930;
		public static final int tv_report_user_info_user_macro_profile                    = 2131362931;
		public static final int tv_report_user_info_user_old_profile                      = 2131362932;
		public static final int tv_report_user_info_user_profile                          = 2131362933;
		/**
		 * The tv_report_value_ ids (2131362934 to 2131362961) name possible values, for example
		 * account connect auto or manual and several remote outcomes, rather than the kind of
		 * report. They are kept in the same unbroken run as the report kinds around them.
		 */
		public static final int tv_report_value_account_connect_auto                      = 2131362934;
		public static final int tv_report_value_account_connect_manual                    = 2131362935;
		public static final int tv_report_value_account_fix_nc                            = 2131362936;
		public static final int tv_report_value_account_fix_sfr                           = 2131362937;
		public static final int tv_report_value_account_mobile                            = 2131362938;
		public static final int tv_report_value_landscape                                 = 2131362939;
		public static final int tv_report_value_portait                                   = 2131362940;
		public static final int tv_report_value_remote_busy                               = 2131362941;
		public static final int tv_report_value_remote_command_failure                    = 2131362942;
		public static final int tv_report_value_remote_echo_timeout_failure               = 2131362943;
		public static final int tv_report_value_remote_low_wifi                           = 2131362944;
		public static final int tv_report_value_remote_net_chg                            = 2131362945;
		public static final int tv_report_value_remote_netgem                             = 2131362946;
		public static final int tv_report_value_remote_noip                               = 2131362947;
		public static final int tv_report_value_remote_nok                                = 2131362948;
		public static final int tv_report_value_remote_notfound                           = 2131362949;
		public static final int tv_report_value_remote_nowifi                             = 2131362950;
		public static final int tv_report_value_remote_ok                                 = 2131362951;
		public static final int tv_report_value_remote_unknown                            = 2131362952;
		public static final int tv_report_value_vod_play_canalplay                        = 2131362953;
		public static final int tv_report_value_vod_play_cinema                           = 2131362954;
		public static final int tv_report_value_vod_play_clubvideo                        = 2131362955;
		public static final int tv_report_value_vod_play_kids                             = 2131362956;
		public static final int tv_report_value_vod_play_pack3VOD                         = 2131362957;
		public static final int tv_report_value_vod_play_undef                            = 2131362958;
		public static final int tv_report_value_vod_play_videoclub                        = 2131362959;
		public static final int tv_report_value_vod_play_videostore                       = 2131362960;
		public static final int tv_report_value_vod_play_zive                             = 2131362961;
		/**
		 * tv_report_view at 2131362962 heads the view_ ids, which end at zive_home on 2131363011.
		 * view_error is 2131362971 and is unrelated to tv_report_error at 2131362887 earlier in
		 * the run.
		 */
		public static final int tv_report_view                                            = 2131362962;
		public static final int tv_report_view_account                                    = 2131362963;
		public static final int tv_report_view_ad_interstitial                            = 2131362964;
		public static final int tv_report_view_companion_home                             = 2131362965;
		public static final int tv_report_view_cu_corner                                  = 2131362966;
		public static final int tv_report_view_cu_home                                     = 2131362967;
		public static final int tv_report_view_cu_leaf                                     = 2131362968;
		public static final int tv_report_view_epg_home                                    = 2131362969;
		public static final int tv_report_view_epg_prog                                    = 2131362970;
		public static final int tv_report_view_error                                      = 2131362971;
		public static final int tv_report_view_media_player                               = 2131362972;
		public static final int tv_report_view_mediacenter_home                           = 2131362973;
		public static final int tv_report_view_netco_competition                          = 2131362974;
		public static final int tv_report_view_netco_competition_news                     = 2131362975;
		public static final int tv_report_view_netco_details                              = 2131362976;
		public static final int tv_report_view_netco_favorites                            = 2131362977;
		public static final int tv_report_view_netco_home                                 = 2131362978;
		public static final int tv_report_view_netco_match_center                         = 2131362979;
		public static final int tv_report_view_news_home                                  = 2131362980;
		public static final int tv_report_view_pip                                        = 2131362981;
		public static final int tv_report_view_pvr_home                                   = 2131362982;
		public static final int tv_report_view_pvr_schedule                               = 2131362983;
		public static final int tv_report_view_radio_home                                 = 2131362984;
		public static final int tv_report_view_search_home                                = 2131362985;
		public static final int tv_report_view_selfcare_home                              = 2131362986;
		public static final int tv_report_view_settings_alert                             = 2131362987;
		public static final int tv_report_view_settings_attached_devices                  = 2131362988;
		public static final int tv_report_view_settings_background                        = 2131362989;
		public static final int tv_report_view_settings_download                          = 2131362990;
		public static final int tv_report_view_settings_favorites                         = 2131362991;
		public static final int tv_report_view_settings_home                              = 2131362992;
		public static final int tv_report_view_settings_ml                                = 2131362993;
		public static final int tv_report_view_settings_notification                      = 2131362994;
		public static final int tv_report_view_settings_other_apps                        = 2131362995;
		public static final int tv_report_view_settings_reinit                            = 2131362996;
		public static final int tv_report_view_settings_startover                         = 2131362997;
		public static final int tv_report_view_settings_storage                           = 2131362998;
		public static final int tv_report_view_settings_version                           = 2131362999;
		public static final int tv_report_view_settings_video_mode                        = 2131363000;
		public static final int tv_report_view_sport_not_connected                        = 2131363001;
		public static final int tv_report_view_sport_ott_discover                         = 2131363002;
		public static final int tv_report_view_sport_ott_no_right                         = 2131363003;
		public static final int tv_report_view_sport_webview                              = 2131363004;
		public static final int tv_report_view_tv_epg                                     = 2131363005;
		public static final int tv_report_view_tv_home                                    = 2131363006;
		public static final int tv_report_view_tv_mini_guide                              = 2131363007;
		public static final int tv_report_view_vod_catalog_home                           = 2131363008;
		public static final int tv_report_view_vod_home                                   = 2131363009;
		public static final int tv_report_view_vod_my_contents                            = 2131363010;
		public static final int tv_report_view_zive_home                                  = 2131363011;
		/**
		 * The tv_report_ws_ ids start at 2131363012 and take one value per web-service call name,
		 * grouped by the segment after ws_. The labox_pvr and pvr_labox lines are separate sets:
		 * labox_pvr_closeSession is 2131363030 and pvr_labox_closeSession is 2131363088.
		 */
		public static final int tv_report_ws_ags_agsToCas                                 = 2131363012;
		public static final int tv_report_ws_asguard_acquire_drm_rights                   = 2131363013;
		public static final int tv_report_ws_cas_create_token                             = 2131363014;
		public static final int tv_report_ws_cc_cast                                      = 2131363015;
		public static final int tv_report_ws_cc_connect                                   = 2131363016;
		public static final int tv_report_ws_cc_connect_app                               = 2131363017;
		public static final int tv_report_ws_cc_disconnect_app                            = 2131363018;
		public static final int tv_report_ws_cc_scan                                      = 2131363019;
		public static final int tv_report_ws_cc_show_welcome                              = 2131363020;
		public static final int tv_report_ws_cnd_tv_partner_load_conf                     = 2131363021;
		public static final int tv_report_ws_gaia_channel_rights                         = 2131363022;
		public static final int tv_report_ws_gaia_channel_streams                         = 2131363023;
		public static final int tv_report_ws_gaia_channels                                = 2131363024;
		public static final int tv_report_ws_gaia_replay_catalog                          = 2131363025;
		public static final int tv_report_ws_gaia_replay_categories                       = 2131363026;
		public static final int tv_report_ws_gaia_replay_detail                           = 2131363027;
		public static final int tv_report_ws_gaia_replay_streams                          = 2131363028;
		public static final int tv_report_ws_gaia_ups                                     = 2131363029;
		public static final int tv_report_ws_labox_pvr_closeSession                       = 2131363030;
		public static final int tv_report_ws_labox_pvr_deleteRecords                      = 2131363031;
		public static final int tv_report_ws_labox_pvr_deleteScheduledRecord              = 2131363032;
		public static final int tv_report_ws_labox_pvr_getRecords                         = 2131363033;
		public static final int tv_report_ws_labox_pvr_getScheduledRecords                = 2131363034;
		public static final int tv_report_ws_labox_pvr_getStbList                         = 2131363035;
		public static final int tv_report_ws_labox_pvr_openSession                        = 2131363036;
		public static final int tv_report_ws_labox_pvr_scheduleRecord                     = 2131363037;
		public static final int tv_report_ws_labox_sharecast_pingSession                  = 2131363038;
		public static final int tv_report_ws_labox_sharecast_seekSession                  = 2131363039;
		public static final int tv_report_ws_labox_sharecast_startSession                 = 2131363040;
		public static final int tv_report_ws_labox_sharecast_stopSession                  = 2131363041;
		public static final int tv_report_ws_nc_authenticate                              = 2131363042;
		public static final int tv_report_ws_nc_pair                                      = 2131363043;
		public static final int tv_report_ws_nc_profiletokenauthenticate                  = 2131363044;
		public static final int tv_report_ws_nctv_addFavoriteContent                      = 2131363045;
		public static final int tv_report_ws_nctv_categories                              = 2131363046;
		public static final int tv_report_ws_nctv_contentByCategory                       = 2131363047;
		public static final int tv_report_ws_nctv_contentByNode                           = 2131363048;
		public static final int tv_report_ws_nctv_contentByThematic                       = 2131363049;
		public static final int tv_report_ws_nctv_contentDetails                          = 2131363050;
		public static final int tv_report_ws_nctv_contentDetailsFile                      = 2131363051;
		public static final int tv_report_ws_nctv_contentDetails_shoppingCart             = 2131363052;
		public static final int tv_report_ws_nctv_deleteFavoriteContent                   = 2131363053;
		public static final int tv_report_ws_nctv_devices                                 = 2131363054;
		public static final int tv_report_ws_nctv_devices_remove                          = 2131363055;
		public static final int tv_report_ws_nctv_diffusionDetail                         = 2131363056;
		public static final int tv_report_ws_nctv_downloadEpgDb                           = 2131363057;
		public static final int tv_report_ws_nctv_episodeDetails                          = 2131363058;
		public static final int tv_report_ws_nctv_episodes                                = 2131363059;
		public static final int tv_report_ws_nctv_favoriteContents                        = 2131363060;
		public static final int tv_report_ws_nctv_homeTiles                               = 2131363061;
		public static final int tv_report_ws_nctv_purchasesShoppingCart                   = 2131363062;
		public static final int tv_report_ws_nctv_recommendationBySmartCard               = 2131363063;
		public static final int tv_report_ws_nctv_sVodShoppingCart                        = 2131363064;
		public static final int tv_report_ws_nctv_searchVod                               = 2131363065;
		public static final int tv_report_ws_nctv_svodShops                               = 2131363066;
		public static final int tv_report_ws_nctv_tVodShoppingCart                        = 2131363067;
		public static final int tv_report_ws_nctv_thematics                               = 2131363068;
		public static final int tv_report_ws_nctv_tvodShops                               = 2131363069;
		public static final int tv_report_ws_nctv_vodTiles                                = 2131363070;
		public static final int tv_report_ws_pims_feedback_cplay                          = 2131363071;
		public static final int tv_report_ws_pims_feedback_zive                           = 2131363072;
		public static final int tv_report_ws_pims_status_zive                             = 2131363073;
		public static final int tv_report_ws_prm_createEntitlement                        = 2131363074;
		public static final int tv_report_ws_prm_deviceInitialization                     = 2131363075;
		public static final int tv_report_ws_prm_getHardwareLicense                       = 2131363076;
		public static final int tv_report_ws_prm_getLicense                               = 2131363077;
		public static final int tv_report_ws_prm_signOn                                   = 2131363078;
		public static final int tv_report_ws_prm_transformEntitlement                     = 2131363079;
		/**
		 * The pvr_evo and pvr_labox web-service ids hold the same eight call names in the same
		 * order, at 2131363080 to 2131363087 and 2131363088 to 2131363095. Matching calls are
		 * therefore exactly eight apart, for example getRecords at 2131363083 and 2131363091.
		 */
		public static final int tv_report_ws_pvr_evo_closeSession                         = 2131363080;
		public static final int tv_report_ws_pvr_evo_deleteRecords                        = 2131363081;
		public static final int tv_report_ws_pvr_evo_deleteScheduledRecord                = 2131363082;
		public static final int tv_report_ws_pvr_evo_getRecords                           = 2131363083;
		public static final int tv_report_ws_pvr_evo_getScheduledRecords                  = 2131363084;
		public static final int tv_report_ws_pvr_evo_getStbList                           = 2131363085;
		public static final int tv_report_ws_pvr_evo_openSession                          = 2131363086;
		public static final int tv_report_ws_pvr_evo_scheduleRecord                       = 2131363087;
		public static final int tv_report_ws_pvr_labox_closeSession                       = 2131363088;
		public static final int tv_report_ws_pvr_labox_deleteRecords                      = 2131363089;
		public static final int tv_report_ws_pvr_labox_deleteScheduledRecord              = 2131363090;
		public static final int tv_report_ws_pvr_labox_getRecords                         = 2131363091;
		public static final int tv_report_ws_pvr_labox_getScheduledRecords                = 2131363092;
		public static final int tv_report_ws_pvr_labox_getStbList                         = 2131363093;
		public static final int tv_report_ws_pvr_labox_openSession                        = 2131363094;
		public static final int tv_report_ws_pvr_labox_scheduleRecord                     = 2131363095;
		public static final int tv_report_ws_sea_updateApp                                = 2131363096;
		public static final int tv_report_ws_surcouf_startover                            = 2131363097;
		public static final int tv_report_ws_vod_addFavoriteVOD                           = 2131363098;
		public static final int tv_report_ws_vod_couponAddRemoveVOD                       = 2131363099;
		public static final int tv_report_ws_vod_destroyDevice                            = 2131363100;
		public static final int tv_report_ws_vod_getBonus                                 = 2131363101;
		public static final int tv_report_ws_vod_getCatalogVOD                            = 2131363102;
		public static final int tv_report_ws_vod_getDownloadToken                         = 2131363103;
		public static final int tv_report_ws_vod_getESpotsVOD                             = 2131363104;
		public static final int tv_report_ws_vod_getFavoritesVOD                          = 2131363105;
		public static final int tv_report_ws_vod_getProductDetailsVOD                     = 2131363106;
		public static final int tv_report_ws_vod_getProductsVOD                           = 2131363107;
		public static final int tv_report_ws_vod_getStreamingVOD                          = 2131363108;
		public static final int tv_report_ws_vod_listAttachedDevices                      = 2131363109;
		public static final int tv_report_ws_vod_mesLocations                             = 2131363110;
		public static final int tv_report_ws_vod_mesOffres                                = 2131363111;
		public static final int tv_report_ws_vod_orderAddVOD                              = 2131363112;
		public static final int tv_report_ws_vod_orderCancelVOD                           = 2131363113;
		public static final int tv_report_ws_vod_orderPrepareVOD                          = 2131363114;
		public static final int tv_report_ws_vod_reOrderVOD                               = 2131363115;
		public static final int tv_report_ws_vod_removeFavoriteVOD                        = 2131363116;
		public static final int tv_report_ws_vod_rootItems                                = 2131363117;
		public static final int tv_report_ws_vod_searchVOD                                = 2131363118;
		public static final int tv_report_ws_vod_start_play                               = 2131363119;
		public static final int tv_report_ws_vod_stop_play                                = 2131363120;
		public static final int tv_report_ws_vod_unsubscribeSvod                          = 2131363121;
		public static final int tv_report_ws_wsae_getApplicationSettings                  = 2131363122;
		public static final int tv_report_ws_wsae_getBundlesChannelsGenres                = 2131363123;
		public static final int tv_report_ws_wsae_getOptions                              = 2131363124;
		public static final int tv_report_ws_wsae_getProgTvDetails                        = 2131363125;
		public static final int tv_report_ws_wsae_getStreamingToken                       = 2131363126;
		public static final int tv_report_ws_wsae_getUniverses                            = 2131363127;
		public static final int tv_report_ws_wsae_getUpsLight                             = 2131363128;
		public static final int tv_report_ws_wsae_getVODCategories                        = 2131363129;
		public static final int tv_report_ws_wsae_getVODCategoryDetails                   = 2131363130;
		public static final int tv_report_ws_wsae_getVODDetails                           = 2131363131;
		public static final int tv_report_ws_wsae_search                                  = 2131363132;
		public static final int tv_report_ws_wsae_subscribeOption                         = 2131363133;
		public static final int tv_report_ws_wsae_terminateOption                         = 2131363134;
		/**
		 * The theme_nps_ ids continue a run that begins at theme_application_text_long. The nps
		 * ids take 2131362623 to 2131362639, the picker ids 2131362640 to 2131362642, the
		 * shareactionprovider ids 2131362643 and 2131362644, and the starter_url ids 2131362645
		 * and 2131362646.
		 */
		public static final int theme_nps_choice_value_1                                        = 2131362623;
		public static final int theme_nps_choice_value_2                                        = 2131362624;
		public static final int theme_nps_choice_value_3                                        = 2131362625;
		public static final int theme_nps_comment                                               = 2131362626;
		public static final int theme_nps_grad_1                                                = 2131362627;
		public static final int theme_nps_grad_2                                                = 2131362628;
		public static final int theme_nps_grad_3                                                = 2131362629;
		public static final int theme_nps_popup_btn                                             = 2131362630;
		public static final int theme_nps_popup_message_1                                       = 2131362631;
		public static final int theme_nps_popup_message_1_next                                  = 2131362632;
		public static final int theme_nps_popup_message_2                                       = 2131362633;
		public static final int theme_nps_promote_message                                       = 2131362634;
		public static final int theme_nps_promote_store                                         = 2131362635;
		public static final int theme_nps_promote_store_details_uri                             = 2131362636;
		public static final int theme_nps_text                                                  = 2131362637;
		public static final int theme_nps_thanks_toast_message                                  = 2131362638;
		public static final int theme_nps_title                                                 = 2131362639;
		public static final int theme_picker_date_dialog_title                                  = 2131362640;
		public static final int theme_picker_time_separator                                     = 2131362641;
		public static final int theme_picker_time_set                                           = 2131362642;
		/**
		 * theme_shareactionprovider_share_with is 2131362643, while
		 * abc_shareactionprovider_share_with, with the same suffix, is 2131361808. These are
		 * separate ids, and swapping one for the other selects a different string.
		 */
		public static final int theme_shareactionprovider_share_with                            = 2131362643;
		public static final int theme_shareactionprovider_share_with_application                = 2131362644;
		public static final int theme_starter_url_legacy                                        = 2131362645;
		public static final int theme_starter_url_licensing                                     = 2131362646;
		/**
		 * The theme_html_ ids are declared last but numbered 2131362620 to 2131362622. That places
		 * them after theme_application_text_short at 2131362619 and before
		 * theme_nps_choice_value_1 at 2131362623, so the run 2131362618 to 2131362646 is spread
		 * over three places in the file.
		 */
		public static final int theme_html_h1                                                   = 2131362620;
		public static final int theme_html_root                                                 = 2131362621;
		public static final int theme_html_style                                                = 2131362622;

		static {
			// The static initializer runs once, when StringIds is initialized. By then the fields
			// with inline values already hold them, while the blank finals read zero until their
			// assignment below. The order of assignments here (common_pvr, then laboxfibre, then
			// pvr_evo by suffix) differs from the declaration order. That has no effect, because
			// no assignment reads another field. Any new blank final added above must get its one
			// assignment in this block, or the class will not compile.
			common_pvr_error_network_get_error = 2131362253;
			common_pvr_error_no_hdd_available = 2131362254;
			common_pvr_error_record_conflict = 2131362255;
			common_pvr_error_record_not_found = 2131362256;
			common_pvr_error_scheduleEndDateBeforeNow = 2131362257;
			common_pvr_error_stb_not_responding = 2131362258;
			common_pvr_error_unknown = 2131362259;
			// The laboxfibre assignments skip 2131362446, which the inline invalid_code already
			// holds. If that value were also given here to another field, two names would yield
			// the same number.
			laboxfibre_pvr_error_hdd_full = 2131362444;
			laboxfibre_pvr_error_hdd_quota = 2131362445;
			laboxfibre_pvr_error_no_smart_card_in_box = 2131362447;
			// The pvr_evo assignments run in value order from 2131362520 up, leaving out the
			// numbers held by the inline fields: 2131362526 for 1504, 2131362542 for 4010,
			// 2131362553 to 2131362558 for 5008 to 5013, and 2131362561 for 9003.
			pvr_evo_error_1001 = 2131362520;
			pvr_evo_error_1002 = 2131362521;
			pvr_evo_error_1003 = 2131362522;
			pvr_evo_error_1004 = 2131362523;
			pvr_evo_error_1005 = 2131362524;
			pvr_evo_error_1006 = 2131362525;
			pvr_evo_error_2001 = 2131362527;
			pvr_evo_error_2002 = 2131362528;
			pvr_evo_error_3001 = 2131362529;
			pvr_evo_error_3002 = 2131362530;
			pvr_evo_error_3003 = 2131362531;
			pvr_evo_error_3004 = 2131362532;
			pvr_evo_error_4001 = 2131362533;
			pvr_evo_error_4002 = 2131362534;
			pvr_evo_error_4003 = 2131362535;
			pvr_evo_error_4004 = 2131362536;
			pvr_evo_error_4005 = 2131362537;
			pvr_evo_error_4006 = 2131362538;
			pvr_evo_error_4007 = 2131362539;
			pvr_evo_error_4008 = 2131362540;
			pvr_evo_error_4009 = 2131362541;
			pvr_evo_error_4011 = 2131362543;
			pvr_evo_error_4012 = 2131362544;
			pvr_evo_error_4100_sleep_warning_on_record = 2131362545;
			pvr_evo_error_4101_available_space_warning_on_record = 2131362546;
			pvr_evo_error_4105 = 2131362547;
			pvr_evo_error_4911 = 2131362548;
			// pvr_evo_error_500 is assigned here after 4911 (2131362548) and before 5001
			// (2131362550), matching its position in the declarations rather than the size of its
			// suffix.
			pvr_evo_error_500 = 2131362549;
			pvr_evo_error_5001 = 2131362550;
			pvr_evo_error_5002 = 2131362551;
			pvr_evo_error_5003 = 2131362552;
			// The last six assignments cover the 9xxx blank finals. 9001 and 9002 take 2131362559
			// and 2131362560, and 9004 to 9009 take 2131362562 to 2131362565, going around
			// 2131362561, which belongs to the inline 9003.
			pvr_evo_error_9001 = 2131362559;
			pvr_evo_error_9002 = 2131362560;
			pvr_evo_error_9004 = 2131362562;
			pvr_evo_error_9005 = 2131362563;
			pvr_evo_error_9006 = 2131362564;
			pvr_evo_error_9009 = 2131362565;
		}
	}

}
