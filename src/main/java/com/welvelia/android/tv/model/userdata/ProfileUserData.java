/*
 * Holds identifiers and tokens for one subscriber, including a list of profile entries, and picks
 * the most suitable profile from that list. Instances and entries are built through builders that
 * fill one object in place. The helper class validates an instance, or pulls one out of a
 * subscription's bundle to read its NC ID or best profile token and ID. Both best-profile getters
 * run the same three-pass selection over the list.
 */
package com.welvelia.android.tv.model.userdata;

import android.text.TextUtils;

import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * User data holding NC, STB and profile identifiers
 */
public class ProfileUserData implements UserData {
    private static final long serialVersionUID = -8651132063313609312L;

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ProfileUserData.class);

    private ProfileUserData() {
        // The list starts empty so addProfile on the builder can append without a null check.
        profiles = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "";
    }


    /**
     * Get NC authentication token
     * @return NC authentication token
     */
    public String getNcToken() {
        return ncToken;
    }

    /**
     * Get NC user ID
     */
    public String getNcId() {
        return ncId;
    }

    /**
     * Get STB token
     */
    public String getStbToken() {
        return stbToken;
    }

    /**
     * Get profile token
     */
    public String getProfileToken() {
        return profileToken;
    }

    /**
     * Get profile ID
     */
    public String getProfileId() {
        return profileId;
    }


    /**
     * Find the best available profile
     * @return An active profile having an ID if available, else a default profile, else any profile
     */
    public ProfileEntry findBestProfile() {
        // Three passes in priority order: first active entry with a non-empty ID, then first entry
        // flagged default, then first non-null entry. For [A inactive default, B active without
        // ID, C active with ID] the first pass returns C; without C the second pass returns A.
        // Null entries are skipped in every pass, and null is returned for a null, empty or
        // all-null list.
        if (profiles == null || profiles.isEmpty()) {
            return null;
        }

        // Find the first active profile with valid ID
        for (ProfileEntry profile : profiles) {
            // Boolean.TRUE.equals treats a null flag as false rather than failing on unboxing.
            if (profile != null && Boolean.TRUE.equals(profile.getActive()) && !TextUtils.isEmpty(profile.getId())) {
                return profile;
            }
        }

        // Find the default profile
        for (ProfileEntry profile : profiles) {
            if (profile != null && Boolean.TRUE.equals(profile.getDefaultProfile())) {
                return profile;
            }
        }

        // Any valid profile
        for (ProfileEntry profile : profiles) {
            if (profile != null) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Identify the best available profile ID
     * @return Best available profile ID, null if none is available
     */
    public String getBestProfileId() {
        ProfileEntry profileEntry = findBestProfile();
        // The chosen entry may still lack an ID, since the later passes do not require one; an
        // empty ID is reported as null.
        return profileEntry != null && !TextUtils.isEmpty(profileEntry.getId()) ? profileEntry.getId() : null;
    }

    /**
     * Identify the best available profile token
     * @return Best available profile token, null if none is available
     */
    public String getBestProfileToken() {
        ProfileEntry profileEntry = findBestProfile();
        // The token plays no part in selection, so the chosen entry may carry no token, in which
        // case null is returned even if another entry has one.
        return profileEntry != null && !TextUtils.isEmpty(profileEntry.getToken()) ? profileEntry.getToken() : null;
    }



    String profileToken;

    String profileId;

    /**
     * Empty when no profile was added; the builder never replaces this list, only appends to it.
     */
    List<ProfileEntry> profiles;

    String ncToken;

    String ncId;

    String stbToken;


    // Object Setup

    /**
     * Get builder
     * @return A ProfileUserData builder
     */
    public static ProfileUserDataBuilder builder() {
        return new ProfileUserDataBuilder();
    }

    public static class ProfileUserDataHelper {
        private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ProfileUserDataHelper.class);

        public static void checkValidity(ServiceInfo2.Kind kind, ProfileUserData userData) throws UserDataException {
            // Codes are collected on one builder so a single exception reports every missing field
            // at once, and it is thrown only if any were added.
            UserDataException.UserDataExceptionBuilder errors = UserDataException.builder();

            // No element
            if (userData == null) {
                // A null instance is reported alone and at once, without attaching user data to
                // the exception.
                throw errors.addError(UserDataException.ErrorCode.EMPTY_USER_DATA).build();
            }

            // Any kind other than FIXE is flagged, but the field checks still run and add their
            // own codes.
            if (kind != ServiceInfo2.Kind.FIXE) {
                errors.addError(UserDataException.ErrorCode.INCONSISTENT_TYPE);
            }
            if (TextUtils.isEmpty(userData.getStbToken())) {
                errors.addError(UserDataException.ErrorCode.NC_AUTH_NO_NC_ID);
            }
            if (TextUtils.isEmpty(userData.getNcToken())) {
                errors.addError(UserDataException.ErrorCode.NC_AUTH_NO_PROFILE_TOKEN);
            }
            if (TextUtils.isEmpty(userData.getNcId())) {
                errors.addError(UserDataException.ErrorCode.NC_AUTH_NO_PROFILE_ID);
            }

            if (errors.hasErrors()) {
                throw errors.setUserData(userData).build();
            }
        }

        public static ProfileUserData fromUserData(Subscription subscription) {
            // A null subscription or bundle gives null; otherwise the bundle's lookup by class
            // decides the result.
            return subscription != null && subscription.getBundle() != null ? subscription.getBundle().findByClass(ProfileUserData.class) : null;
        }

        public static String getNcIdOf(Subscription subscription) {
            ProfileUserData profileUserData = fromUserData(subscription);
            return profileUserData != null ? profileUserData.getNcId() : null;
        }

        public static String getBestProfileTokenOf(Subscription subscription) {
            ProfileUserData profileUserData = fromUserData(subscription);
            return profileUserData != null ? profileUserData.getBestProfileToken() : null;
        }

        public static String getBestProfileIdOf(Subscription subscription) {
            ProfileUserData profileUserData = fromUserData(subscription);
            return profileUserData != null ? profileUserData.getBestProfileId() : null;
        }
    }

    public static class ProfileUserDataBuilder {
        private ProfileUserData userData;


        // Constructors


        protected ProfileUserDataBuilder() {
            this.userData = new ProfileUserData();
        }


        // Building method


        public ProfileUserData build() {
            // Returns the same instance, so later setter calls still modify it.
            return userData;
        }


        // Setters

        public ProfileUserDataBuilder setProfileToken(String profileToken) {
            userData.profileToken = profileToken;
            return this;
        }

        public ProfileUserDataBuilder addProfile(ProfileEntry profile) {
            // Entries are appended in call order, which is the order findBestProfile scans; nulls
            // and duplicates are kept.
            userData.profiles.add(profile);
            return this;
        }

        public ProfileUserDataBuilder setProfileId(String profileId) {
            userData.profileId = profileId;
            return this;
        }

        public ProfileUserDataBuilder setNcToken(String ncToken) {
            userData.ncToken = ncToken;
            return this;
        }

        public ProfileUserDataBuilder setNcId(String ncId) {
            userData.ncId = ncId;
            return this;
        }

        public ProfileUserDataBuilder setStbToken(String stbToken) {
            userData.stbToken = stbToken;
            return this;
        }

    }

    /**
     * Serializable entry for one profile; its fields are set only through its builder, since the
     * constructor is private.
     */
    public static class ProfileEntry implements Serializable {
        private static final long serialVersionUID = -2426153365766387226L;

        private String token;
        private String id;
        private String label;
        private Boolean defaultProfile;
        private Boolean active;

        private ProfileEntry() {

        }

        public String getToken() {
            return token;
        }

        public String getId() {
            return id;
        }

        public Boolean getDefaultProfile() {
            return defaultProfile;
        }

        public Boolean getActive() {
            return active;
        }


        // Object methods

        @Override
        public String toString() {
            return "";
        }


        // Builder

        public static ProfileEntryBuilder builder() {
            return new ProfileEntryBuilder();
        }

        public static class ProfileEntryBuilder {
            private ProfileEntry profile;

            protected ProfileEntryBuilder() {
                // Flags stay null until set, and findBestProfile reads a null flag as false.
                profile = new ProfileEntry();
            }

            public ProfileEntry build() {
                return profile;
            }

            public ProfileEntryBuilder setToken(String token) {
                profile.token = token;
                return this;
            }

            public ProfileEntryBuilder setId(String id) {
                profile.id = id;
                return this;
            }

            public ProfileEntryBuilder setLabel(String label) {
                profile.label = label;
                return this;
            }

            public ProfileEntryBuilder setDefaultProfile(Boolean defaultProfile) {
                profile.defaultProfile = defaultProfile;
                return this;
            }

            public ProfileEntryBuilder setActive(Boolean active) {
                profile.active = active;
                return this;
            }
        }
    }
}
