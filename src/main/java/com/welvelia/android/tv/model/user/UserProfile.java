/*
 * Holds a subscriber's identity, contact details, line counts and offer flags, built once through
 * UserProfileBuilder. UserProfileValidator.validateUpsLight checks the result against the kind of
 * service requested. The builder writes into one hidden instance that build returns, and line
 * counts grow only through increment calls, one per line. The validator reads the fields directly,
 * collects every applicable error code in a UserDataException builder and throws once at the end,
 * so the caller sees all problems together. Equality and hashing look only at first and last name,
 * and toString masks the password and token.
 */
package com.welvelia.android.tv.model.user;

import android.text.TextUtils;

import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.userdata.UserData;
import com.welvelia.android.tv.model.userdata.UserData.UserDataException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contient toutes les données du profil de l'utilisateur.
 *
 */
public class UserProfile implements UserData {

    static final long serialVersionUID = 2L;

    /**
     * Shared profile with every field at its default: null strings, false flags, zero counts and
     * lastUpdate 0. It is created in the static block below when the class loads.
     */
    public static final UserProfile EMPTY;

    /**
     * Dernière mise à jour.
     */
    private long lastUpdate;

    private String msisdn;
    private String lastName;
    private String firstName;
    private String email;

    /**
     * Read by getFtth and by the INTERNET_RESILIE check in the validator.
     */
    private boolean wholesale = false;
    private boolean collab = false;

    /**
     * Selects the validator's checks. A mobile profile needs an msisdn, while a non-mobile profile
     * needs a crmId (without a white label) and, when FTTH, a profile token.
     */
    private boolean mobile = false;

    private String crmId;
    /**
     * The validator compares this value, ignoring case, with the markers MOBILE_RESILIE and
     * INTERNET_RESILIE. toString never prints its content.
     */
    private String profilePassword;
    private String profileToken;

    /**
     * Both counts start at 0 and change only through the builder's increment methods. The
     * validator treats 0 as an empty fixed or mobile profile when the kind is FIXE or MOBILE.
     */
    private int fixeLineCount = 0;
    private int mobileLineCount = 0;

    /**
     * A non-empty whiteLabel makes hasWhiteLabel true, and whiteLabelTechno then decides getFtth.
     */
    private String whiteLabelTechno;
    private String whiteLabel;

    /**
     * When true, the validator requires a non-empty ottId and skips the white-label, crmId and
     * msisdn checks.
     */
    private boolean ott = false;
    private String ottId;

    private boolean srr = false;

    static {
        EMPTY = newBuilder().build();
    }

    /**
     * Stateless: validateUpsLight depends only on its two arguments.
     */
    public static class UserProfileValidator {
        private static final Logger LOGGER = LoggerFactory.getLogger(UserProfileValidator.class);

        /**
         * Valide les données d'un profil "UPS light".
         *
         * @param userProfile le profil contenant les données.
         */
        public static void validateUpsLight(ServiceInfo2.Kind kind, UserProfile userProfile) throws UserDataException {
            // Errors are gathered here and thrown together at the end. A null profile is the only
            // case that throws at once, with EMPTY_USER_DATA alone and no user data attached.
            UserDataException.UserDataExceptionBuilder exceptionBuilder = UserDataException.builder();
            if(userProfile == null) {
                exceptionBuilder.addError(UserDataException.ErrorCode.EMPTY_USER_DATA);
                throw exceptionBuilder.build();
            }

            // Decides whether the cancellation markers in profilePassword are checked. An OTT kind
            // turns the check off and any other non-null kind turns it on. With no kind, it is on
            // only for a non-OTT profile.
            boolean isResilieDataAccessible = false;
            if(kind != null) {
                switch (kind) {
                    case OTT:
                        isResilieDataAccessible = false;
                        break;
                    default:
                        isResilieDataAccessible = true;
                }
            } else if(!userProfile.ott) {
                isResilieDataAccessible = true;
            }

            // Example: kind FIXE, password internet_resilie, wholesale true but an empty
            // profileToken gives UPS_LIGHT_INTERNET_RESILIE, or the _BUT_OTT variant when the
            // profile is OTT. Wholesale with a non-empty token adds nothing.
            if (isResilieDataAccessible && !TextUtils.isEmpty(userProfile.getProfilePassword())) {
                if (userProfile.getProfilePassword().equalsIgnoreCase("MOBILE_RESILIE")) {
                    exceptionBuilder.addError(UserDataException.ErrorCode.UPS_LIGHT_MOBILE_RESILIE);
                }
                if (userProfile.getProfilePassword().equalsIgnoreCase("INTERNET_RESILIE")) {
                    if (!userProfile.wholesale || TextUtils.isEmpty(userProfile.profileToken)) {
                        if(userProfile.ott) {
                            exceptionBuilder.addError(UserDataException.ErrorCode.UPS_LIGHT_INTERNET_RESILIE_BUT_OTT);
                        } else {
                            exceptionBuilder.addError(UserDataException.ErrorCode.UPS_LIGHT_INTERNET_RESILIE);
                        }
                    }
                }
            }

            // Identity checks. An OTT profile needs only an ottId. Otherwise a mobile profile
            // needs an msisdn and a fixed-line FTTH profile needs a profile token. Without a white
            // label, a fixed-line profile also needs a crmId.
            if(userProfile.ott) {
                if(TextUtils.isEmpty(userProfile.ottId)) {
                    exceptionBuilder.addError(UserDataException.ErrorCode.UPS_LIGHT_NO_ID_OTT);
                }
            } else {
                if (userProfile.hasWhiteLabel()) {
                    if (userProfile.mobile && TextUtils.isEmpty(userProfile.msisdn)) {
                        exceptionBuilder.addError(UserDataException.ErrorCode.UPS_LIGHT_NO_MSISDN);
                    }
                    // getFtth is unboxed here. For a white-label profile it is true only for an
                    // fttb techno, or follows wholesale when no techno is set.
                    if (!userProfile.mobile && userProfile.getFtth() && TextUtils.isEmpty(userProfile.profileToken)) {
                        exceptionBuilder.addError(UserDataException.ErrorCode.UPS_LIGHT_NO_PROFILE_TOKEN);
                    }
                } else {
                    if (!userProfile.mobile && TextUtils.isEmpty(userProfile.getCrmId())) {
                        exceptionBuilder.addError(UserDataException.ErrorCode.UPS_LIGHT_NO_CRM_ID);
                    }
                    if (userProfile.mobile && TextUtils.isEmpty(userProfile.msisdn)) {
                        exceptionBuilder.addError(UserDataException.ErrorCode.UPS_LIGHT_NO_MSISDN);
                    }
                    if (!userProfile.mobile && userProfile.getFtth() && TextUtils.isEmpty(userProfile.profileToken)) {
                        exceptionBuilder.addError(UserDataException.ErrorCode.UPS_LIGHT_NO_PROFILE_TOKEN);
                    }
                }
            }


            // Kind-specific checks run even when earlier errors were found, so one call can report
            // several codes. A null or unlisted kind adds nothing here.
            if(kind != null) {
                switch (kind) {
                    case OTT:
                        if(!userProfile.ott) {
                            exceptionBuilder.addError(UserDataException.ErrorCode.UPS_LIGHT_EMPTY_OTT_PROFILE);
                        }
                        break;
                    case MOBILE:
                        // An empty mobile profile adds two codes, and UPS_LIGHT_MOBILE_RESILIE is
                        // added a second time if the password marker already added it. Example:
                        // kind MOBILE with a non-OTT mobile profile, an empty msisdn and no lines
                        // yields UPS_LIGHT_NO_MSISDN, UPS_LIGHT_EMPTY_MOBILE_PROFILE and
                        // UPS_LIGHT_MOBILE_RESILIE.
                        if(userProfile.mobileLineCount == 0) {
                            exceptionBuilder.addError(UserDataException.ErrorCode.UPS_LIGHT_EMPTY_MOBILE_PROFILE);
                            exceptionBuilder.addError(UserDataException.ErrorCode.UPS_LIGHT_MOBILE_RESILIE);
                        }
                        break;
                    case FIXE:
                        if(userProfile.fixeLineCount == 0) {
                            exceptionBuilder.addError(UserDataException.ErrorCode.UPS_LIGHT_EMPTY_FIXE_PROFILE);
                        }
                        break;
                    default:
                }
            }

            // Attaches the checked profile to the exception, unlike the null case above.
            if(exceptionBuilder.hasErrors()) {
                throw exceptionBuilder.setUserData(userProfile).build();
            }
        }
    }

    @Override
    public String toString() {

        final StringBuffer string = new StringBuffer();

        string.append(getClass().getSimpleName()).append("={");
        // The bracket shows the profile's age in milliseconds at print time, so a profile updated
        // 1500 ms ago prints [1500]. A lastUpdate of 0, meaning never set, hides the entry.
        if(lastUpdate > 0) {
            string.append("lastupdate=").append(lastUpdate).append(" [").append(System.currentTimeMillis() - lastUpdate).append("], ");
        }
        string.append("lastname=").append(lastName).append(", ");
        string.append("firstname=").append(firstName).append(", ");
        string.append("email=").append(email).append(", ");
        string.append("isWholesale=").append(wholesale).append(", ");
        string.append("isCollab=").append(collab).append(", ");
        if(!TextUtils.isEmpty(msisdn)) {
            string.append("msisdn=").append(msisdn).append(", ");
        }
        if(!TextUtils.isEmpty(crmId)) {
            string.append("crmId=").append(crmId).append(", ");
        }
        // Only the presence of the password and token is shown, as ***, never their values. Null
        // or empty values print nothing.
        if(!TextUtils.isEmpty(profilePassword)) {
            string.append("profilPsw=").append("***").append(", ");
        }
        string.append("isMobile=").append(mobile).append(", ");
        if(!TextUtils.isEmpty(profileToken)) {
            string.append("profileToken=").append("***").append(", ");
        }
        // Counts and optional strings are printed only when set. The output ends with a trailing
        // separator before the closing brace.
        if(mobileLineCount > 0) {
            string.append("ligneMobile.count=").append(mobileLineCount).append(", ");
        }
        if(fixeLineCount > 0) {
            string.append("ligneFixe.count=").append(fixeLineCount).append(", ");
        }

        if(!TextUtils.isEmpty(whiteLabel)) {
            string.append("marqueBlanche=").append(whiteLabel).append(", ");
        }

        if(!TextUtils.isEmpty(whiteLabelTechno)) {
            string.append("marqueBlancheTechno=").append(whiteLabelTechno).append(", ");
        }

        string.append("isOtt=").append(ott).append(", ");
        if(!TextUtils.isEmpty(ottId)) {
            string.append("idOtt=").append(ottId).append(", ");
        }


        string.append("isSrr=").append(srr).append(", ");
        string.append("}");
        return string.toString();
    }


    @Override
    public boolean equals(Object o) {

        // Two profiles are equal when their classes match and both last and first names match,
        // with null equal to null. Email, msisdn and every other field are ignored.
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        UserProfile profile = (UserProfile) o;
        if (!TextUtils.equals(getLastName(), profile.getLastName()))
            return false;
        if (!TextUtils.equals(getFirstName(), profile.getFirstName()))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal profiles hash alike. For example, both
        // names null give 0.
        int result = lastName != null ? lastName.hashCode() : 0;
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        return result;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Boxes the primitive flag, so the result is never null.
     */
    public Boolean getWholesale() {
        return wholesale;
    }

    /**
     * Without a white label, the result is the wholesale flag. With one, a non-empty techno gives
     * true only for fttb in any letter case and false for anything else, while an empty techno
     * falls back to wholesale.
     */
    public Boolean getFtth() {

        if (!hasWhiteLabel()) {
            return wholesale;
        } else {

            if (!TextUtils.isEmpty(whiteLabelTechno)) {
                if (whiteLabelTechno.toLowerCase().equalsIgnoreCase("fttb")) {
                    return true;
                }
            } else {
                return wholesale;
            }

            return false;
        }
    }

    public Boolean getCollab() {
        return collab;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getCrmId() {
        return crmId;
    }

    public String getProfilePassword() {
        return profilePassword;
    }

    public String getProfileToken() {
        return profileToken;
    }


    /**
     * Nombre de lignes fixes.
     *
     * @return le nombre de lignes fixes
     */
    public int getFixeLineCount() {
        return fixeLineCount;
    }

    /**
     * Nombre de lignes mobiles.
     *
     * @return le nombre de lignes mobiles
     */
    public int getMobileLineCount() {
        return mobileLineCount;
    }

    public boolean hasWhiteLabel() {
        return !TextUtils.isEmpty(whiteLabel);
    }

    public String getWhiteLabel() {
        return whiteLabel;
    }

    public boolean isOtt() {
        return ott;
    }

    public String getOttId() {
        return ottId;
    }

    public boolean isSrr() {
        return srr;
    }

    /**
     * builder de UserProfile.
     */
    public static UserProfileBuilder newBuilder() {
        return new UserProfileBuilder();
    }

    /**
     * builder de UserProfile.
     */
    public static class UserProfileBuilder {
        /**
         * The one instance that build returns. Setters used after build still change the profile
         * already handed out, and repeated build calls return the same object.
         */
        private UserProfile profile = new UserProfile();

        protected UserProfileBuilder() {
        }

        public UserProfile build() {
            return profile;
        }

        /**
         * Définir la date de dernière mise à jours à maintenant
         *
         * @return le builder.
         */
        public UserProfileBuilder setLastUpdateNow() {
            // Stores wall-clock milliseconds, from which toString computes the profile's age.
            // Leaving it unset keeps 0, which toString hides.
            profile.lastUpdate = System.currentTimeMillis();
            return this;
        }

        /**
         * Définir le prénom de l'abonné.
         *
         * @param firstName le prénom
         * @return le builder.
         */
        public UserProfileBuilder setFirstName(String firstName) {
            profile.firstName = firstName;
            return this;
        }

        /**
         * Définir le nom de l'abonné.
         *
         * @param lastname le nom
         * @return le builder.
         */
        public UserProfileBuilder setLastName(String lastname) {
            profile.lastName = lastname;
            return this;
        }

        /**
         * Définir l'email de l'abonné.
         *
         * @param email l'email
         * @return le builder.
         */
        public UserProfileBuilder setEmail(String email) {
            profile.email = email;
            return this;
        }

        /**
         * Unboxes its argument, so null throws NullPointerException. setCollab and setMobile
         * behave the same way.
         */
        public UserProfileBuilder setWholesale(Boolean wholesale) {
            profile.wholesale = wholesale;
            return this;
        }

        public UserProfileBuilder setCollab(Boolean collab) {
            profile.collab = collab;
            return this;
        }

        public UserProfileBuilder setMsisdn(String msisdn) {
            profile.msisdn = msisdn;
            return this;
        }

        public UserProfileBuilder setCrmId(String crmId) {
            profile.crmId = crmId;
            return this;
        }

        public UserProfileBuilder setProfilePassword(String profilePassword) {
            profile.profilePassword = profilePassword;
            return this;
        }

        public UserProfileBuilder setProfileToken(String profileToken) {
            profile.profileToken = profileToken;
            return this;
        }

        public UserProfileBuilder setMobile(Boolean mobile) {
            profile.mobile = mobile;
            return this;
        }

        /**
         * Call once per fixed line. There is no setter, so each new builder's profile starts
         * counting from 0.
         */
        public UserProfileBuilder incrementFixeLineCount() {
            profile.fixeLineCount += 1;
            return this;
        }

        public UserProfileBuilder incrementMobileLineCount() {
            profile.mobileLineCount += 1;
            return this;
        }

        public UserProfileBuilder setOtt(boolean ott) {
            profile.ott = ott;
            return this;
        }

        public UserProfileBuilder setOttId(String ottId) {
            profile.ottId = ottId;
            return this;
        }

        public UserProfileBuilder setSrr(final boolean srr) {
            profile.srr = srr;
            return this;
        }
    }
}
