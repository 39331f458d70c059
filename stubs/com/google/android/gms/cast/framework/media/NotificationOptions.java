// Stand-in for Google Play services' cast framework NotificationOptions (not served here). The stand-in shows no
// media notification, so the options are taken and left unused.
package com.google.android.gms.cast.framework.media;

public final class NotificationOptions {

    public static final class Builder {

        public Builder setNotificationActionsProvider(NotificationActionsProvider provider) {
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            return this;
        }

        public Builder setSkipStepMs(long skipStepMs) {
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions();
        }
    }
}
