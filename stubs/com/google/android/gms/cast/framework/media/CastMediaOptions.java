// Stand-in for Google Play services' cast framework CastMediaOptions (not served here). The stand-in shows no
// media notification or expanded controller, so the options are taken and left unused.
package com.google.android.gms.cast.framework.media;

public final class CastMediaOptions {

    public static final class Builder {

        public Builder setImagePicker(ImagePicker imagePicker) {
            return this;
        }

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            return this;
        }

        public Builder setMediaIntentReceiverClassName(String className) {
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions();
        }
    }
}
