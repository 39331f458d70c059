/*
 * Builds report events: a Report carries a type from ReportType, a key from ReportKey and a string
 * value, and ReportBuilder is the path for filling one in. A caller starts with builder(), chains
 * setters that write straight into one Report, then calls build(). A later setter can overwrite
 * what an earlier one wrote. Custom string types and keys are stored by switching to the DYNAMIC
 * sentinel constant and keeping the string beside it. Error values pass through ErrorSanitizer,
 * which shortens a stack trace and caps it at 1000 characters, and each enum resolves its label
 * from a string resource through an Android Context.
 */
package com.welvelia.android.tv.model.report;

import android.content.Context;
import android.util.Log;

import com.welvelia.android.tv.R;

/**
 * Report adds no state of its own; the type, key, dynamicType, dynamicKey and value fields the
 * builder writes are inherited through the two enum type parameters.
 */
public class Report extends TrackingEvent<Report.ReportType, Report.ReportKey> {

    /**
     * Each call returns a new builder with its own fresh Report, so separate builders never share
     * a report.
     */
    public static ReportBuilder builder() {
        return new ReportBuilder();
    }

    public static class ReportBuilder {

        /**
         * The one report every setter mutates in place and build() hands out.
         */
        private Report report;

        /**
         * Protected, so outside this package and subclasses the static builder() is the way to get
         * one.
         */
        protected ReportBuilder() {
            report = new Report();
        }

        /**
         * Returns the same instance each time rather than a copy, so setter calls made after
         * build() still change the report already returned.
         */
        public Report build() {
            return report;
        }

        /**
         * Replaces any type set earlier, including one from setCustomType; only type is written,
         * so dynamicType keeps its old string in that case.
         */
        public ReportBuilder setType(ReportType type) {
            report.type = type;
            return this;
        }

        /**
         * Example: setCustomType("promo") leaves type as DYNAMIC_TYPE and dynamicType as "promo";
         * a null string is stored as is.
         */
        public ReportBuilder setCustomType(String type) {
            report.type = ReportType.DYNAMIC_TYPE;
            report.dynamicType = type;
            return this;
        }

        /**
         * Like setType, this overwrites the key; after setCustomKey it leaves dynamicKey holding
         * the old custom string.
         */
        public ReportBuilder setKey(ReportKey key) {
            report.key = key;
            return this;
        }

        /**
         * Mirrors setCustomType: the key becomes the DYNAMIC_KEY sentinel and the actual name goes
         * into dynamicKey.
         */
        public ReportBuilder setCustomKey(String key) {
            report.key = ReportKey.DYNAMIC_KEY;
            report.dynamicKey = key;
            return this;
        }

        public ReportBuilder setMessage(String message) {
            // The regex matches a single carriage return or line feed and deletes it, so "a\r\nb"
            // becomes "ab" and the value stays on one line; tabs and spaces are kept. A null
            // message stays null, unlike setError.
            report.value = (message != null) ? message.replaceAll("\\r|\\n", "") : null;
            return this;
        }

        public ReportBuilder setError(Throwable e) {
            // Writes the same value field as setMessage, so whichever setter runs last wins. A
            // null Throwable is stored as the four-letter text "null", not as null.
            report.value = (e != null) ? ErrorSanitizer.sanitizeStackTrace(e) : "null";
            return this;
        }

    }

    /**
     * Its only method is private, yet the builder can call it because private members are visible
     * across the whole enclosing top-level class.
     */
    public static class ErrorSanitizer {

        /** Shortens well-known package and class names in the stack trace and caps it at 1000 chars. */
        private static String sanitizeStackTrace(Throwable e) {
            // Full text of the throwable and its cause chain, one frame per line, as Android's Log
            // utility formats it; the builder only calls this with a non-null throwable.
            String stack = Log.getStackTraceString(e);
            try {
                // replaceAll takes regular expressions, so each dot matches any character, not
                // only a literal dot. Order matters. The specific exception names must run before
                // the generic "Exception" rule, or that rule would break them first.
                // "com.welvelia.android" must run before the "android.*" rules so its prefix is still
                // whole. Example: "java.lang.NullPointerException: x" at "com.welvelia.android.tv.A.b"
                // becomes "NPE: x" at "S.tv.A.b". "Caused by: java.lang.IllegalStateException"
                // becomes "C: java.lang.IllegalStateE".
                stack = stack.replaceAll("com.welvelia.android", "S")
                        .replaceAll("template", "M")
                        .replaceAll("android.view", "V")
                        .replaceAll("android.widget", "W")
                        .replaceAll("android.database.sqlite", "D")
                        .replaceAll("android.app.ActivityThread", "T")
                        .replaceAll("java.lang.reflect.Method", "R")
                        .replaceAll("com.android.internal.os.ZygoteInit", "Z")
                        .replaceAll("android.os", "O")
                        .replaceAll("java.lang.NullPointerException", "NPE")
                        .replaceAll("java.lang.IndexOutOfBoundsException", "IOOBE")
                        .replaceAll("java.lang.OutOfMemoryError", "OOME")
                        .replaceAll("Exception", "E")
                        .replaceAll("Caused by", "C");
                // Truncation comes after shortening, so more frames fit under the cap; a
                // 1500-character result keeps its first 1000 characters, and one of exactly 1000
                // is left whole.
                if (stack.length() > 1000) {
                    stack = stack.substring(0, 1000);
                }
            } catch (Exception e2) {
                // Any exception thrown during replacement or truncation discards that work and
                // falls back to toString, which gives the class name and message with no frames
                // and no length cap.
                stack = e.toString();
            }
            return stack;
        }

    }

    /**
     * Categories of a report; each constant holds the id of its display string.
     */
    public enum ReportType {
        /**
         * -1 names no string resource; the builder pairs this constant with the custom string it
         * stores in dynamicType.
         */
        DYNAMIC_TYPE(-1),

        VIEW(R.string.tv_report_view),
        USER_ACTION(R.string.tv_report_user_action),
        USER_INFO(R.string.tv_report_user_info),
        MESSAGE(R.string.tv_report_message),
        ERROR(R.string.tv_report_error),

        DURATION_LIVE(R.string.tv_report_duration_live),
        DURATION_VOD(R.string.tv_report_duration_vod),
        DURATION_CATCHUP(R.string.tv_report_duration_catchup);

        /**
         * Set once by the constructor and read by getLabel.
         */
        int resId;

        ReportType(int resId) {
            this.resId = resId;
        }

        /**
         * Resolves the text through the given Context on every call, with no caching, so the label
         * follows that context's resources and locale.
         */
        public String getLabel(Context ctx) {
            return ctx.getResources().getString(resId);
        }
    }

    /**
     * Specific screens, actions, user info, messages and errors that a report can name, grouped by
     * the ReportType prefix of each constant; built the same way as ReportType.
     */
    public enum ReportKey {
        /**
         * Sentinel used by setCustomKey; -1 names no string resource, so the real key travels in
         * dynamicKey.
         */
        DYNAMIC_KEY(-1),

        /** Vue news */
        VIEW_NEWS_HOME(R.string.tv_report_view_news_home),

        /** Vue flux TV */
        VIEW_TV_HOME(R.string.tv_report_view_tv_home),
        /**
         * Constants inside a group are distinguished only by their resource, so each new key needs
         * its own string entry for a distinct label.
         */
        VIEW_TV_MINI_GUIDE(R.string.tv_report_view_tv_mini_guide),
        VIEW_TV_EPG(R.string.tv_report_view_tv_epg),
        VIEW_PIP(R.string.tv_report_view_pip),

        /* Vue guide TV */
        VIEW_GUIDE_HOME(R.string.tv_report_view_epg_home),

        /* Vue replay TV */
        VIEW_REPLAY_HOME(R.string.tv_report_view_cu_home),
        VIEW_REPLAY_CORNER(R.string.tv_report_view_cu_corner),
        VIEW_REPLAY_LEAF(R.string.tv_report_view_cu_leaf),

        /* Vue zive */
        VIEW_ZIVE_HOME(R.string.tv_report_view_zive_home),

        /** Vue VOD */
        VIEW_VOD_HOME(R.string.tv_report_view_vod_home),
        VIEW_VOD_CATEGORY(R.string.tv_report_view_vod_catalog_home),
        VIEW_VOD_MY_CONTENTS(R.string.tv_report_view_vod_my_contents),

        /** Vue Selfcare */
        VIEW_SELFCARE_HOME(R.string.tv_report_view_selfcare_home),

        /** Vue PVR */
        VIEW_PVR_HOME(R.string.tv_report_view_pvr_home),
        VIEW_PVR_SCHEDULE(R.string.tv_report_view_pvr_schedule),

        /** Vue Radios */
        VIEW_RADIOS_HOME(R.string.tv_report_view_radio_home),

        /** Vue mediacenter */
        VIEW_MEDIACENTER_HOME(R.string.tv_report_view_mediacenter_home),

        /** Vue companion */
        VIEW_COMPANION_HOME(R.string.tv_report_view_companion_home),

        /** Vue login/compte */
        VIEW_ACCOUNT(R.string.tv_report_view_account),

        /** Vue lecteur */
        VIEW_MEDIA_PLAYER(R.string.tv_report_view_media_player),

        /** Vue programme */
        VIEW_GUIDE_PROGRAM(R.string.tv_report_view_epg_prog),

        /** Vue erreur */
        VIEW_ERROR(R.string.tv_report_view_error),

        /** Vue Recherche */
        VIEW_SEARCH(R.string.tv_report_view_search_home),

        /** Vue Parametres */
        VIEW_SETTINGS_HOME(R.string.tv_report_view_settings_home),
        VIEW_SETTINGS_OTHER_APPS(R.string.tv_report_view_settings_home),
        VIEW_SETTINGS_ATTACHED_DEVICES(R.string.tv_report_view_settings_attached_devices),
        VIEW_SETTINGS_FAVORITES(R.string.tv_report_view_settings_favorites),
        VIEW_SETTINGS_ALERT(R.string.tv_report_view_settings_alert),
        VIEW_SETTINGS_VIDEO_MODE(R.string.tv_report_view_settings_video_mode),
        VIEW_SETTINGS_RESTART(R.string.tv_report_view_settings_startover),
        VIEW_SETTINGS_STORAGE(R.string.tv_report_view_settings_storage),
        VIEW_SETTINGS_NOTIFICATION(R.string.tv_report_view_settings_notification),
        VIEW_SETTINGS_DOWNLOAD(R.string.tv_report_view_settings_download),
        VIEW_SETTINGS_REINIT(R.string.tv_report_view_settings_reinit),
        VIEW_SETTINGS_VERSION(R.string.tv_report_view_settings_version),
        VIEW_SETTINGS_MENTION_LEGALES(R.string.tv_report_view_settings_ml),
        VIEW_SETTINGS_BACKGROUND(R.string.tv_report_view_settings_background),

        /** Vue Netco */
        VIEW_NETCO_HOME(R.string.tv_report_view_netco_home),
        VIEW_NETCO_DETAILS(R.string.tv_report_view_netco_details),
        VIEW_NETCO_COMPETITION(R.string.tv_report_view_netco_competition),
        VIEW_NETCO_COMPETITION_NEWS(R.string.tv_report_view_netco_competition_news),
        VIEW_NETCO_MATCH_CENTER(R.string.tv_report_view_netco_match_center),
        VIEW_NETCO_FAVORITES(R.string.tv_report_view_netco_favorites),

        /** Vue Sport */
        VIEW_SPORT_NOT_CONNECTED(R.string.tv_report_view_sport_not_connected),
        VIEW_SPORT_OTT_NO_RIGHT(R.string.tv_report_view_sport_ott_no_right),
        VIEW_SPORT_OTT_DISCOVER(R.string.tv_report_view_sport_ott_discover),
        VIEW_SPORT_WEBVIEW(R.string.tv_report_view_sport_webview),

        /** Vue Ad */
        VIEW_AD_INTERSTITIAL(R.string.tv_report_view_ad_interstitial),

        /** user action */
        USER_ACTION_AD_CLICK_INTERSTITIAL(R.string.tv_report_user_action_ad_click_interstitial),

        /**
         * Playback actions are split by content kind (stream, live, catch-up, VOD, radio), each
         * with its own label.
         */
        USER_ACTION_PLAY_STREAM(R.string.tv_report_user_action_play_stream),
        USER_ACTION_LIVE_PLAY(R.string.tv_report_user_action_live_play),
        USER_ACTION_LIVE_RESTART(R.string.tv_report_user_action_live_restart),
        USER_ACTION_CATCHUP_PLAY(R.string.tv_report_user_action_catchup_play),
        USER_ACTION_VOD_PLAY(R.string.tv_report_user_action_vod_play),
        USER_ACTION_VOD_DOWNLOAD(R.string.tv_report_user_action_vod_download),
        USER_ACTION_RADIO_PLAY(R.string.tv_report_user_action_radio_play),

        USER_ACTION_ACCOUNT_ADD(R.string.tv_report_user_action_account_add),
        USER_ACTION_ACCOUNT_CONNECT(R.string.tv_report_user_action_account_connect),
        USER_ACTION_ACCOUNT_DEL(R.string.tv_report_user_action_account_del),
        USER_ACTION_REINIT(R.string.tv_report_user_action_reinit),

        USER_ACTION_PVR_RECORD(R.string.tv_report_user_action_pvr_record),
        USER_ACTION_PVR_PLAY(R.string.tv_report_user_action_pvr_play),

        /**
         * Cast actions are split by content kind and, for live, by HD or not and by channel versus
         * profile.
         */
        USER_ACTION_CAST_LIVE_HD_CHANNEL(R.string.tv_report_user_action_live_cast_hd_channel),
        USER_ACTION_CAST_LIVE_HD_PROFILE(R.string.tv_report_user_action_live_cast_hd_profile),
        USER_ACTION_CAST_LIVE_CHANNEL(R.string.tv_report_user_action_live_cast_channel),
        USER_ACTION_CAST_LIVE_PROFILE(R.string.tv_report_user_action_live_cast_profile),
        USER_ACTION_CAST_VOD_TVOD(R.string.tv_report_user_action_vod_cast_tvod),
        USER_ACTION_CAST_VOD_SVOD(R.string.tv_report_user_action_vod_cast_svod),
        USER_ACTION_CAST_VOD_BONUS(R.string.tv_report_user_action_vod_cast_bonus),
        USER_ACTION_CAST_VOD_TRAILER(R.string.tv_report_user_action_vod_cast_trailer),
        USER_ACTION_CAST_CATCHUP(R.string.tv_report_user_action_catchup_cast),
        USER_ACTION_CAST_RADIO(R.string.tv_report_user_action_radio_cast),

        USER_ACTION_REMOTE_DISCONNECTION(R.string.tv_report_user_action_remote_disconnection),
        USER_ACTION_REMOTE_CONNECTION(R.string.tv_report_user_action_remote_connexion),
        USER_ACTION_REMOTE_SCAN(R.string.tv_report_user_action_remote_scan),
        USER_ACTION_REMOTE_START_SCAN(R.string.tv_report_user_action_remote_start_scan),
        USER_ACTION_REMOTE_UNKNOWN(R.string.tv_report_user_action_remote_unknown),

        USER_ACTION_PUSH_CLICK(R.string.tv_report_user_action_push_click),

        /** user info */
        USER_INFO_USER_OLD_PROFILE(R.string.tv_report_user_info_user_profile),
        /**
         * Uses the same string resource as USER_INFO_USER_OLD_PROFILE just above, so the two keys
         * produce identical labels.
         */
        USER_INFO_USER_PROFILE(R.string.tv_report_user_info_user_profile),
        USER_INFO_USER_MACRO_PROFILE(R.string.tv_report_user_info_user_macro_profile),

        /** message */
        MESSAGE_INFO(R.string.tv_report_message_info),
        /**
         * MESSAGE_ERROR and MESSAGE_ERROR_CAUSE have separate labels, so a message and its cause
         * can be sent as two distinct reports.
         */
        MESSAGE_ERROR(R.string.tv_report_message_error),
        MESSAGE_ERROR_CAUSE(R.string.tv_report_message_error_cause),

        /** error */
        ERROR_INTERNAL_ERROR(R.string.tv_report_error_internal_error),
        ERROR_OUT_OF_MEMORY(R.string.tv_report_error_out_of_memory),
        ERROR_UNCAUGHT_EXCEPTION(R.string.tv_report_error_uncaught_exception),
        ERROR_PROFILE_EXCEPTION(R.string.tv_report_error_profile_exception);

        /**
         * Same role as ReportType.resId: fixed at construction and read by getLabel.
         */
        int resId;

        ReportKey(int resId) {
            this.resId = resId;
        }

        /**
         * Same lookup as ReportType.getLabel: resolved through the Context on each call.
         */
        public String getLabel(Context ctx) {
            return ctx.getResources().getString(resId);
        }
    }

    /**
     * Fixed labels for report values, built like the other two enums; the builder has no setter
     * for this type and takes values only as strings.
     */
    public enum ReportValue {
        OK(R.string.tv_report_ok),

        ACCOUNT_FIX_SFR(R.string.tv_report_value_account_fix_sfr),
        ACCOUNT_FIX_NC(R.string.tv_report_value_account_fix_nc),
        ACCOUNT_MOBILE(R.string.tv_report_value_account_mobile),

        ACCOUNT_CONNECT_AUTO(R.string.tv_report_value_account_connect_auto),
        ACCOUNT_CONNECT_MANUAL(R.string.tv_report_value_account_connect_manual),

        /* Remote */
        REMOTE_LOW_WIFI(R.string.tv_report_value_remote_low_wifi),
        REMOTE_COMMAND_FAILURE(R.string.tv_report_value_remote_command_failure),
        REMOTE_ECHO_TIMEOUT_FAILURE(R.string.tv_report_value_remote_echo_timeout_failure),
        REMOTE_BUSY(R.string.tv_report_value_remote_busy),
        REMOTE_OK(R.string.tv_report_value_remote_ok),
        REMOTE_NETGEM(R.string.tv_report_value_remote_netgem),
        REMOTE_NOTFOUND(R.string.tv_report_value_remote_notfound),
        REMOTE_NOIP(R.string.tv_report_value_remote_noip),
        REMOTE_NET_CHG(R.string.tv_report_value_remote_net_chg),
        REMOTE_NO_WIFI(R.string.tv_report_value_remote_nowifi),
        REMOTE_NOK(R.string.tv_report_value_remote_nok),
        REMOTE_UNKNOWN(R.string.tv_report_value_remote_unknown),

        /** Orientation */
        PORTRAIT(R.string.tv_report_value_portait),
        LANDSCAPE(R.string.tv_report_value_landscape);

        /**
         * Set once by the constructor and read by getLabel.
         */
        int resId;

        ReportValue(int resId) {
            this.resId = resId;
        }

        /**
         * Resolves the value's text through the given Context, the same way as the other two
         * enums.
         */
        public String getLabel(Context ctx) {
            return ctx.getResources().getString(resId);
        }
    }
}
