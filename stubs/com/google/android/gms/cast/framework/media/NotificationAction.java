// Stand-in for Google Play services' cast framework NotificationAction (not served here): an action button of the
// media notification. The stand-in shows no media notification, so the button is left unused.
package com.google.android.gms.cast.framework.media;

public final class NotificationAction {

    public static final class Builder {

        public Builder setAction(String action) {
            return this;
        }

        public Builder setIconResId(int iconResId) {
            return this;
        }

        public NotificationAction build() {
            return new NotificationAction();
        }
    }
}
