package com.welvelia.android.tv.devices.service.xml;

import com.welvelia.android.tv.devices.ServiceConfig;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.service.AccountService2;

public class AuthUrlBuilder {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(AuthUrlBuilder.class);

    /**
     * Each URL is baseUrl, a method name, a fixed langId, the store and catalog ids from
     * ServiceConfig.environment, and a token parameter chosen by service kind. The token comes
     * from the account service, which fetches the account info for the offer of that kind.
     */
    public static final String getListAttachedDevicesUrl (String baseUrl, AccountService2 accountService, ServiceInfo2.Kind type) throws AccountService2.AccountException {
        return baseUrl
                + "mListAttachedDevicesAuthent"
                + "?langId=-2"
                + buildStoreParams ()
                + buildAuthentToken (accountService, type, "mListAttachedDevicesAuthent");
        
    }
    
    /**
     * deviceId is appended as given, without the URL encoding applied to token values.
     */
    public static final String getDestroyDeviceUrl (String baseUrl, AccountService2 accountService, ServiceInfo2.Kind type, String deviceId) throws AccountService2.AccountException {
        return baseUrl
                + "mDestroyDeviceAuthent"
                + "?langId=-2"
                + buildStoreParams ()
                + "&deviceId="
                + deviceId
                + buildAuthentToken (accountService, type, "mDestroyDeviceAuthent");
    }
    
    /**
     * A null kind adds no token parameter and yields an empty string. MOBILE adds tokenMobile, OTT
     * adds token, and FIXE adds tokenNC when the offer's source is NC and token otherwise. Any
     * other kind throws NO_ACCOUNT naming the method. Token values are URL-encoded.
     */
    private static String buildAuthentToken (AccountService2 accountService, ServiceInfo2.Kind type, String methodName) throws AccountService2.AccountException {
        StringBuffer ret = new StringBuffer ();
        if(type != null){
            switch (type) {
            case MOBILE:
                AuthToken t = accountService.fetchAccountInfo(accountService.requireOffer(ServiceInfo2.Kind.MOBILE));
                ret.append ("&tokenMobile=").append (StringUtils.urlEncode (t.getToken()));
                break;
                
            case OTT:
                AuthToken t2 = accountService.fetchAccountInfo(accountService.requireOffer(ServiceInfo2.Kind.OTT));
                ret.append ("&token=").append (StringUtils.urlEncode (t2.getToken()));
                break;
                
            case FIXE:
                Subscription s = accountService.requireOffer(ServiceInfo2.Kind.FIXE);
                AuthToken t3 = accountService.fetchAccountInfo (s);
                if (s.getSource() == ServiceInfo2.Source.NC)
                    ret.append ("&tokenNC=").append (StringUtils.urlEncode (t3.getToken()));
                else
                    ret.append ("&token=").append (StringUtils.urlEncode (t3.getToken()));
                break;

            default:
                throw new AccountService2.AccountException (AccountService2.AccountException.NO_ACCOUNT, methodName);
            }
        }
        return ret.toString();
    }
    
    /**
     * Reads environment at each call, so a change to ServiceConfig shows up in the next URL; a
     * null environment fails with a NullPointerException.
     */
    private static String buildStoreParams () {
        return "&storeId="
                + ServiceConfig.environment.storeId
                + "&catalogId="
                + ServiceConfig.environment.catalogId;
    }
}
