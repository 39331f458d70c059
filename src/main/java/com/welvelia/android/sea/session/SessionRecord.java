/*
 * Holds one session's identity, device data, timing and entries, and converts its 22 persisted
 * fields to and from a "#"-separated string in which "_" marks an absent value. The token order
 * used by serialize and parse differs from the field declaration order, so the two methods must
 * change together. The context, entries and the device and network fields declared after
 * lastTimestamp aren't stored, and they come back empty after a round trip.
 */
package com.welvelia.android.sea.session;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Session record
 */
public class SessionRecord {

    /**
     * Written as the first token, always as a literal "true" or "false" and never as "_".
     */
    public boolean active = false;

    public Context context;

    /**
     * The id is the one stored field without the "_" mapping: a null id is written as the text
     * "null" and read back as that text.
     */
    public String id;

    public String appId;
    public String appKey;
    public String appVersion;
    public String appVersionCode;
    public String pfName;
    public String deviceId;
    public String installId;
    public String userId;

    public String platformVersion;
    public String deviceName;
    public String deviceVersion;
    public String sdkVersion;
    public String locale;
    public String source;
    public String network;
    public String model;
    public String uploadId;

    /**
     * Session times are kept as strings and stay null until set; parse and serialize pass them
     * through unchanged apart from the "_" mapping.
     */
    public String start = null;
    public String end = null;
    public String lastTimestamp = null;

    /** Filled when a session is created and written to the usage report; not part of the stored string. */
    public boolean background;
    /**
     * Like background, these fields are outside serialize and parse, so a record rebuilt from its
     * string has them all null.
     */
    public String ssid, networkCode, simCode, apn, cellId, roaming, location, download, upload, alertSettings, uptime;
    public String networkOperatorName, subscriberId, accountId, channel, pushToken, clientVersion, osVersion, buildId;

    /**
     * Starts empty and parse never fills it; hasNps scans it.
     */
    public ArrayList<SessionInfo> entries = new ArrayList<SessionInfo>();

    public SessionRecord(Context context) {
        this.context = context;
    }

    /**
     * Returns true at the first entry whose flags contain "nps"; an empty list gives false.
     */
    public boolean hasNps() {
        for (SessionInfo entry : entries) {
            if (entry.isNps()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null payload yields a record with defaults (active false, every string null), while any
     * token count other than 22 yields null. A value containing "#" therefore makes the whole
     * record unreadable.
     */
    public static SessionRecord parse(Context context, String payload) throws Exception {

        // Creating record
        SessionRecord info = new SessionRecord(context);

        if (payload != null) {

            // Creating tokenizer
            StringTokenizer tokenizer = new StringTokenizer(payload, "#");
            if (tokenizer.countTokens() != 22) {
                return null;
            }

            // Parse values
            info.active = Boolean.parseBoolean(tokenizer.nextToken());

            // Tokens are read in exactly the order serialize writes them; moving one field on
            // either side shifts every later field by one.
            info.id = tokenizer.nextToken();
            info.appId = tokenizer.nextToken();
            info.appKey = tokenizer.nextToken();
            info.appVersion = tokenizer.nextToken();
            info.deviceId = tokenizer.nextToken();
            info.installId = tokenizer.nextToken();
            info.userId = tokenizer.nextToken();
            info.platformVersion = tokenizer.nextToken();
            info.deviceName = tokenizer.nextToken();
            info.deviceVersion = tokenizer.nextToken();
            info.sdkVersion = tokenizer.nextToken();
            info.appVersionCode = tokenizer.nextToken();
            info.pfName = tokenizer.nextToken();
            info.start = tokenizer.nextToken();
            info.end = tokenizer.nextToken();
            info.lastTimestamp = tokenizer.nextToken();

            info.uploadId = tokenizer.nextToken();

            info.source = tokenizer.nextToken();
            info.locale = tokenizer.nextToken();
            info.network = tokenizer.nextToken();
            info.model = tokenizer.nextToken();

            // Fixing values
            if (info.appId.equals("_")) {
                info.appId = null;
            }
            if (info.appKey.equals("_")) {
                info.appKey = null;
            }
            if (info.appVersion.equals("_")) {
                info.appVersion = null;
            }
            if (info.deviceId.equals("_")) {
                info.deviceId = null;
            }
            if (info.installId.equals("_")) {
                info.installId = null;
            }
            if (info.userId.equals("_")) {
                info.userId = null;
            }
            if (info.platformVersion.equals("_")) {
                info.platformVersion = null;
            }
            if (info.deviceName.equals("_")) {
                info.deviceName = null;
            }
            if (info.deviceVersion.equals("_")) {
                info.deviceVersion = null;
            }
            if (info.sdkVersion.equals("_")) {
                info.sdkVersion = null;
            }
            if (info.appVersionCode.equals("_")) {
                info.appVersionCode = null;
            }
            if (info.pfName.equals("_")) {
                info.pfName = null;
            }

            if (info.start.equals("_")) {
                info.start = null;
            }
            if (info.end.equals("_")) {
                info.end = null;
            }
            if (info.lastTimestamp.equals("_")) {
                info.lastTimestamp = null;
            }
            if (info.uploadId.equals("_")) {
                info.uploadId = null;
            }

            if (info.source.equals("_")) {
                info.source = null;
            }
            if (info.locale.equals("_")) {
                info.locale = null;
            }
            if (info.network.equals("_")) {
                info.network = null;
            }
            if (info.model.equals("_")) {
                info.model = null;
            }

        }

        // Returning result
        return info;

    }

    /**
     * Writes 22 tokens joined by 21 "#" in this order: active, id, appId, appKey, appVersion,
     * deviceId, installId, userId, platformVersion, deviceName, deviceVersion, sdkVersion,
     * appVersionCode, pfName, start, end, lastTimestamp, uploadId, source, locale, network, model.
     * An active record with id "s1" and only appId "a1" set gives "true#s1#a1" followed by
     * nineteen "#_" pairs. Empty strings are written as "_" too, so they parse back as null.
     */
    public static String serialize(SessionRecord info) {
        StringBuilder sb = new StringBuilder();

        // Status
        sb.append(info.active ? "true" : "false").append("#");

        // Session id
        sb.append(info.id).append("#");

        // AGS appId
        if (TextUtils.isEmpty(info.appId)) {
            sb.append("_");
        } else {
            sb.append(info.appId);
        }
        sb.append("#");

        // AGS appKey
        if (TextUtils.isEmpty(info.appKey)) {
            sb.append("_");
        } else {
            sb.append(info.appKey);
        }
        sb.append("#");

        // Application version
        if (TextUtils.isEmpty(info.appVersion)) {
            sb.append("_");
        } else {
            sb.append(info.appVersion);
        }
        sb.append("#");

        // Device id
        if (TextUtils.isEmpty(info.deviceId)) {
            sb.append("_");
        } else {
            sb.append(info.deviceId);
        }
        sb.append("#");

        // Install id
        if (TextUtils.isEmpty(info.installId)) {
            sb.append("_");
        } else {
            sb.append(info.installId);
        }
        sb.append("#");

        // User id
        if (TextUtils.isEmpty(info.userId)) {
            sb.append("_");
        } else {
            sb.append(info.userId);
        }
        sb.append("#");

        // Platform version
        if (TextUtils.isEmpty(info.platformVersion)) {
            sb.append("_");
        } else {
            sb.append(info.platformVersion);
        }
        sb.append("#");

        // Device name
        if (TextUtils.isEmpty(info.deviceName)) {
            sb.append("_");
        } else {
            sb.append(info.deviceName);
        }
        sb.append("#");

        // Device version
        if (TextUtils.isEmpty(info.deviceVersion)) {
            sb.append("_");
        } else {
            sb.append(info.deviceVersion);
        }
        sb.append("#");

        // SDK version
        if (TextUtils.isEmpty(info.sdkVersion)) {
            sb.append("_");
        } else {
            sb.append(info.sdkVersion);
        }
        sb.append("#");

        // Application version code
        if (TextUtils.isEmpty(info.appVersionCode)) {
            sb.append("_");
        } else {
            sb.append(info.appVersionCode);
        }
        sb.append("#");

        // Platform
        if (TextUtils.isEmpty(info.pfName)) {
            sb.append("_");
        } else {
            sb.append(info.pfName);
        }
        sb.append("#");

        // Start time
        if (TextUtils.isEmpty(info.start)) {
            sb.append("_");
        } else {
            sb.append(info.start);
        }
        sb.append("#");

        // End time
        if (TextUtils.isEmpty(info.end)) {
            sb.append("_");
        } else {
            sb.append(info.end);
        }
        sb.append("#");

        // Last event time
        if (TextUtils.isEmpty(info.lastTimestamp)) {
            sb.append("_");
        } else {
            sb.append(info.lastTimestamp);
        }
        sb.append("#");

        // Upload id
        if (TextUtils.isEmpty(info.uploadId)) {
            sb.append("_");
        } else {
            sb.append(info.uploadId);
        }
        sb.append("#");

        // Source
        if (TextUtils.isEmpty(info.source)) {
            sb.append("_");
        } else {
            sb.append(info.source);
        }
        sb.append("#");

        // Locale
        if (TextUtils.isEmpty(info.locale)) {
            sb.append("_");
        } else {
            sb.append(info.locale);
        }
        sb.append("#");

        // Network
        if (TextUtils.isEmpty(info.network)) {
            sb.append("_");
        } else {
            sb.append(info.network);
        }
        sb.append("#");

        // Model
        if (TextUtils.isEmpty(info.model)) {
            sb.append("_");
        } else {
            sb.append(info.model);
        }

        return sb.toString();

    }

}
