/*
 * Holds fixed integer identifiers, grouped under the nested ResourceIds class and read by field
 * name elsewhere; for example, AccountException takes exception_service_unavailable as its default
 * error code. Most fields carry literal values and are compile-time constants. The exception_
 * fields, all but one, are blank finals that get their values in a static initializer. Readers
 * therefore fetch those fields at run time rather than having the numbers inlined, and the values
 * exist only once ResourceIds has been initialized.
 */
package com.welvelia.android.accounts;

/**
 * Declares nothing but the nested ResourceIds holder, so callers always reach the numbers as
 * AccountIds.ResourceIds.name.
 */
public final class AccountIds {

    /**
     * Being static, this nested class needs no AccountIds instance, and it is initialized on its
     * own the first time one of its non-constant fields is read.
     */
    public static final class ResourceIds {

        /**
         * A field with a literal initializer like this one is a constant variable, so javac copies
         * its number into every class that reads it; after changing such a value, those readers
         * must be recompiled too, or they keep the old number.
         */
        public static final int action0 = 2131820931;

        public static final int action_bar = 2131820715;
        public static final int action_bar_activity_content = 2131820544;
        public static final int action_bar_container = 2131820714;
        public static final int action_bar_root = 2131820710;
        public static final int action_bar_spinner = 2131820545;
        public static final int action_bar_subtitle = 2131820684;
        public static final int action_bar_title = 2131820683;
        public static final int action_context_bar = 2131820716;
        public static final int action_divider = 2131820935;
        public static final int action_menu_divider = 2131820546;
        public static final int action_menu_presenter = 2131820547;
        public static final int action_mode_bar = 2131820712;
        public static final int action_mode_bar_stub = 2131820711;
        public static final int action_mode_close_button = 2131820685;
        public static final int activity_chooser_view_content = 2131820686;

        public static final int alertTitle = 2131820698;
        public static final int always = 2131820655;
        public static final int beginning = 2131820645;
        public static final int black = 2131820675;
        public static final int bold = 2131820673;
        public static final int bold_italic = 2131820676;
        public static final int bottom = 2131820621;
        public static final int buttonPanel = 2131820693;
        public static final int cancel_action = 2131820932;
        public static final int center = 2131820622;
        public static final int center_horizontal = 2131820623;
        public static final int center_vertical = 2131820624;
        public static final int checkbox = 2131820707;
        public static final int chronometer = 2131820938;
        public static final int clip_horizontal = 2131820636;
        public static final int clip_vertical = 2131820637;
        public static final int collapseActionView = 2131820656;
        public static final int contentPanel = 2131820699;
        public static final int custom = 2131820705;
        public static final int customPanel = 2131820704;
        public static final int decor_content_parent = 2131820713;
        public static final int default_activity_button = 2131820689;
        public static final int design_bottom_sheet = 2131820839;
        public static final int design_menu_item_action_area = 2131820846;
        public static final int design_menu_item_action_area_stub = 2131820845;
        public static final int design_menu_item_text = 2131820844;
        public static final int design_navigation_view = 2131820843;

        public static final int disableHome = 2131820606;
        public static final int edit_query = 2131820717;
        public static final int end = 2131820625;
        public static final int end_padder = 2131820943;
        public static final int enterAlways = 2131820613;
        public static final int enterAlwaysCollapsed = 2131820614;
        /**
         * Declared without an initializer, each of these blank finals must be assigned exactly
         * once in the static block below, and the compiler rejects the class if one is missed or
         * set twice. Because they are not constant expressions, none of them can serve as a switch
         * case label or an annotation value, while the literal fields around them can.
         */
        public static final int exception_confirm_password_invalid;
        public static final int exception_forgot_password_badlogin;
        public static final int exception_invalid_feature;
        public static final int exception_login_account_locked;
        public static final int exception_login_invalid;
        public static final int exception_network_error;
        /**
         * Unlike its exception_ neighbours, this one has an inline literal, so it is a
         * compile-time constant and must not also be assigned in the static block.
         */
        public static final int exception_new_password_already_used = 2131820556;
        public static final int exception_new_password_invalid;
        public static final int exception_old_password_invalid;
        /**
         * AccountException.DEFAULT_ERROR_CODE reads this field, so the no-argument and
         * message-only AccountException constructors end up with its value as their error code.
         */
        public static final int exception_service_unavailable;
        public static final int exitUntilCollapsed = 2131820615;
        public static final int expand_activities_button = 2131820687;
        public static final int expanded_menu = 2131820706;
        public static final int fill = 2131820638;
        public static final int fill_horizontal = 2131820639;
        public static final int fill_vertical = 2131820626;
        public static final int fixed = 2131820666;
        public static final int height = 2131820668;
        public static final int home = 2131820563;
        public static final int homeAsUp = 2131820607;
        public static final int icon = 2131820691;
        public static final int ifRoom = 2131820657;
        public static final int image = 2131820688;
        public static final int info = 2131820942;
        public static final int italic = 2131820674;
        public static final int item_touch_helper_previous_elevation = 2131820564;
        public static final int left = 2131820627;
        public static final int light = 2131820665;
        public static final int line1 = 2131820936;
        public static final int line3 = 2131820940;
        public static final int listMode = 2131820603;
        public static final int list_item = 2131820690;
        public static final int media_actions = 2131820934;
        public static final int middle = 2131820646;
        public static final int mini = 2131820640;
        public static final int monospace = 2131820670;
        public static final int multiply = 2131820631;
        public static final int navigation_header_container = 2131820842;
        public static final int never = 2131820658;
        public static final int none = 2131820608;
        public static final int normal = 2131820604;
        public static final int parallax = 2131820619;
        public static final int parentPanel = 2131820695;
        public static final int pin = 2131820620;
        public static final int progress_circular = 2131820565;
        public static final int progress_horizontal = 2131820566;
        public static final int radio = 2131820709;
        public static final int right = 2131820628;
        public static final int sans = 2131820671;
        public static final int screen = 2131820632;
        public static final int scroll = 2131820616;
        public static final int scrollIndicatorDown = 2131820703;
        public static final int scrollIndicatorUp = 2131820700;
        public static final int scrollView = 2131820701;
        public static final int scrollable = 2131820667;
        public static final int search_badge = 2131820719;
        public static final int search_bar = 2131820718;
        public static final int search_button = 2131820720;
        public static final int search_close_btn = 2131820725;
        public static final int search_edit_frame = 2131820721;
        public static final int search_go_btn = 2131820727;
        public static final int search_mag_icon = 2131820722;
        public static final int search_plate = 2131820723;
        public static final int search_src_text = 2131820724;
        public static final int search_voice_btn = 2131820728;
        public static final int select_dialog_listview = 2131820729;
        public static final int serif = 2131820672;
        public static final int shortcut = 2131820708;
        public static final int showCustom = 2131820609;
        public static final int showHome = 2131820610;
        public static final int showTitle = 2131820611;

        public static final int snackbar_action = 2131820841;
        public static final int snackbar_text = 2131820840;
        public static final int snap = 2131820617;
        public static final int spacer = 2131820694;
        public static final int split_action_bar = 2131820567;
        public static final int src_atop = 2131820633;
        public static final int src_in = 2131820634;
        public static final int src_over = 2131820635;
        public static final int start = 2131820629;
        public static final int status_bar_latest_event_content = 2131820933;
        public static final int submit_area = 2131820726;
        public static final int tabMode = 2131820605;
        public static final int text = 2131820941;
        public static final int text2 = 2131820939;
        public static final int textSpacerNoButtons = 2131820702;
        public static final int theme_action_menu_presenter = 2131820568;
        /**
         * Values follow no order of the names (theme_background_dim is 2131821589 while
         * theme_background_imagein is 2131821588), so nothing should rely on neighbouring fields
         * having neighbouring numbers.
         */
        public static final int theme_action_mode_close_button = 2131820955;
        public static final int theme_application_action = 2131820960;
        public static final int theme_background_dim = 2131821589;
        public static final int theme_background_imagein = 2131821588;
        public static final int theme_background_imageout = 2131821587;
        public static final int theme_background_theme = 2131821586;
        public static final int theme_background_transition_first = 2131821590;
        public static final int theme_background_transition_second = 2131821591;
        public static final int theme_bezel_hub_icon = 2131820965;
        public static final int theme_bezel_hub_label = 2131820966;
        public static final int theme_bezel_hub_view_id = 2131820569;
        public static final int theme_bezel_hub_view_type = 2131820570;
        public static final int theme_bezelswipe_slider = 2131820962;
        public static final int theme_external_animator = 2131820963;
        public static final int theme_help_app_icon = 2131820958;
        public static final int theme_help_app_text = 2131820959;
        public static final int theme_help_assistance_webview = 2131820990;
        public static final int theme_help_detailed_block = 2131820992;
        public static final int theme_help_detailed_header = 2131820991;
        public static final int theme_help_home_base = 2131820994;
        public static final int theme_help_home_version_stub = 2131820993;
        public static final int theme_help_reset_button = 2131821037;
        public static final int theme_help_reset_header = 2131821033;
        public static final int theme_help_version_header = 2131820998;
        public static final int theme_help_version_version_message = 2131820999;
        public static final int theme_home = 2131820572;
        public static final int theme_imageButton = 2131820956;
        public static final int theme_layout_grad_text = 2131821006;
        public static final int theme_notification_basic_alert_checkbox = 2131821001;
        public static final int theme_notification_channel_layout = 2131821002;
        public static final int theme_notification_switch = 2131821000;
        public static final int theme_nps_additional_information = 2131821008;
        public static final int theme_nps_cancel_btn = 2131821009;
        public static final int theme_nps_note_layout = 2131821005;
        public static final int theme_nps_popup_content_btn = 2131821014;
        public static final int theme_nps_popup_message_1 = 2131821011;
        public static final int theme_nps_popup_message_1_next = 2131821012;
        public static final int theme_nps_popup_message_2 = 2131821013;
        public static final int theme_nps_scroll_view = 2131821003;
        public static final int theme_nps_send_btn = 2131821010;
        public static final int theme_nps_text_advice = 2131821004;
        public static final int theme_nps_text_comment = 2131821007;
        public static final int theme_picker_calendar_day_names = 2131821016;
        public static final int theme_picker_calendar_divider = 2131821017;
        public static final int theme_picker_calendar_month_name = 2131821015;
        public static final int theme_picker_date_calendar_view = 2131821023;
        public static final int theme_picker_date_day = 2131821021;
        public static final int theme_picker_date_month = 2131821020;
        public static final int theme_picker_date_pickers = 2131821019;
        public static final int theme_picker_date_view = 2131821018;
        public static final int theme_picker_date_year = 2131821022;
        public static final int theme_picker_number_input = 2131821024;
        public static final int theme_picker_time_amPm = 2131821029;
        public static final int theme_picker_time_divider = 2131821027;
        public static final int theme_picker_time_hour = 2131821026;
        public static final int theme_picker_time_minute = 2131821028;
        public static final int theme_picker_time_view = 2131821025;
        public static final int theme_popup_dialog_alertTitle = 2131820975;
        public static final int theme_popup_dialog_button_primary = 2131820981;
        public static final int theme_popup_dialog_button_secondary = 2131820980;
        public static final int theme_popup_dialog_contentPanel = 2131820976;
        public static final int theme_popup_dialog_header = 2131820984;
        public static final int theme_popup_dialog_list = 2131820985;
        public static final int theme_popup_dialog_message = 2131820982;
        public static final int theme_popup_dialog_progress = 2131820983;
        public static final int theme_progress_circular = 2131820573;
        public static final int theme_progress_horizontal = 2131820574;
        public static final int theme_report_send = 2131821034;
        public static final int theme_reset_keep_credentials = 2131821036;
        public static final int theme_reset_text = 2131821035;
        public static final int theme_root_view = 2131821038;
        public static final int theme_splash_container = 2131820964;
        public static final int theme_splash_image_bg = 2131821039;
        public static final int theme_splash_image_center = 2131821042;
        public static final int theme_splash_image_top_left = 2131821040;
        public static final int theme_textButton = 2131820957;
        public static final int theme_toast_icon = 2131821047;
        public static final int theme_toast_message = 2131821048;
        public static final int theme_toolbar = 2131821049;
        public static final int theme_up = 2131820575;
        public static final int theme_viewpagerindicator_indicator = 2131820823;
        public static final int theme_viewpagerindicator_pager = 2131820824;
        public static final int theme_wizard_error_layout = 2131821069;
        public static final int theme_wizard_error_text = 2131821070;
        public static final int theme_wizard_progress_bar = 2131821066;
        public static final int theme_wizard_welcome_icon = 2131821062;
        public static final int time = 2131820937;
        public static final int title = 2131820692;
        public static final int title_template = 2131820697;
        public static final int top = 2131820630;
        public static final int topPanel = 2131820696;
        public static final int touch_outside = 2131820838;
        public static final int triangle = 2131820677;
        public static final int underline = 2131820678;
        public static final int up = 2131820601;
        public static final int useLogo = 2131820612;
        public static final int view_offset_helper = 2131820602;
        public static final int width = 2131820669;
        public static final int withText = 2131820659;
        public static final int wrap_content = 2131820618;

        static {
            // Runs once, when ResourceIds is first initialized; any outside class that reads one
            // of the blank finals triggers this block first, so it sees the assigned number and
            // never a default zero.
            exception_confirm_password_invalid = 2131820549;
            exception_forgot_password_badlogin = 2131820550;
            exception_invalid_feature = 2131820551;
            exception_login_account_locked = 2131820553;
            exception_login_invalid = 2131820554;
            exception_network_error = 2131820555;
            exception_new_password_invalid = 2131820557;
            exception_old_password_invalid = 2131820558;
            // AccountException's own static initialization reads this field and thereby forces
            // this block to run beforehand, which is how DEFAULT_ERROR_CODE receives this number.
            exception_service_unavailable = 2131820559;
        }
    }
}
