/*
 * Parses a JSON push notification string into a NotificationType and a Params object, keeping the
 * whole JSON for toString. Subclasses copy an already parsed notification through the copy
 * constructor and then read their own fields out of params. Every is* predicate compares the
 * parsed type, so all of them return false when the Notification value is missing or unrecognised.
 */
package com.welvelia.android.tv.cast.session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

public class PushNotification {
    protected NotificationType notificationType;
    protected JSONObject params;
    private static Logger logger = LoggerFactory.getLogger(PushNotification.class);
    private JSONObject json;

    /**
     * Shares the source's JSONObject references rather than copying them, so both objects see the
     * same params and json.
     */
    public PushNotification(PushNotification copy) {
        this.notificationType = copy.getNotificationType();
        this.params = copy.getParams();
        this.json = copy.getJson();
    }

    /**
     * Null or empty input leaves every field null, and so does invalid JSON, because the exception
     * is caught before json is assigned.
     */
    public PushNotification(String iPushNotification) {
        if (iPushNotification != null && !iPushNotification.isEmpty()) {
            try {
                json = new JSONObject(iPushNotification);
                parseNotification(json);
            } catch (Exception e) {

            }
        }
    }

    private void parseNotification(JSONObject iPushNotification) {
        if (iPushNotification != null) {
            try {
                // The null fallback passes null to fromValue when the key is absent, which yields
                // a null type.
                String notification = iPushNotification.optString(NotificationKey.NOTIFICATION.toString(), null);
                this.notificationType = NotificationType.fromValue(notification);

                // params is null when Params is missing or is not a JSON object.
                this.params = iPushNotification.optJSONObject(NotificationKey.PARAMS.toString());
            } catch (Exception e) {

            }
        }
    }

    public boolean isStreamReady() {
        return this.notificationType == NotificationType.STREAM_READY;
    }

    public boolean isEndOfStream() {
        return this.notificationType == NotificationType.END_OF_STREAM;
    }

    public boolean isStreamLockedMoralityLevel() {
        return this.notificationType == NotificationType.STREAM_LOCKED_MORALITY_LEVEL;
    }

    public boolean isPushOk() {
        return this.notificationType == NotificationType.PUSK_OK;
    }

    public boolean isCasError() {
        return this.notificationType == NotificationType.CAS_ERROR;
    }

    public JSONObject getParams() {
        return this.params;
    }

    public PushNotification.NotificationType getNotificationType() {
        return this.notificationType;
    }

    public JSONObject getJson() {
        return this.json;
    }

    @Override
    public String toString() {
        // String.valueOf gives the text "null" when nothing was parsed.
        return String.valueOf(this.json);
    }

    public enum NotificationType {
        STREAM_READY("StreamReady"),
        END_OF_STREAM("EndOfStream"),
        STREAM_LOCKED_MORALITY_LEVEL("StreamLockedMoralityLevel"),
        PUSK_OK("PushOK"),
        CAS_ERROR("CasError");

        private String value;

        NotificationType(String iValue) {
            this.value = iValue;
        }

        @Override
        public String toString() {
            return this.value;
        }

        /**
         * Linear, case-sensitive search over the constants by their wire text, e.g. "PushOK" gives
         * PUSK_OK; an unknown or null value returns null.
         */
        public static PushNotification.NotificationType fromValue(String iValue) {
            PushNotification.NotificationType result = null;

            try {
                if (iValue != null) {
                    PushNotification.NotificationType[] types;
                    int length = (types = values()).length;

                    for (int i = 0; i < length; ++i) {
                        PushNotification.NotificationType notif = types[i];
                        if (notif.value.equals(iValue)) {
                            result = notif;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }

            return result;
        }
    }

    /**
     * Top-level keys read from the notification JSON.
     */
    public enum NotificationKey {
        NOTIFICATION("Notification"),
        PARAMS("Params");

        private String value;

        NotificationKey(String iValue) {
            this.value = iValue;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }
}
