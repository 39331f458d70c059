package com.welvelia.android.tv.model.esg;

import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.userdata.UserData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * SFR TV App Settings.
 */
public class AppSettings implements UserData {

    /**
     * Serial version UID
     */
    static final long serialVersionUID = 3l;

    /**
     * Version of the app settings.
     */
    protected long version;

    /**
     * Reliability of the data.
     */
    protected boolean reliable = true;

    /**
     * Timestamp to provide information of the time elapsed since this app
     * settings has been created.
     */
    protected long creationTs = -1l;

    /**
     * Content of the settings
     */
    protected String content;

    /**
     * Offer ID
     */
    protected String offerId;

    /**
     * User bundles list
     */
    protected List<UserBundle> userBundles;

    /**
     * List of startover technology identifiers
     */
    protected List<String> startoverTechIds;

    @Override
    public String toString() {
        // The age is measured against the current clock. With the default creationTs of -1 it is
        // not a real age.
        final StringBuffer txt = new StringBuffer();

        txt.append(this.getClass().getSimpleName()).append("={");
        txt.append("version=").append(this.version).append(", ");
        txt.append("reliable=").append(this.reliable).append(", ");
        txt.append("creationTs=").append(this.creationTs).append(" (age=").append(System.currentTimeMillis() - this.creationTs).append("ms), ");
        txt.append("offerId=").append(this.offerId).append(", ");
        txt.append("content=").append(this.content).append(", ");
        txt.append("userBundles=").append(this.userBundles).append(", ");
        txt.append("startoverTechIds=").append(this.startoverTechIds);
        return txt.append("}").toString();
    }

    public long getVersion() {
        return version;
    }

    public String getOfferId() {
        return offerId;
    }

    public List<UserBundle> getUserBundles() {
        return userBundles;
    }

    public List<String> getStartoverTechIds() {
        return startoverTechIds;
    }

    public long getCreationTs() {
        return creationTs;
    }

    /*
     * Data types
     */

    public static class UserBundle implements Serializable {

        /**
         * Serial version UID
         */
        static final long serialVersionUID = 1l;

        /**
         * Bundle identifier
         */
        public String bundleId;

        /**
         * Bundle data version.
         */
        public int cacheVersion;

        /**
         * The user has access to this bundle.
         */
        public boolean accessible;

        /**
         * The user should see this bundle's content.
         */
        public boolean displayed;

        /**
         * Bundle's files are DRM protected.
         */
        public boolean drmProtected;

        /**
         * Bundle identity
         */
        public String identity;

        @Override
        public String toString() {
            final StringBuffer txt = new StringBuffer();

            txt.append(this.getClass().getSimpleName()).append("={");
            txt.append("id=").append(this.bundleId).append(", ");
            txt.append("versionCache=").append(this.cacheVersion).append(", ");
            txt.append("hasAccess=").append(this.accessible).append(", ");
            txt.append("display=").append(this.displayed).append(", ");
            txt.append("drm=").append(this.drmProtected).append(", ");
            txt.append("identity=").append(this.identity);
            return txt.append("}").toString();
        }

    }

    public static class AppSettingsChecker {

        /**
         * Only the logger is created here; no method in this class uses it.
         */
        private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(AppSettingsChecker.class);

        public static boolean isChannelInSettings(AppSettings settings, SFRChannel channel) {
            // Matches on the channel's tech id extra, compared without case against the startover
            // ids.
            return (containsStartoverTechId(settings, channel.getExtra(SFRChannel.ExtraKeys.techIdExtra)));
        }

        /**
         * Returns false when the settings hold no id list or when techId is null, because
         * equalsIgnoreCase(null) is false.
         */
        public static boolean containsStartoverTechId(AppSettings settings, String techId) {
            List<String> ids = settings.getStartoverTechIds();
            if (ids != null) {
                for (String id : ids) {
                    if (id.equalsIgnoreCase(techId)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Check app settings and throw if there's issues with them.
         *
         * @param subscriptions User subscriptions
         * @param settings      App settings
         * @throws UserData.UserDataException
         */
        public static void check(List<Subscription> subscriptions, AppSettings settings) throws UserDataException {

            // Errors are collected and thrown together, so one exception can report several
            // problems.
            UserDataException.UserDataExceptionBuilder errorBuilder = UserDataException.builder();

            if (settings == null) {
                errorBuilder.addError(UserDataException.ErrorCode.NO_APP_SETTINGS);
            } else {
                /*
                 * App settings has been found, check its content
                 */
                if (subscriptions.size() > 0 && AppSettings.defaultProfile.getOfferId().equalsIgnoreCase(settings.getOfferId())) {
                    errorBuilder.addError(UserDataException.ErrorCode.APP_SETTINGS_INCONSISTENT_OFFER_ID);
                }
            }

            /*
             * Check if settings should be renewed
             */
            if (settings != null
                    && settings.getCreationTs() > 0
                    && (System.currentTimeMillis() - settings.getCreationTs()) > (1000l * 3600l * 24l * 2l)) {
                errorBuilder.addError(UserDataException.ErrorCode.DEAD_APP_SETTINGS);
            }

            /*
             * Throw if any error was collected
             */
            if (errorBuilder.hasErrors()) {
                // The rejected settings, possibly null, travel with the exception.
                throw errorBuilder
                        .setUserData(settings)
                        .build();
            }

        }
    }

    /*
     * Builders
     */

    public static AppSettingsBuilder builder() {
        return new AppSettingsBuilder();
    }

    /**
     * The builder writes straight into base, with no copy. Building from defaultProfile or
     * virtualDefault would change those shared constants.
     */
    public static AppSettingsBuilder builderFrom(AppSettings base) {
        return new AppSettingsBuilder(base);
    }

    public static class AppSettingsBuilder {

        private AppSettings settings;

        protected AppSettingsBuilder() {
            this.settings = new AppSettings();
        }

        protected AppSettingsBuilder(AppSettings base) {
            this.settings = base;
        }

        public AppSettings build() {
            return this.settings;
        }

        public AppSettingsBuilder withVersion(long val) {
            this.settings.version = val;
            return this;
        }

        public AppSettingsBuilder withReliable(boolean val) {
            this.settings.reliable = val;
            return this;
        }

        public AppSettingsBuilder withContent(String val) {
            this.settings.content = val;
            return this;
        }

        public AppSettingsBuilder withOfferId(String val) {
            this.settings.offerId = val;
            return this;
        }

        /**
         * The list is created on the first add, so userBundles stays null until a bundle is added.
         */
        public AppSettingsBuilder addUserBundle(final UserBundle val) {
            if (this.settings.userBundles == null) {
                this.settings.userBundles = new LinkedList<>();
            }
            this.settings.userBundles.add(val);
            return this;
        }

        public AppSettingsBuilder addStartoverTechId(final String val) {
            if (this.settings.startoverTechIds == null) {
                this.settings.startoverTechIds = new LinkedList<>();
            }
            this.settings.startoverTechIds.add(val);
            return this;
        }

        public AppSettingsBuilder withCreationTs(long val) {
            this.settings.creationTs = val;
            return this;
        }

    }

    /*
     * Utility methods
     */

    /**
     * Check if content is displayed for the specified user bundle.
     *
     * @param bundleId User bundle identifier
     * @return Return if the content is displayed for the bundle
     */
    public boolean isDisplayedFor(String bundleId) {
        if (this.userBundles != null) {
            /*
             * Look for the bundle into the list
             */
            for (UserBundle bundle : userBundles) {
                if (bundle.bundleId.equalsIgnoreCase(bundleId)) {
                    /*
                     * Ok bingo, take this bundle
                     */
                    return bundle.displayed;
                }
            }
        }
        return false;
    }

    /**
     * @return At least a bundle is accessible
     */
    public boolean hasAccessibleBundle() {
        if (this.userBundles != null) {
            /*
             * Look for an accessible bundle into the list
             */
            for (UserBundle bundle : userBundles) {
                if (bundle.accessible) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return Accessible bundles identifiers
     */
    public List<String> getAccessibleBundleIds() {
        List<String> ids = new ArrayList<>();
        if (this.userBundles != null) {
            /*
             * Look for the accessible bundles into the list
             */
            for (UserBundle bundle : userBundles) {
                if (bundle.accessible) {
                    ids.add(bundle.bundleId);
                }
            }
        }
        return ids;
    }

    /**
     * Shared instance whose offer id check() compares against to detect inconsistent settings.
     */
    public static final AppSettings defaultProfile =
            AppSettings.builder()
                    .withVersion(0l)
                    .withOfferId("profil_fusion_default")
                    .build();

    public static final AppSettings virtualDefault =
            AppSettings.builder()
                    .withVersion(0l)
                    .withOfferId("virtual_profil_default_mb")
                    .build();

}
