/*
 * Builds the query string that authenticates a cast session. buildCastQuery reads the stream's
 * offer type, fetches the matching subscription from the account service, and derives a token
 * type, an optional account id and an SSO token from it. It then passes these, with client values
 * from the app context, to buildQueryString. That method appends the parameters in a fixed order
 * and rejects missing required ones. Both methods are static and share no state, and every failure
 * reaches the caller as a ServiceException.
 */
package com.welvelia.android.tv.root.cast;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.core.ProviderDescriptor;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.user.UserProfile;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder du token de cast
 * <pre>
 * deviceId=&lt;ID_SERIAL>&deviceName=&lt;NAME>&deviceType=&lt;MOBILE|TABLETTE>&osName=Android&osVersion=&lt;STRING>&resolution=&lt;HEIGHTxWIDTH>&description=Android
 * [+ &entitlementId=&lt;ID>][+ &type=LIVEOTT][+ &appId=&lt;APP_ID>][+ &accountId=&lt;ACCOUNT>]&tokenType=&lt;TOKEN_TYPE>&tokenSSO=&lt;TOKEN_SSO>[+ &prefetch=&lt;true|false>]
 * -
 *  &lt;ID>         : obligatoire pour les contenus SVOD / OTG_VOD_EXO
 *  &lt;TOKEN_TYPE> : castoken, castokenmobile ou nctoken
 * </pre>
 */
public class CastTokenBuilder {
    
    // Logger
    private static final Logger logger = LoggerFactory.getLogger(CastTokenBuilder.class);
    
    /**
     * Construit la chaine d'auth pour le service de CAST pour une session donnée
     * @return la query string d'authentification
     * @throws ServiceException si les informations de compte sont incomplètes
     */
    public static String buildCastQuery(ConfigProvider p_Config, SFRStream p_Stream, Boolean p_Prefetch) throws ServiceException {
        
        // Each branch of the offer-type switch sets these. accountTokenId can stay null for a
        // white-label fixed account or an NC account, and then accountId is left out of the query.
        // A null crossTokenType makes buildQueryString throw.
        String crossTokenType = null;
        String accountTokenId = null;
        
        // Récupération du service de gestion des comptes
        AccountService2 s = p_Config.getServiceProvider().getAccountService();
        
        // CrossToken
        String crossTokenSSO = null;
        
        // EntitlementId
        String entitlementId = p_Stream.getExtra(SFRStream.StreamParams.entitlementIdKey);
        
        // Client Info
        String appId = p_Config.getServiceProvider().getAppContext().getService(ProviderDescriptor.class).value;
        // These three app-context values are passed by position to buildQueryString as its
        // deviceId, deviceName and osVersion arguments, and they are appended without encoding.
        String serial = p_Config.getServiceProvider().getAppContext().getDeviceId();
        String name = p_Config.getServiceProvider().getAppContext().getLocale();
        String osVersion = p_Config.getServiceProvider().getAppContext().getUserToken();
        
        // Contrôle du type de compte à utiliser selon la source du contenu
        ServiceInfo2.Kind accountType = p_Stream.getOfferType();
        // This check runs before the switch because switching on a null enum throws a
        // NullPointerException instead of the ServiceException that callers handle.
        if (accountType == null) {
            throw new ServiceException(ServiceException.drmBadCustomdata, "Implementation issue : No account type for stream");
        }
        switch (p_Stream.getOfferType()) {
            case FIXE:
                // Récupération du compte fixe
                try {
                    // requireOffer may throw AccountException. The catch below handles only
                    // NO_ACCOUNT_FIXE, by falling back to the OTT subscription, and rethrows every
                    // other error.
                    Subscription account = s.requireOffer(ServiceInfo2.Kind.FIXE);
                    switch(account.getSource()) {
                        case SFR_ACCOUNT:
                            // Compte SFR Account
                            // Récupération du profil associé au compte
                            UserProfile profile = account.getBundle().findByClass(UserProfile.class);
                            // The account id for an SFR fixed account is chosen in this order: a
                            // non-empty CRM id wins; if there is none, an OTT profile must supply
                            // an OTT id; otherwise a white label must be present and no account id
                            // is sent. Example: an empty CRM id, isOtt true and OTT id "A1" give
                            // accountId A1 with castoken.
                            if (profile == null || StringUtils.isEmpty(profile.getCrmId())) {
                                // Pas de CRM-ID
                                if (profile != null && profile.isOtt()) {
                                    // Compte ott
                                    if (TextUtils.isEmpty(profile.getOttId())) {
                                        throw new ServiceException(ServiceException.drmBadCustomdata, "Implementation issue : No OTT_ID for " + ServiceInfo2.Kind.FIXE.name() + " but really is OTT");
                                    }
                                    accountTokenId = profile.getOttId();
                                    crossTokenType = "castoken";
                                } else if (profile == null || TextUtils.isEmpty(profile.getWhiteLabel())) {
                                    throw new ServiceException(ServiceException.drmBadCustomdata, "Implementation issue : No CRM_ID and Not MARQUE_BLANCHE for " + ServiceInfo2.Kind.FIXE.name());
                                } else {
                                    // Marque Blanche
                                    crossTokenType = "castoken";
                                }
                            } else {
                                accountTokenId = profile.getCrmId();
                                crossTokenType = "castoken";
                            }
                            break;
                        // NC accounts get the nctoken type and never set an account id.
                        case NC:
                            // Compte NC
                            crossTokenType = "nctoken";
                            break;
                        default:
                            throw new ServiceException(ServiceException.drmBadCustomdata, "Unknown provider " + account.getSource().name());
                    }
                    // This line is reached for the SFR_ACCOUNT and NC sources only, because the
                    // default branch throws first. The SSO token comes from the subscription that
                    // was just resolved.
                    crossTokenSSO = s.fetchAccountInfo(account).getToken();
                    
                } catch (AccountService2.AccountException e) {
                    // Si on n'a pas de compte FIXE, cela veut peut-être dire que l'on a un compte OTT !
                    if(e.getErrorType().equals(AccountService2.AccountException.NO_ACCOUNT_FIXE)) {
                        // The fallback covers a user who has no fixed subscription but holds an
                        // OTT one.
                        Subscription account = s.requireOffer(ServiceInfo2.Kind.OTT);
                        // Checking profile
                        UserProfile profile = account.getBundle().findByClass(UserProfile.class);
                        // The fallback needs a profile that is flagged OTT and has an OTT id. The
                        // error message names FIXE because the stream asked for a fixed offer.
                        if (profile == null || !profile.isOtt() || TextUtils.isEmpty((profile.getOttId()))) {
                            throw new ServiceException(ServiceException.drmBadCustomdata, "Implementation issue : No OTT_ID for " + ServiceInfo2.Kind.FIXE.name() + " but really is OTT");
                        } else {
                            // Compte OTT
                            accountTokenId = profile.getOttId();
                            crossTokenType = "castoken";
                            crossTokenSSO = s.fetchAccountInfo(account).getToken();
                            // This break leaves the offer-type switch directly, so the break after
                            // the catch block is not reached on this path.
                            break;
                        }
                    } else {
                        // Sinon on relance l'erreur
                        throw e;
                    }
                }
                break;
            case OTT:
                // OTT streams use the OTT id as the account id and the same castoken type as fixed
                // accounts.
                Subscription account = s.requireOffer(ServiceInfo2.Kind.OTT);
                UserProfile profile = account.getBundle().findByClass(UserProfile.class);
                if (profile == null || StringUtils.isEmpty(profile.getOttId())) {
                    throw new ServiceException(ServiceException.drmBadCustomdata, "Implementation issue : No OTT_ID for " + ServiceInfo2.Kind.OTT.name());
                }
                accountTokenId = profile.getOttId();
                crossTokenType = "castoken";
                crossTokenSSO = s.fetchAccountInfo(account).getToken();
                break;
            case MOBILE:
                // Mobile streams identify the account by its MSISDN and use castokenmobile, the
                // only branch that produces that type.
                Subscription mobileAccount = s.requireOffer(ServiceInfo2.Kind.MOBILE);
                UserProfile mobileProfile = mobileAccount.getBundle().findByClass(UserProfile.class);
                if (mobileProfile == null || StringUtils.isEmpty(mobileProfile.getMsisdn())) {
                    throw new ServiceException(ServiceException.drmBadCustomdata, "Implementation issue : No MSISDN for " + ServiceInfo2.Kind.MOBILE.name());
                }
                accountTokenId = mobileProfile.getMsisdn();
                crossTokenType = "castokenmobile";
                crossTokenSSO = s.fetchAccountInfo(mobileAccount).getToken();
                break;

            default:
                // Any Kind value other than FIXE, OTT and MOBILE ends here.
                throw new ServiceException(ServiceException.drmBadCustomdata, "Implementation issue : Unknown  " + accountType.name());
        }
        
        // Construction de la chaine
        return buildQueryString(p_Config.getServiceProvider().getService(AppContext.class).getApplication(),
                serial, name, osVersion, entitlementId, crossTokenType, crossTokenSSO, p_Stream.getContentType(), appId, accountTokenId, p_Prefetch);
    }
    
    /**
     * Méthode qui génère la query string pour l'authentification CAST
     * @return la query string
     * @throws ServiceException si un paramètre obligatoire est absent
     */
    private static String buildQueryString(Context p_Context,
                                           String deviceId,
                                           String deviceName,
                                           String osVersion,
                                           String p_EntitlementId,
                                           String tokenType,
                                           String tokenSSO,
                                           SFRStream.ContentType contentType,
                                           String appId,
                                           String accountId,
                                           Boolean prefetch
                                           ) throws ServiceException{

        // The resolution puts height first. Example: a screen 720 pixels wide and 1280 pixels high
        // gives "1280x720".
        Resources rc = p_Context.getResources();
        DisplayMetrics met = rc.getDisplayMetrics();
        // 720x1280
        String resolution = met.heightPixels + "x" + met.widthPixels;
        
        // Parameters are appended in the order given in the class documentation, each after an
        // ampersand except the first. No value is URL-encoded.
        StringBuffer sb = new StringBuffer();
        
        // Paramètres du device
        sb.append("deviceId=").append(deviceId);
        sb.append("&deviceName=").append(deviceName);
        // Tablet detection chooses between TABLETTE and MOBILE, so the other DeviceType constants
        // never appear in this query.
        if(SystemBarPadding.isTablet(p_Context)) {
        	sb.append("&deviceType=").append(DeviceType.TABLETTE.name());
        } else {
            sb.append("&deviceType=").append(DeviceType.MOBILE.name());   
        }

        sb.append("&osName=").append("Android");
        sb.append("&osVersion=").append(osVersion);
        sb.append("&resolution=").append(resolution);
        sb
        .append("&description=").append("Android");
        
        // entitlementId obligatoire pour les contenus VOD
        if(p_EntitlementId != null) {
            // The entitlement id is sent whenever it is present, whatever the content type.
            sb.append("&entitlementId=").append(p_EntitlementId);
        } else {
            // Without an entitlement id, SVOD and OTG_VOD_EXO content fails with the dedicated
            // no-entitlement error code. Every other content type continues with no entitlementId
            // parameter.
            switch (contentType) {
                case SVOD:
                case OTG_VOD_EXO:
                    throw new ServiceException(ServiceException.drmBadCustomdataNoEntitlement, "entitlementId is required for .*VOD contents");
            }
        }
        
        // Paramètre différent pour le direct
        switch (contentType) {
            // Live, live-restart and replay content all add type=LIVEOTT. Other content types add
            // no type parameter.
            case LIVE:
            case LIVE_RESTART:
            case REPLAY:
                sb.append("&type=").append("LIVEOTT");
                break;
            default:
                break;
        }
    
        // Paramètres optionnels
        if(appId != null) {
            // A null appId is omitted, but an empty string is still appended as "&appId=".
            sb.append("&appId=").append(appId);
        }
        if(accountId != null) {
            sb.append("&accountId=").append(accountId);
        }

        // paramètres obligatoires
        if(TextUtils.isEmpty(tokenType)) {
            // The required checks come after the earlier parameters, so a failure here discards
            // the partly built buffer. The tokenType check and the SSO check report the same
            // message.
            throw new ServiceException(ServiceException.drmBadCustomdata, "No tokenSSO available for CustomData");
        }
        sb.append("&tokenType=").append(tokenType);
        if(TextUtils.isEmpty(tokenSSO)) {
            // A null or empty SSO token is rejected, so a successful result always contains
            // tokenSSO, followed at most by prefetch.
            throw new ServiceException(ServiceException.drmBadCustomdata, "No tokenSSO available for CustomData");
        }
        sb.append("&tokenSSO=").append(tokenSSO);

        // Paramètre optionnel
        if (prefetch != null) {
            // Prefetch is sent only when the caller passes a non-null Boolean. For example,
            // Boolean.FALSE yields "&prefetch=false".
            sb.append("&prefetch=").append(Boolean.toString
                    (prefetch.booleanValue()));
        }
        
        // The result begins directly with "deviceId=" and has no leading question mark.
        return sb.toString();
    }

    /**
     * Types de device pour le CAST
     */
    public static enum DeviceType {
        /**
         * Only MOBILE and TABLETTE are produced by buildQueryString.
         */
        STB,
        MOBILE,
        PC,
        TABLETTE,
        OTT
    }
    
}
