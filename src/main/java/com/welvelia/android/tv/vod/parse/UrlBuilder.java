/*
 * Builds request URLs for the VOD web service. Each public method appends a command name and
 * langId=-2 to the given base URL, then the store and catalog ids of the provider, then its own
 * query parameters. Commands tied to a user also add a token, which appendTokenParams fetches
 * through AccountService2; this can throw AccountException. Order and playback commands add device
 * data from AppContext, and playback commands add a bearer type. Only the product list and product
 * detail builders turn a missing-account error into a URL without a token.
 */
package com.welvelia.android.tv.vod.parse;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AccountService2.AccountException;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.vod.cache2.VodStoreInfo;

import java.net.URLEncoder;

public class UrlBuilder {
    /**
     * Logger.
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(UrlBuilder.class);

    /**
     * Returns an empty string when source is null, so the request carries no token. For FIXE and
     * MOBILE it first requires the matching offer and then fetches its token, so failures in
     * either call propagate. The command name is only used to label the exception thrown for any
     * other kind.
     */
    private static String appendTokenParams(AccountService2 accountService, ServiceInfo2.Kind source, String command) throws AccountService2.AccountException {
        StringBuffer url = new StringBuffer();

        if (source != null) {
            Subscription sub;
            AuthToken token;
            switch (source) {
                case FIXE:
                    sub = accountService.requireOffer(ServiceInfo2.Kind.FIXE);
                    token = accountService.fetchAccountInfo(sub);
                    // A fixed-line subscription whose source is NC sends its token as tokenNC, and
                    // any other fixed-line subscription sends it as token.
                    if (sub.getSource() == ServiceInfo2.Source.NC) {
                        url.append("&tokenNC=").append(StringUtils.urlEncode(token.getToken()));
                    } else {
                        url.append("&token=").append(StringUtils.urlEncode(token.getToken()));
                    }
                    break;

                case MOBILE:
                    sub = accountService.requireOffer(ServiceInfo2.Kind.MOBILE);
                    token = accountService.fetchAccountInfo(sub);
                    url.append("&tokenMobile=").append(StringUtils.urlEncode(token.getToken()));
                    break;

                default:
                    throw new AccountException(AccountException.NO_ACCOUNT, command);
            }
        }

        return url.toString();
    }

    private static String appendStoreParams(VodTypes.Provider provider) {
        // The provider's ids are appended without URL encoding.
        return "&storeId=" + VodStoreInfo.getProviderId(provider) + "&catalogId=" + VodStoreInfo.getCatalogId(provider);
    }

    /**
     * Ajout des informations de terminal à l'appel WS.
     *
     * @param appContext Contexte applicatif
     */
    private static String appendDeviceParams(AppContext appContext) {
        // Each value is encoded with the one-argument URLEncoder.encode, which throws
        // NullPointerException on null, so AppContext must supply all three values.
        String deviceId = appContext.getDeviceId();
        String deviceName = appContext.getLocale();
        String deviceOs = appContext.getUserToken();
        return "&deviceId=" + URLEncoder.encode(deviceId)
                + "&deviceName=" + URLEncoder.encode(deviceName)
                + "&deviceOS=" + URLEncoder.encode(deviceOs);
    }

    /**
     * The command name is appended directly to vodServiceUrl, so the base URL must already end
     * with its path separator, as in every builder here.
     */
    public static final String salesCatalogDisplayUrl(String vodServiceUrl, VodTypes.Provider provider, String date) {
        final StringBuffer url = new StringBuffer();

        url.append(vodServiceUrl).append("mSalesCatalogDisplayView?langId=-2");
        url.append(appendStoreParams(provider));

        // A null or empty date leaves out the date parameter, and a non-empty date is appended
        // without encoding.
        if (!TextUtils.isEmpty(date)) {
            url.append("&date=").append(date);
        }

        return url.toString();
    }

    public static final String catalogSearchUrl(String vodServiceUrl, String useCase,
                                                VodTypes.Provider provider) {
        final StringBuffer url = new StringBuffer();

        url.append(vodServiceUrl).append("mCatalogSearch?langId=-2");
        url.append(appendStoreParams(provider));
        // The search term is URL-encoded, and a null term makes URLEncoder.encode throw.
        url.append("&searchTerm=").append(URLEncoder.encode(useCase));

        return url.toString();
    }

    public static final String catalogSearchByIdUrl(String vodServiceUrl, String id,
            VodTypes.Provider provider) {
        final StringBuffer url = new StringBuffer();

        url.append(vodServiceUrl).append("mCatalogSearch?langId=-2");
        url.append(appendStoreParams(provider));
        // The id is also URL-encoded, under the same command as the term search.
        url.append("&id=").append(URLEncoder.encode(id));

        return url.toString();
    }

    public static final String eSpotDisplayUrl(String vodServiceUrl, String categoryId, int nb,
                                               VodTypes.Provider provider) {
        final StringBuffer url = new StringBuffer();

        url.append(vodServiceUrl).append("mESpotDisplay?langId=-2");
        url.append(appendStoreParams(provider));
        // The category id string is sent as given; nb becomes the count, for example nb 10 gives
        // "&count=10".
        url.append("&categoryIds=").append(categoryId);
        url.append("&count=").append(nb);

        return url.toString();
    }

    public static final String productListUrl(String vodServiceUrl, AccountService2 accountService,
                                              ServiceInfo2.Kind source, String categId,
                                              VodTypes.Provider provider)
            throws AccountException {
        // The token is appended last, so an AccountException can only come from that step, and the
        // partial buffer is then discarded.
        try {
            final StringBuffer url = new StringBuffer();
            url.append(vodServiceUrl).append("mProductListView?langId=-2");
            url.append(appendStoreParams(provider));
            url.append("&categoryId=").append(categId);
            url.append("&all=true");
            url.append(appendTokenParams(accountService, source, "mProductListView"));

            return url.toString();

        } catch (AccountException e) {
            // Only the three no-account error types lead to a URL without a token, which otherwise
            // has the same parameters; any other account error is rethrown to the caller.
            if (e.getErrorType().equals(AccountException.NO_ACCOUNT_FIXE)
                    || e.getErrorType().equals(AccountException.NO_ACCOUNT_MOBILE)
                    || e.getErrorType().equals(AccountException.NO_ACCOUNT)) {
                final StringBuffer url = new StringBuffer();
                url.append(vodServiceUrl).append("mProductListView?langId=-2");
                url.append(appendStoreParams(provider));
                url.append("&categoryId=").append(categId);
                url.append("&all=true");
                return url.toString();

            } else {
                throw e;
            }
        }
    }

    public static final String productDataDisplayUrl(String vodServiceUrl,
                                                     AccountService2 accountService,
                                                     ServiceInfo2.Kind source, String ean,
                                                     VodTypes.Provider provider)
            throws AccountException {
        // Follows the same fallback pattern as productListUrl: a no-account error gives the same
        // URL without a token.
        try {
            final StringBuffer url = new StringBuffer();
            url.append(vodServiceUrl).append("mProductDataDisplayView?langId=-2");
            url.append(appendStoreParams(provider));
            url.append("&productId=").append(ean);
            url.append(appendTokenParams(accountService, source, "mProductDataDisplayView"));

            return url.toString();

        } catch (AccountException e) {
            if (e.getErrorType().equals(AccountException.NO_ACCOUNT_FIXE)
                    || e.getErrorType().equals(AccountException.NO_ACCOUNT_MOBILE)
                    || e.getErrorType().equals(AccountException.NO_ACCOUNT)) {
                final StringBuffer url = new StringBuffer();
                url.append(vodServiceUrl).append("mProductDataDisplayView?langId=-2");
                url.append(appendStoreParams(provider));
                url.append("&productId=").append(ean);

                return url.toString();

            } else {
                throw e;
            }
        }
    }

    /**
     * Unlike the product builders, there is no fallback here: any AccountException, including a
     * missing account, propagates.
     */
    public static final String customInterestItemAddUrl(String vodServiceUrl,
                                                        AccountService2 accountService,
                                                        ServiceInfo2.Kind source, String ean,
                                                        VodTypes.Provider provider)
            throws AccountException {
        final StringBuffer url = new StringBuffer();
        url.append(vodServiceUrl).append("mCustomInterestItemAdd?langId=-2");
        url.append(appendStoreParams(provider));
        url.append("&catEntryId=").append(ean);
        url.append(appendTokenParams(accountService, source, "mCustomInterestItemAdd"));

        return url.toString();
    }

    public static final String customInterestItemDeleteUrl(String vodServiceUrl,
                                                           AccountService2 accountService,
                                                           ServiceInfo2.Kind source, String ean,
                                                           VodTypes.Provider provider)
            throws AccountException {
        final StringBuffer url = new StringBuffer();
        url.append(vodServiceUrl).append("mCustomInterestItemDelete?langId=-2");
        url.append(appendStoreParams(provider));
        url.append("&catEntryId=").append(ean);
        url.append(appendTokenParams(accountService, source, "mCustomInterestItemDelete"));

        return url.toString();
    }

    /**
     * The token is the only user-specific parameter here, so a null source gives a URL with no
     * user data.
     */
    public static final String interestDataDisplayUrl(String vodServiceUrl,
                                                      AccountService2 accountService,
                                                      ServiceInfo2.Kind source,
                                                      VodTypes.Provider provider)
            throws AccountException {
        final StringBuffer url = new StringBuffer();
        url.append(vodServiceUrl).append("mInterestDataDisplayView?langId=-2");
        url.append(appendStoreParams(provider));
        url.append(appendTokenParams(accountService, source, "mInterestDataDisplayView"));

        return url.toString();
    }

    public static final String mesLocationsUrl(String vodServiceUrl,
                                               AccountService2 accountService,
                                               ServiceInfo2.Kind source,
                                               VodTypes.Provider provider)
            throws AccountException {
        final StringBuffer url = new StringBuffer();
        url.append(vodServiceUrl).append("mMesLocations?langId=-2");
        url.append(appendStoreParams(provider));
        url.append(appendTokenParams(accountService, source, "mMesLocations"));
        // version=2 comes after the token parameters, as in mesOffresUrl.
        url.append("&version=2");

        return url.toString();
    }

    public static final String mesOffresUrl(String vodServiceUrl, AccountService2 accountService,
                                            ServiceInfo2.Kind source, VodTypes.Provider provider)
            throws AccountException {
        final StringBuffer url = new StringBuffer();
        url.append(vodServiceUrl).append("mMesOffres?langId=-2");
        url.append(appendStoreParams(provider));
        url.append(appendTokenParams(accountService, source, "mMesOffres"));
        url.append("&version=2");

        return url.toString();
    }

    public static final String customOrderItemAddUrl(String vodServiceUrl, AccountService2 accountService,
                                                     AppContext appContext, ServiceInfo2.Kind source,
                                                     String offerId, VodTypes.Provider provider)
            throws AccountException {
        final StringBuffer url = new StringBuffer();

        // Device parameters are appended before the token, so a token failure is raised only after
        // AppContext has been read.
        url.append(vodServiceUrl).append("mCustomOrderItemAdd?langId=-2");
        url.append(appendStoreParams(provider));
        url.append("&offerId=").append(offerId);
        url.append(appendDeviceParams(appContext));
        url.append(appendTokenParams(accountService, source, "mCustomOrderItemAdd"));

        return url.toString();
    }

    public static final String customOrderCancelUrl(String vodServiceUrl, AccountService2 accountService,
                                                    ServiceInfo2.Kind source, String orderId,
                                                    VodTypes.Provider provider)
            throws AccountException {
        final StringBuffer url = new StringBuffer();
        url.append(vodServiceUrl).append("mCustomOrderCancel?langId=-2");
        url.append(appendStoreParams(provider));
        url.append("&orderId=").append(orderId);
        url.append(appendTokenParams(accountService, source, "mCustomOrderCancel"));

        return url.toString();
    }

    public static final String customOrderPrepareUrl(String vodServiceUrl, AccountService2 accountService,
                                                     ServiceInfo2.Kind source, String orderId,
                                                     VodTypes.Provider provider)
            throws AccountException {
        final StringBuffer url = new StringBuffer();
        url.append(vodServiceUrl).append("mCustomOrderPrepare?langId=-2");
        url.append(appendStoreParams(provider));
        url.append("&orderId=").append(orderId);
        url.append(appendTokenParams(accountService, source, "mCustomOrderPrepare"));

        return url.toString();
    }

    public static final String streamingUrl(String vodServiceUrl, AccountService2 accountService,
                                            ServiceInfo2.Kind source, String offerId, String format,
                                            VodTypes.Provider provider)
            throws AccountException {
        final StringBuffer url = new StringBuffer();
        url.append(vodServiceUrl).append("mGetStreamingUrl?langId=-2");
        url.append(appendStoreParams(provider));
        // The value passed as offerId is sent under the parameter name orderId.
        url.append("&orderId=").append(offerId);
        // The protocol parameter is added only when format is non-empty, and it is not encoded.
        if (StringUtils.isNotEmpty(format)) {
            url.append("&").append("protocol").append("=").append(format);
        }
        url.append(appendTokenParams(accountService, source, "mGetStreamingUrl"));

        return url.toString();
    }

    public static final String reOrderUrl(String vodServiceUrl, AccountService2 accountService,
                                          AppContext appContext, ServiceInfo2.Kind source,
                                          String productId, VodTypes.Provider provider)
            throws AccountException {
        final StringBuffer url = new StringBuffer();

        // Uses the same sequence as customOrderItemAddUrl, but identifies the product by
        // productId.
        url.append(vodServiceUrl).append("mReOrder?langId=-2");
        url.append(appendStoreParams(provider));
        url.append("&productId=").append(productId);
        url.append(appendDeviceParams(appContext));
        url.append(appendTokenParams(accountService, source, "mReOrder"));

        return url.toString();
    }

    public static String startPlayUrl(String vodServiceUrl, AccountService2 accountService,
                                      AppContext appContext, ServiceInfo2.Kind source,
                                      VodTypes.Provider provider, String orderId)
            throws AccountException {
        final StringBuffer url = new StringBuffer();

        url.append(vodServiceUrl).append("mStartPlay?langId=-2");
        url.append(appendStoreParams(provider));
        url.append("&orderId=").append(orderId);
        // The bearer value comes from the platform's network type, between the order id and the
        // device parameters.
        url.append(bearerParam(appContext.getPlatformType()));
        url.append(appendDeviceParams(appContext));
        url.append(appendTokenParams(accountService, source, "mStartPlay"));

        return url.toString();
    }

    public static final String stopPlayUrl(String vodServiceUrl, AccountService2 accountService,
                                           AppContext appContext, ServiceInfo2.Kind source,
                                           VodTypes.Provider provider, String orderId)
            throws AccountException {
        final StringBuffer url = new StringBuffer();

        // stopPlayUrl builds the same parameters in the same order as startPlayUrl and differs
        // only in the command name.
        url.append(vodServiceUrl).append("mStopPlay?langId=-2");
        url.append(appendStoreParams(provider));
        url.append("&orderId=").append(orderId);
        url.append(bearerParam(appContext.getPlatformType()));
        url.append(appendDeviceParams(appContext));
        url.append(appendTokenParams(accountService, source, "mStopPlay"));

        return url.toString();
    }

    /**
     * WIFI and ETHERNET both report WIFI, and MOBILE_4G reports 4G; every other network type
     * reports UMTS. A null type throws NullPointerException in the switch.
     */
    private static String bearerParam(SFRCommonType.NetworkType type) {
        switch (type) {
            case WIFI:
            case ETHERNET:
                return "&bearer=WIFI";
            case MOBILE_4G:
                return "&bearer=4G";
            default:
                return "&bearer=UMTS";
        }
    }
}
