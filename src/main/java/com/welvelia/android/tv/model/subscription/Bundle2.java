/*
 * Groups cached user-data entries that all come from one network type and checks them for an
 * account. BundleBuilder adds entries, taking the first entry's source as the required one and
 * keeping one entry per exact user-data class. BundleValidator.validate checks, in order,
 * presence, display name, the service kind against the network type, entry freshness and the
 * identifiers each network type needs, and throws AccountStateException with a reason at the first
 * failure. BundleValidator.merge combines two bundles by keeping the newer entry of each of three
 * user-data classes.
 */
package com.welvelia.android.tv.model.subscription;

import android.text.TextUtils;

import com.welvelia.android.tv.service.AccountService.AccountStateException;
import com.welvelia.android.tv.service.AccountService.AccountStateException.AccountErrorReason;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.model.user.UserProfile;
import com.welvelia.android.tv.model.userdata.CachedUserDataEntry;
import com.welvelia.android.tv.model.userdata.CasUserData;
import com.welvelia.android.tv.model.userdata.NetworkType;
import com.welvelia.android.tv.model.userdata.ProfileUserData;
import com.welvelia.android.tv.model.userdata.UserData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Bundle2 implements Serializable {

    /**
     * Insertion order matters: getKind reads the first entry, and getDisplayName and the find
     * methods return the first match.
     */
    protected List<CachedUserDataEntry> entries = new ArrayList<>();

    @Override
    public String toString() {
        return "";
    }


    public NetworkType getKind() {
        // Returns the source of the first entry, which addEntry forces every later entry to share,
        // so it stands for the whole bundle; an empty bundle gives null.
        for (CachedUserDataEntry e : entries) {
            return e.getSource();
        }
        return null;
    }


    public String getDisplayName() {

        String displayName = null;

        // The first UserProfile or ProfileUserData entry decides the name, and null comes back
        // only when neither type is present. Empty parts become empty strings, so first name "Ana"
        // with no last name gives "Ana ", and two missing parts give a single space, which
        // validate still accepts as a name.
        for (CachedUserDataEntry e : entries) {
            if (e.getUserData() instanceof UserProfile) {
                UserProfile profileData = (UserProfile) e.getUserData();
                displayName = String.format("%s %s",
                        TextUtils.isEmpty(profileData.getFirstName()) ? "" : profileData.getFirstName(),
                        TextUtils.isEmpty(profileData.getLastName()) ? "" : profileData.getLastName());
                break;
            } else if (e.getUserData() instanceof ProfileUserData) {
                ProfileUserData profileData = (ProfileUserData) e.getUserData();
                displayName = String.format("%s %s",
                        TextUtils.isEmpty(profileData.getProfileToken()) ? "" : profileData.getProfileToken(),
                        TextUtils.isEmpty(profileData.getProfileId()) ? "" : profileData.getProfileId());
                break;
            }
        }

        return displayName;

    }


    /**
     * Matches on the exact runtime class, so a subclass instance is not found by its parent class;
     * the cast to T is unchecked, so a wrong target type fails only where the caller uses the
     * result.
     */
    public <T extends UserData> T findByClass(final Class clazz) {
        for (CachedUserDataEntry e : entries) {

            // Ignorer les entrées sans données
            if (e.getUserData() != null) {

                //noinspection unchecked
                if (e.getUserData().getClass() == clazz) {
                    return (T) e.getUserData();
                }

            }

        }
        return null;
    }


    /**
     * Same exact-class match as findByClass but returns the whole entry, which gives findNewest
     * access to its timestamp.
     */
    public <T extends CachedUserDataEntry> T findEntryByClass(final Class c) {
        for (CachedUserDataEntry e : entries) {

            // Ignorer les entrées sans données
            if (e.getUserData() != null) {
                //noinspection unchecked
                if (e.getUserData().getClass() == c) {
                    return (T) e;
                }
            }

        }
        return null;
    }

    public static BundleBuilder builder() {
        return new BundleBuilder();
    }


    public static class BundleBuilder {

        private Bundle2 bundle;

        protected BundleBuilder() {
            this.bundle = new Bundle2();
        }

        public Bundle2 build() {
            return bundle;
        }

        public BundleBuilder addEntry(CachedUserDataEntry e) {

            // The first entry fixes the network type; a later entry from a different source is
            // refused with IllegalArgumentException before the bundle is touched.
            NetworkType required = bundle.getKind();
            if (required != null && required != e.getSource()) {
                throw new IllegalArgumentException("Inconsistent " + NetworkType.class.getSimpleName() + " : required " + required.name());
            }

            // Removing through the iterator avoids ConcurrentModificationException; an older entry
            // whose data has the same exact class is dropped, so the new entry replaces it and
            // moves to the end of the list.
            for (Iterator<CachedUserDataEntry> it = bundle.entries.iterator(); it.hasNext(); ) {
                CachedUserDataEntry l = it.next();
                if (l.getUserData() != null && l.getUserData().getClass() == e.getUserData().getClass()) {
                    it.remove();
                }
            }

            bundle.entries.add(e);
            return this;
        }

    }


    public static class BundleValidator {


        public static void validate(AppContext ctx, ServiceInfo2.Kind refType, Bundle2 bundle) throws AccountStateException {

            // squelettes des unserData
            UserProfile upsData = null;
            ProfileUserData ncData = null;
            CasUserData agsData = null;

            if (bundle == null) {
                throw new AccountStateException(AccountErrorReason.NO_USER_DATA, bundle);
            }

            // Null only when the bundle has neither a UserProfile nor a ProfileUserData entry,
            // since getDisplayName otherwise builds a non-null string.
            if (bundle.getDisplayName() == null) {
                throw new AccountStateException(AccountErrorReason.NO_NAME, bundle);
            }


            // vérifier la cohérence du qualifing type avec celui du bundle
            if (refType != null) {
                // Runs only when a service kind is given. Fixed network types need FIXE and OTT
                // needs OTT, failing with BAD_TYPE, while mobile types need MOBILE and fail with
                // BAD_INCONSISTENT_TYPE.
                switch (bundle.getKind()) {
                    case FIXE_SFR:
                    case FIXE_SFR_WHOLESALE:
                    case FIXE_NC_LEGACY:
                        if (refType != ServiceInfo2.Kind.FIXE) {
                            throw new AccountStateException(AccountErrorReason.BAD_TYPE, bundle);
                        }
                        break;
                    case MOBILE_AGS:
                    case MOBILE:
                        if (refType != ServiceInfo2.Kind.MOBILE) {
                            throw new AccountStateException(AccountErrorReason.BAD_INCONSISTENT_TYPE, bundle);
                        }
                        break;
                    case OTT:
                        if (refType != ServiceInfo2.Kind.OTT) {
                            throw new AccountStateException(AccountErrorReason.BAD_TYPE, bundle);
                        }
                        break;
                }
            }

            if (bundle.getKind() == null) {
                throw new AccountStateException(AccountErrorReason.BAD_TYPE, bundle);
            }


            // Entries are checked in list order, and for each one expiry is tested before
            // staleness, so a SHALL_RENEW reason beats SHOULD_RENEW. The first failing entry ends
            // validation, and entries of other data types are ignored.
            for (CachedUserDataEntry e : bundle.entries) {

                UserData d = e.getUserData();


                if (d instanceof UserProfile) {
                    upsData = (UserProfile) d;
                    if (e.isExpired(ctx)) {
                        throw new AccountStateException(AccountErrorReason.SHALL_RENEW_UPS, bundle);
                    }
                    if (e.isStale(ctx)) {
                        throw new AccountStateException(AccountErrorReason.SHOULD_RENEW_UPS, bundle);
                    }
                } else if (d instanceof ProfileUserData) {
                    ncData = (ProfileUserData) d;

                    if (e.isExpired(ctx)) {
                        throw new AccountStateException(AccountErrorReason.SHALL_RENEW_NC, bundle);
                    }
                    if (e.isStale(ctx)) {
                        throw new AccountStateException(AccountErrorReason.SHOULD_RENEW_NC, bundle);
                    }

                } else if (d instanceof CasUserData) {
                    agsData = (CasUserData) d;
                    if (e.isExpired(ctx)) {
                        throw new AccountStateException(AccountErrorReason.SHALL_RENEW_AGS, bundle);
                    }
                    if (e.isStale(ctx)) {
                        throw new AccountStateException(AccountErrorReason.SHOULD_RENEW_AGS, bundle);
                    }
                }
            }


            // Each network type requires its own identifiers, and a missing entry fails the same
            // way as an empty value. For example, MOBILE_AGS with a UserProfile carrying an MSISDN
            // but no CasUserData entry fails with NO_AGS_CAS_TOKEN.
            switch (bundle.getKind()) {

                case FIXE_SFR: {

                    // A white-label profile does not need a CRM id; otherwise an empty CRM id
                    // fails.
                    if (upsData == null || (!upsData.hasWhiteLabel() && TextUtils.isEmpty(upsData.getCrmId()))) {
                        throw new AccountStateException(AccountErrorReason.NO_CRM_ID, bundle);
                    }
                    break;
                }

                case FIXE_SFR_WHOLESALE: {
                    if (upsData == null || (!upsData.hasWhiteLabel() && TextUtils.isEmpty(upsData.getCrmId()))) {
                        throw new AccountStateException(AccountErrorReason.NO_CRM_ID, bundle);
                    }

                    if (ncData == null || TextUtils.isEmpty(ncData.getNcToken())) {
                        throw new AccountStateException(AccountErrorReason.NO_PROFILE_TOKEN, bundle);
                    }

                    break;
                }

                case MOBILE: {

                    if (upsData == null || TextUtils.isEmpty(upsData.getMsisdn())) {
                        throw new AccountStateException(AccountErrorReason.NO_MSISDN, bundle);
                    }

                    break;
                }

                case MOBILE_AGS: {

                    if (upsData == null || TextUtils.isEmpty(upsData.getMsisdn())) {
                        throw new AccountStateException(AccountErrorReason.NO_MSISDN, bundle);
                    }

                    if (agsData == null || TextUtils.isEmpty(agsData.getCasToken())) {
                        throw new AccountStateException(AccountErrorReason.NO_AGS_CAS_TOKEN, bundle);
                    }

                    break;
                }

                case OTT: {

                    if (upsData == null || TextUtils.isEmpty(upsData.getOttId())) {
                        throw new AccountStateException(AccountErrorReason.NO_OTT_ID, bundle);
                    }

                    break;
                }

                case FIXE_NC_LEGACY: {
                    if (ncData == null || TextUtils.isEmpty(ncData.getNcToken())) {
                        throw new AccountStateException(AccountErrorReason.NO_PROFILE_TOKEN, bundle);
                    }
                    break;
                }

            }

        }


        /**
         * Returns o when n is null, and n, possibly null, when o is null. Otherwise it builds a
         * new bundle from the newest CasUserData, UserProfile and ProfileUserData entries, leaving
         * out entries of any other data class.
         */
        public static Bundle2 merge(Bundle2 o, Bundle2 n) {

            if (o != null) {
                if (n == null) {
                    return o;
                }

                Bundle2.BundleBuilder bundleBuilder = Bundle2.builder();

                // keep most recent entries
                CachedUserDataEntry e;

                // Each chosen entry goes through addEntry, so if the newest entries come from
                // different sources, the first one added fixes the source and a later one throws
                // IllegalArgumentException.
                e = findNewest(o, n, CasUserData.class);
                if (e != null) {
                    bundleBuilder.addEntry(e);
                }

                e = findNewest(o, n, UserProfile.class);
                if (e != null) {
                    bundleBuilder.addEntry(e);
                }

                e = findNewest(o, n, ProfileUserData.class);
                if (e != null) {
                    bundleBuilder.addEntry(e);
                }

                n = bundleBuilder.build();
            }

            return n;

        }


        /**
         * Returns the entry of the exact class that exists in only one bundle, or else the newer
         * of the two. Ties go to n because the comparison is strict: 100 against 100 picks n,
         * while 120 against 100 picks o. Both bundles must be non-null.
         */
        public static CachedUserDataEntry findNewest(Bundle2 o, Bundle2 n, Class clazz) {

            CachedUserDataEntry e = null;

            CachedUserDataEntry oEntry = o.findEntryByClass(clazz);
            CachedUserDataEntry nEntry = n.findEntryByClass(clazz);

            if (oEntry != null) {
                if (nEntry == null) {
                    e = oEntry;
                } else {
                    e = oEntry.getTimestamp() > nEntry.getTimestamp()
                            ? oEntry
                            : nEntry;
                }

            } else {
                e = nEntry;
            }

            return e;
        }


    }


}
