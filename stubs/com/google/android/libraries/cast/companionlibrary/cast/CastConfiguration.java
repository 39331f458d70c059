// Stand-in for the cast companion library's CastConfiguration (not served here): the receiver application and
// the data channels a VideoCastManager uses. The stand-in manager shows no notification, lock screen or
// controller screen, so the builder's options for them are taken and left unused.
package com.google.android.libraries.cast.companionlibrary.cast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CastConfiguration {

    private final String applicationId;
    private final List<String> namespaces;

    CastConfiguration(Builder builder) {
        applicationId = builder.applicationId;
        namespaces = builder.namespaces;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public List<String> getNamespaces() {
        return namespaces;
    }

    public static final class Builder {
        private final String applicationId;
        private final List<String> namespaces = new ArrayList<>();

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        public Builder addNamespace(String namespace) {
            namespaces.add(namespace);
            return this;
        }

        public Builder setTargetActivity(Class<?> targetActivity) {
            return this;
        }

        public Builder enableNotification() {
            return this;
        }

        public Builder enableLockScreen() {
            return this;
        }

        public Builder enableWifiReconnection() {
            return this;
        }

        public Builder enableAutoReconnect() {
            return this;
        }

        public Builder enableCaptionManagement() {
            return this;
        }

        public Builder setNextPrevVisibilityPolicy(int policy) {
            return this;
        }

        public Builder setLaunchOptions(boolean relaunchIfRunning, Locale locale) {
            return this;
        }

        public Builder setCastControllerImmersive(boolean immersive) {
            return this;
        }

        public Builder addNotificationAction(int actionType, boolean showInCompact) {
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration(this);
        }
    }
}
