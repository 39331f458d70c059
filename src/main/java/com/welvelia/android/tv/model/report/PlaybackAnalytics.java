/*
 * Tracks one playback session at a time in static fields and turns it into analytics events sent
 * through the supplied AppEventListenerRegistry. A play usually starts with stopSession, which
 * flushes any previous session, resets every counter and starts the load timer, and then
 * startSession, which marks the session start. While playing, setPaused, updateBufferingTime,
 * recordBitrate and reportStartupTime accumulate state, and endStream or the next stopSession
 * reports durations, buffering share and bitrate use. Most calls act only when the given stream's
 * token matches the current stream's token, compared without case, so events from another stream
 * are ignored.
 */
package com.welvelia.android.tv.model.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.service.AppEventListenerRegistry;

import java.util.HashMap;
import java.util.Map;

public class PlaybackAnalytics {

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(PlaybackAnalytics.class);

    public enum PlayerType {
        EXO,
        NMP
    }

    /**
     * Timestamps are epoch milliseconds from System.currentTimeMillis(), and pausedTime and
     * bufferingTime are accumulated milliseconds. Zero in pauseStart, bufferStart and startupTime
     * means "not set".
     */
    private static long sessionStart = 0;
    private static long pausedTime = 0;
    private static long pauseStart = 0;
    private static long loadStart = 0;
    private static long bufferStart = 0;
    private static long bufferingTime = 0;
    private static SFRStream currentStream;
    private static int bitrateSwitches = 0;
    private static long startupTime = 0;
    /**
     * The last bitrate key seen; empty means none yet, so the first key recorded is never counted
     * as a switch.
     */
    private static String lastKey = "";
    /**
     * The number of recordBitrate calls per key in this session. Only stopSession creates it, so
     * it is null until stopSession first runs.
     */
    static HashMap<String, Integer> bitrateCounts;

    /**
     * These suffixes are appended to the buildStreamPrefix result to form custom keys, such as
     * "live_hls_startup_time".
     */
    private static String STARTUP_SUFFIX = "_startup_time";
    private static String ENGAGEMENT_SUFFIX = "_engagement_per_session";
    private static String BUFFERING_SUFFIX = "_buffering_percentage";
    private static String BITRATE_SUFFIX = "_switching_between_bitrates";
    private static String PERCENTAGE_SUFFIX = "_percentage_per_session";
    private static String HTTP_ERROR_SUFFIX = "_http_error";
    private static String contentName;

    /**
     * Flushes whatever session is current without checking its token, then resets all counters,
     * starts the load timer and sends a play user-action event for assetName. The same
     * streamContentType picks both the duration report type for the flushed session and the play
     * event sent afterwards.
     */
    public static void stopSession(Context context, AppEventListenerRegistry registry, SFRStream.ContentType streamContentType, String assetName) {

        // Send engagement and bitrate/buffering data if a session is currently running.

        if(currentStream != null) {
            // Watched time excludes pauses. A 95,000 ms session with 5,000 ms paused gives 90,000
            // ms, which is reported as "90" seconds and "1" minute because integer division
            // truncates.
            long eventDuration = System.currentTimeMillis() - sessionStart - pausedTime;
            if(eventDuration >= 1000) {
                String eventDurationSeconds = String.valueOf(eventDuration / 1000);
                String eventDurationMinutes = String.valueOf(eventDuration / 1000 / 60);
                // The integer percentage of watched time spent buffering; 4,500 ms over 90,000 ms
                // gives 4,500 × 100 / 90,000 = "5". eventDuration is at least 1,000 here, so the
                // divisor is never zero.
                String bufferingPercentage = String.valueOf(bufferingTime * 100 / eventDuration);

                String nameForEvent;
                // The report key is contentName when it is set, and otherwise the stream's
                // requested-content-id extra.
                if (contentName != null) {
                    nameForEvent = contentName;
                } else {
                    nameForEvent = currentStream.getExtra(SFRStream.StreamParams.requestedContentIdKey);
                }
                // Content types not listed here, such as trailers or PVR, send no duration event.
                switch (streamContentType) {
                    case LIVE:
                        registry.trackEvent(Report.builder().setType(Report.ReportType.DURATION_LIVE).setCustomKey(nameForEvent).setMessage(eventDurationSeconds).build());
                        break;
                    case REPLAY:
                        registry.trackEvent(Report.builder().setType(Report.ReportType.DURATION_CATCHUP).setCustomKey(nameForEvent).setMessage(eventDurationSeconds).build());
                        break;
                    case SHARECAST_VOD:
                    case OTG_VOD_EXO:
                    case OTG_VOD_NMP:
                    case SVOD:
                        registry.trackEvent(Report.builder().setType(Report.ReportType.DURATION_VOD).setCustomKey(nameForEvent).setMessage(eventDurationSeconds).build());
                        break;
                    default:
                        break;
                }



                // Only send global reports if the session is at least 30 seconds long.
                if (eventDuration >= 30000) {
                    registry.trackEvent(Report.builder().setCustomType(getNetworkPrefix(context)).setCustomKey(buildStreamPrefix(currentStream) + ENGAGEMENT_SUFFIX).setMessage(eventDurationMinutes).build());
                    registry.trackEvent(Report.builder().setCustomType(getNetworkPrefix(context)).setCustomKey(buildStreamPrefix(currentStream) + BUFFERING_SUFFIX).setMessage(bufferingPercentage).build());
                    registry.trackEvent(Report.builder().setCustomType(getNetworkPrefix(context)).setCustomKey(buildStreamPrefix(currentStream) + BITRATE_SUFFIX).setMessage(String.valueOf(bitrateSwitches)).build());
                    // Each key's share is its count over the total, truncated. Counts {a:3, b:1}
                    // give "a_75" and "b_25", while three keys seen once each give 33 apiece,
                    // summing to 99.
                    if (bitrateCounts.size() > 0) {
                        long totalCount = 0;
                        for (Map.Entry<String, Integer> entry : bitrateCounts.entrySet()) {
                            totalCount += entry.getValue();
                        }
                        for (Map.Entry<String, Integer> entry : bitrateCounts.entrySet()) {
                            String percentage = String.valueOf((entry.getValue() * 100) / totalCount);
                            registry.trackEvent(Report.builder().setCustomType(getNetworkPrefix(context)).setCustomKey(buildStreamPrefix(currentStream) + PERCENTAGE_SUFFIX).setMessage(entry.getKey() + "_" + percentage).build());
                        }
                    }
                }

            }

        }

        // Reset all session data and start measuring the load time of the next stream.
        currentStream = null;
        // Counters are reset here rather than in startSession, so buffering, bitrate and startup
        // figures cover the span from this call until the next flush.
        sessionStart = 0;
        contentName = null;
        // reportStartupTime measures startup time from this moment, so this call must come before
        // the player starts loading.
        loadStart = System.currentTimeMillis();
        bufferStart = 0;
        bufferingTime = 0;
        bitrateSwitches = 0;
        startupTime = 0;
        lastKey = "";
        // A fresh map discards the previous session's bitrate counts.
        bitrateCounts = new HashMap<String, Integer>();


        switch (streamContentType) {
            case LIVE:
                registry.trackEvent(Report.builder().setType(Report.ReportType.USER_ACTION).setKey(Report.ReportKey.USER_ACTION_LIVE_PLAY).setMessage(assetName).build());
                break;
            case REPLAY:
                registry.trackEvent(Report.builder().setType(Report.ReportType.USER_ACTION).setKey(Report.ReportKey.USER_ACTION_CATCHUP_PLAY).setMessage(assetName).build());
                break;
            case SHARECAST_VOD:
            case OTG_VOD_EXO:
            case OTG_VOD_NMP:
            case SVOD:
                registry.trackEvent(Report.builder().setType(Report.ReportType.USER_ACTION).setKey(Report.ReportKey.USER_ACTION_VOD_PLAY).setMessage(assetName).build());
                break;
            default:
                break;
        }
    }

    /**
     * Marks the session start, resets pause accounting and makes sfrStream the stream whose token
     * later calls must match. A null stream leaves no current session, so those calls are ignored
     * and no play event is sent.
     */
    public static void startSession(PlayerType playerType, Context context, AppEventListenerRegistry registry, SFRStream sfrStream) {
        sessionStart = System.currentTimeMillis();
        pausedTime = 0;
        pauseStart = 0;
        currentStream = sfrStream;
        if(sfrStream != null) {
            // The message has the shape "<contentType>/<protocol>/<drmType> <player>".
            registry.trackEvent(Report.builder().setType(Report.ReportType.USER_ACTION).setKey(Report.ReportKey.USER_ACTION_PLAY_STREAM).setMessage(sfrStream.getContentType()+"/"+sfrStream.getProtocol()+"/"+sfrStream.getDrmType()+" "+playerType.name()).build());
        }
    }

    /**
     * Pausing records when the pause began, and resuming adds the elapsed time to pausedTime: a
     * pause at 5,000 ms and a resume at 8,000 ms add 3,000. A second pause before resuming
     * overwrites the start, and a resume with no pending pause adds nothing.
     */
    public static void setPaused(PlayerType playerType, SFRStream sfrStream, boolean pause){
        if(currentStream != null && sfrStream != null && currentStream.getToken().equalsIgnoreCase(sfrStream.getToken())) {
            if (pause) {
                pauseStart = System.currentTimeMillis();
            } else {
                if (pauseStart > 0) {
                    pausedTime = pausedTime + (System.currentTimeMillis() - pauseStart);
                    pauseStart = 0;
                }
            }
        }
    }

    /**
     * Reports the same figures as stopSession, but only when sfrStream is the current stream, and
     * it uses that stream's own content type. Afterwards, whether or not the token matched, it
     * clears only the current stream, the start time and the content name. Buffering, bitrate and
     * startup counters and loadStart stay until the next stopSession resets them.
     */
    public static void endStream(PlayerType playerType, Context context, AppEventListenerRegistry registry, SFRStream sfrStream) {

        // Send engagement and bitrate/buffering data if sfrStream is the stream of the current session.

        if(currentStream != null && sfrStream != null && currentStream.getToken().equalsIgnoreCase(sfrStream.getToken())) {
            long eventDuration = System.currentTimeMillis() - sessionStart - pausedTime;
            if(eventDuration >= 1000) {
                String eventDurationSeconds = String.valueOf(eventDuration / 1000);
                String eventDurationMinutes = String.valueOf(eventDuration / 1000 / 60);
                String bufferingPercentage = String.valueOf(bufferingTime * 100 / eventDuration);

                String nameForEvent;
                if (contentName != null) {
                    nameForEvent = contentName;
                } else {
                    nameForEvent = sfrStream.getExtra(SFRStream.StreamParams.requestedContentIdKey);
                }
                switch (sfrStream.getContentType()) {
                    case LIVE:
                        registry.trackEvent(Report.builder().setType(Report.ReportType.DURATION_LIVE).setCustomKey(nameForEvent).setMessage(eventDurationSeconds).build());
                        break;
                    case REPLAY:
                        registry.trackEvent(Report.builder().setType(Report.ReportType.DURATION_CATCHUP).setCustomKey(nameForEvent).setMessage(eventDurationSeconds).build());
                        break;
                    case SHARECAST_VOD:
                    case OTG_VOD_EXO:
                    case OTG_VOD_NMP:
                    case SVOD:
                        registry.trackEvent(Report.builder().setType(Report.ReportType.DURATION_VOD).setCustomKey(nameForEvent).setMessage(eventDurationSeconds).build());
                        break;
                    default:
                        break;
                }



                // Only send global reports if the session is at least 30 seconds long.
                if (eventDuration >= 30000) {
                    registry.trackEvent(Report.builder().setCustomType(getNetworkPrefix(context)).setCustomKey(buildStreamPrefix(sfrStream) + ENGAGEMENT_SUFFIX).setMessage(eventDurationMinutes).build());
                    registry.trackEvent(Report.builder().setCustomType(getNetworkPrefix(context)).setCustomKey(buildStreamPrefix(sfrStream) + BUFFERING_SUFFIX).setMessage(bufferingPercentage).build());
                    registry.trackEvent(Report.builder().setCustomType(getNetworkPrefix(context)).setCustomKey(buildStreamPrefix(sfrStream) + BITRATE_SUFFIX).setMessage(String.valueOf(bitrateSwitches)).build());
                    // The map is null if stopSession has never run.
                    if (bitrateCounts != null && bitrateCounts.size() > 0) {
                        long totalCount = 0;
                        for (Map.Entry<String, Integer> entry : bitrateCounts.entrySet()) {
                            totalCount += entry.getValue();
                        }
                        for (Map.Entry<String, Integer> entry : bitrateCounts.entrySet()) {
                            String percentage = String.valueOf((entry.getValue() * 100) / totalCount);
                            registry.trackEvent(Report.builder().setCustomType(getNetworkPrefix(context)).setCustomKey(buildStreamPrefix(sfrStream) + PERCENTAGE_SUFFIX).setMessage(entry.getKey() + "_" + percentage).build());
                        }
                    }
                }

            }

        }

        // Clear the current session.
        currentStream = null;
        sessionStart = 0;
        contentName = null;
    }

    /**
     * Each call closes the interval opened by the previous call and opens a new one. Calls at 0 ms
     * and 2,000 ms add 2,000 ms and restart the interval at 2,000. The first call after a reset
     * only opens an interval.
     */
    public static void updateBufferingTime(PlayerType playerType, SFRStream sfrStream) {
        if(currentStream != null && sfrStream != null && currentStream.getToken().equalsIgnoreCase(sfrStream.getToken())) {

            if (bufferStart == 0) {
                bufferStart = System.currentTimeMillis();
            } else {
                bufferingTime = bufferingTime + (System.currentTimeMillis() - bufferStart);
                bufferStart = System.currentTimeMillis();
            }
        }
    }

    public static void reportStartupTime(PlayerType playerType, Context context, AppEventListenerRegistry registry, SFRStream sfrStream) {
        // Closes any open buffering interval, even when sfrStream is not the current stream; an
        // interval opened at 2,000 ms and closed here at 3,000 ms adds 1,000 ms. Clearing
        // bufferStart makes the next updateBufferingTime open a new interval.
        if (bufferStart > 0) {
            bufferingTime = bufferingTime + (System.currentTimeMillis() - bufferStart);
        }
        bufferStart = 0;
        // The startup time is only reported once per session.
        if(startupTime == 0 && currentStream != null && sfrStream != null && currentStream.getToken().equalsIgnoreCase(sfrStream.getToken())) {
            // Startup time runs from the loadStart set in stopSession. A load at 10,000 ms first
            // reported at 12,500 ms gives 2,500 ms, sent as "2" seconds. Once set, startupTime
            // blocks further reports until stopSession resets it.
            startupTime = System.currentTimeMillis() - loadStart;
            String startupTimeSeconds = String.valueOf(startupTime / 1000);
            registry.trackEvent(Report.builder().setCustomType(getNetworkPrefix(context)).setCustomKey(buildStreamPrefix(sfrStream) + STARTUP_SUFFIX).setMessage(startupTimeSeconds).build());
        }

    }

    /**
     * Counts how often each key is seen and how often the key changes, while any session exists;
     * there is no token check. For example, keys a, a, b, a give 2 switches and counts a:3, b:1.
     */
    public static void recordBitrate(PlayerType playerType, String key) {
        if(currentStream != null) {

            // Count a switch whenever the key differs from the previous one.
            if (!lastKey.isEmpty() & !lastKey.equals(key)) {
                bitrateSwitches = bitrateSwitches + 1;
            }
            lastKey = key;

            // If stopSession has never run, the map is null and only switches are counted.
            if (bitrateCounts != null) {
                if (bitrateCounts.containsKey(key)) {
                    bitrateCounts.put(key, bitrateCounts.get(key) + 1);
                } else {
                    bitrateCounts.put(key, 1);
                }
            }
        }
    }

    /**
     * Sends the caller's data string unchanged under the "_http_error" key, but only when
     * sfrStream is the current stream.
     */
    public static void reportHttpError(PlayerType playerType, Context context, AppEventListenerRegistry registry, SFRStream sfrStream, String data) {
        if(currentStream != null && sfrStream != null && currentStream.getToken().equalsIgnoreCase(sfrStream.getToken())) {
            registry.trackEvent(Report.builder().setCustomType(getNetworkPrefix(context)).setCustomKey(buildStreamPrefix(sfrStream) + HTTP_ERROR_SUFFIX).setMessage(data).build());
        }
    }

    /**
     * Builds "<content>_<protocol>"; REPLAY over DASH gives "replay_dash". A content type or
     * protocol not listed here leaves its part empty, as in "_hls".
     */
    private static String buildStreamPrefix(SFRStream currentStream) {
        StringBuffer sb = new StringBuffer("");

        switch (currentStream.getContentType()) {
            case LIVE:
            case PRM_LIVE:
                sb.append("live");
                break;
            case REPLAY:
                sb.append("replay");
                break;
            case SHARECAST_VOD:
            case SVOD:
                sb.append("vod");
                break;
            case OTG_VOD_EXO:
            case OTG_VOD_NMP:
                sb.append("otg");
                break;
            case SVOD_TRAILER:
                sb.append("trailer");
                break;
            case SHARECAST_PVR:
                sb.append("pvr");
                break;
            case LEAD:
                sb.append("lead");
                break;
            case LIVE_RESTART:
                sb.append("restart");
                break;
            case MEDIACENTER:
                sb.append("mediacenter");
                break;
        }
        sb.append("_");

        switch (currentStream.getProtocol()) {
            case HLS:
                sb.append("hls");
                break;
            case DASH:
                sb.append("dash");
                break;
            case SS:
                sb.append("ss");
                break;
            case DORSAFEN:
                sb.append("dorsafen");
                break;
        }

        return sb.toString();
    }

    /**
     * Labels the active connection for use as a report type. No connection gives
     * "video_not_connected", Wi-Fi is labelled from the network name, mobile from the operator
     * name plus a generation, and any other transport gives "video_unknown".
     */
    private static String getNetworkPrefix(Context context) {
        String val;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo myWifiInfo = wifiManager.getConnectionInfo();
                String ssid = myWifiInfo.getSSID();
                if (ssid!=null) {
                    // The checks run in order on the lowercased SSID and the first matching
                    // substring wins. No match, or a null SSID, gives "video_unknown_wifi".
                    if (ssid.toLowerCase().contains("sfr")) {
                        val = "video_" + "sfr_wifi";
                    } else if (ssid.toLowerCase().contains("orange")) {
                        val = "video_" + "orange_wifi";
                    } else if (ssid.toLowerCase().contains("livebox")) {
                        val = "video_" + "orange_wifi";
                    } else if (ssid.toLowerCase().contains("bbox")) {
                        val = "video_" + "bouygtel_wifi";
                    } else if (ssid.toLowerCase().contains("bouygues")) {
                        val = "video_" + "bouygtel_wifi";
                    } else if (ssid.toLowerCase().contains("free")) {
                        val = "video_" + "free_wifi";
                    } else {
                        val = "video_" + "unknown_wifi";
                    }
                } else {
                    val = "video_" + "unknown_wifi";
                }
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                int networkSubtype = networkInfo.getSubtype();
                String carrier = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
                // Matching on the operator name is case-sensitive. A match replaces the name with
                // a lowercase label, which later uppercase checks cannot match, so the first match
                // wins. An unmatched name is used as-is; operator "X" on subtype 13 gives "X4G".
                if (carrier.contains("SFR")) {
                    carrier = "video_" + "sfr_";
                }
                if (carrier.contains("ORANGE")) {
                    carrier = "video_" + "orange_";
                }
                if (carrier.contains("BOUYGTEL")) {
                    carrier = "video_" + "bouygtel_";
                }
                if (carrier.contains("FREE")) {
                    carrier = "video_" + "free_";
                }
                // Subtype codes are grouped into 2G, 3G and 4G as the inline constant names show;
                // any other code gives "unknown".
                switch (networkSubtype) {
                    case 1: // NETWORK_TYPE_GPRS
                    case 2: // NETWORK_TYPE_EDGE
                    case 4: // NETWORK_TYPE_CDMA
                    case 7: // NETWORK_TYPE_1xRTT
                    case 11: // NETWORK_TYPE_IDEN
                        val = carrier + "2G";
                        break;
                    case 3: // NETWORK_TYPE_UMTS
                    case 5: // NETWORK_TYPE_EVDO_0
                    case 6: // NETWORK_TYPE_EVDO_A
                    case 8: // NETWORK_TYPE_HSDPA
                    case 9: // NETWORK_TYPE_HSUPA
                    case 10: // NETWORK_TYPE_HSPA
                    case 12: // NETWORK_TYPE_EVDO_B
                    case 14: // NETWORK_TYPE_EHRPD
                    case 15: // NETWORK_TYPE_HSPAP
                        val = carrier + "3G";
                        break;
                    case 13: // NETWORK_TYPE_LTE
                        val = carrier + "4G";
                        break;
                    default:
                        val = carrier + "unknown";
                        break;
                }
            } else {
                val = "video_" + "unknown";
            }
        } else {
            val = "video_" + "not_connected";
        }
        return val;
    }
}
