/*
 * Stores one session entry and converts it to and from a five-field string separated by "#", where
 * "_" stands for an absent value. Values must not contain "#", since an extra separator changes
 * the token count and parsing then returns null.
 */
package com.welvelia.android.sea.session;

import android.text.TextUtils;

import java.util.StringTokenizer;

/**
 * Session entry
 */
public class SessionInfo {

    public String id;
    public String flags;
    public String timestamp;
    public String mode;
    public String extra;

    public SessionInfo() {

    }

    public SessionInfo(String id, String flags, String timestamp, String mode, String extra) {
        this.id = id;
        this.flags = flags;
        this.timestamp = timestamp;
        this.mode = mode;
        this.extra = extra;
    }

    /**
     * This is a substring match, so any flags text containing "nps" counts.
     */
    public boolean isNps() {
        return flags != null && flags.contains("nps");
    }

    public static SessionInfo parse(String payload) throws Exception {

        // Creating record
        SessionInfo info = new SessionInfo();

        // A null payload yields an entry with every field null rather than null itself. A payload
        // that doesn't split into exactly five tokens yields null. StringTokenizer skips empty
        // tokens, so "a##b" gives two, which is why empty fields are written as "_".
        if (payload != null) {

            // Creating tokenizer
            StringTokenizer tokenizer = new StringTokenizer(payload, "#");
            if (tokenizer.countTokens() != 5) {
                return null;
            }

            // Parse values
            info.id = tokenizer.nextToken();
            info.flags = tokenizer.nextToken();
            info.timestamp = tokenizer.nextToken();
            info.mode = tokenizer.nextToken();
            info.extra = tokenizer.nextToken();

            // Fixing values
            if (info.flags.equals("_")) {
                info.flags = null;
            }
            if (info.timestamp.equals("_")) {
                info.timestamp = null;
            }
            if (info.mode.equals("_")) {
                info.mode = null;
            }
            if (info.extra.equals("_")) {
                info.extra = null;
            }
        }

        // Returning result
        return info;

    }

    /**
     * Null or empty optional fields become "_" and the id is appended as-is; id "42", flags null,
     * timestamp "1700", mode "nps" and extra "" give "42#_#1700#nps#_", and parsing that back
     * turns the empty extra into null.
     */
    public static String serialize(SessionInfo info) {
        StringBuilder sb = new StringBuilder();

        sb.append(info.id).append("#");

        if (TextUtils.isEmpty(info.flags)) {
            sb.append("_");
        } else {
            sb.append(info.flags);
        }
        sb.append("#");

        if (TextUtils.isEmpty(info.timestamp)) {
            sb.append("_");
        } else {
            sb.append(info.timestamp);
        }
        sb.append("#");

        if (TextUtils.isEmpty(info.mode)) {
            sb.append("_");
        } else {
            sb.append(info.mode);
        }
        sb.append("#");

        if (TextUtils.isEmpty(info.extra)) {
            sb.append("_");
        } else {
            sb.append(info.extra);
        }

        return sb.toString();

    }

}
