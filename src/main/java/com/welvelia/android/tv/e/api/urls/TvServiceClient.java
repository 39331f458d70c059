/*
 * Builds web-service URLs for account, settings, stream token and option calls, runs each through
 * ResponseParser with a call-specific SAX handler, and returns what the handler collected. Most
 * calls first turn the user's subscriptions into access query parameters via buildTokenParams or
 * buildAccessParams, which pick one access mode from whichever fixe, mobile and OTT tokens exist.
 * Each try block records a report event of its call type: SUCCESS after parsing, or FAILURE with
 * the ServiceException before rethrowing it. Parameter building runs before those try blocks, so
 * its errors leave no report event.
 */
package com.welvelia.android.tv.e.api.urls;

import com.welvelia.android.tv.core.LoggerHolder;
import com.welvelia.android.tv.epg.cache.parser.EsgSettingsParser;
import com.welvelia.android.tv.epg.cache.parser.ResponseParser;
import com.welvelia.android.tv.e.options.ContentRights;
import com.welvelia.android.tv.epg.webservice.OptionsParser;
import com.welvelia.android.tv.epg.webservice.StreamUrlParser;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.esg.AppSettings;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.user.UserProfile;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ServiceException;

import java.util.ArrayList;
import java.util.List;

public class TvServiceClient extends UrlBuilder {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TvServiceClient.class);

    public enum ProductSection {
        BARAKA, EPG, GENRESTV, LIVE, SKINS, SELFCARE
    }

    /**
     * Parses the token reply into a StreamUrlParser set up with the source type, content type,
     * zone and the base URL for that source. It returns the parser itself, so callers read the
     * tokens from it.
     */
    public static final StreamUrlParser requestTokens(AppContext appContext,
                                                      SFRStream.SourceType sourceType,
                                                      SFRStream.ContentType contentType, String zoneId,
                                                      String tokenUrl) throws ServiceException {
        final StreamUrlParser parser = new StreamUrlParser(sourceType,
                contentType, zoneId,
                appBaseUrlFor(appContext, sourceType));
        new ResponseParser(parser, 2, "iso-8859-1").parse(appContext, tokenUrl, null);
        // The reply is accepted only when its method name is getStreamingToken, compared ignoring
        // case; any other name raises getStreamError with a message of "getTokens(" plus the
        // content type.
        if (!parser.getMethodName().equalsIgnoreCase("getStreamingToken"))
            throw new ServiceException(ServiceException.getStreamError, "getTokens(" + contentType + ")");

        return parser;
    }

    public static AppSettings fetchApplicationSettings(AppEventListenerRegistry listenerRegistry,
                                                       AppContext appContext, AccountService2 accountService, Subscription fixeSubscription,
                                                       Subscription mobileSubscription, Subscription ottSubscription) throws ServiceException {

        // This runs before the try, so an account error here is thrown without a FAILURE event.
        String token = buildAccessParams(accountService, fixeSubscription, mobileSubscription, ottSubscription);

        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_WSAE_GET_APPLICATION_SETTINGS);
        try {
            final EsgSettingsParser parser = new EsgSettingsParser();

            String applicationSettingsUrl = applicationSettingsUrl(LoggerHolder.EpgEndpoints.APP_ID, appContext.getCountry(), token);
            new ResponseParser(parser, 0, "iso-8859-1")
                    .parse(appContext, applicationSettingsUrl, null);

            AppSettings appSettings = parser.build();
            // The success event carries the parsed offer id as its value.
            listenerRegistry.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).setValue(appSettings.getOfferId()).build());
            return appSettings;
        } catch (ServiceException e) {
            listenerRegistry.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw e;
        }
    }

    /**
     *
     * @return the user profile received in the UPS light response.
     */
    public static UserProfile fetchUps(AppEventListenerRegistry listenerRegistry, AppContext appContext,
                                       ServiceInfo2.Kind kind, AuthToken token) throws ServiceException {
        String urlParams;
        // Mobile accounts use the castokenmobile mode with a tokenMobile parameter, while fixe and
        // OTT share castoken with token. Any other kind fails with badMethodParameters before any
        // request is made.
        switch (kind) {
            case MOBILE:
                urlParams = "&access=castokenmobile&tokenMobile=";
                break;
            case FIXE:
            case OTT:
                urlParams = "&access=castoken&token=";
                break;
            default:
                throw new ServiceException(ServiceException.badMethodParameters, "Unknown account type " + kind);
        }
        // The token is URL-encoded and appended to the prefix; a FIXE account gives
        // "&access=castoken&token=" followed by the encoded token.
        return fetchUpsLight(listenerRegistry, appContext , urlParams + StringUtils.urlEncode(token.getToken()));
    }

    private static UserProfile fetchUpsLight(AppEventListenerRegistry listenerRegistry, AppContext appContext, String tokenParam) throws ServiceException {
        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_WSAE_GET_UPS_LIGHT);
        try {
            // A new handler is created per call, because its builder accumulates every field it
            // sees.
            final AccountSaxHandler accountSaxHandler = new AccountSaxHandler();
            String upsLightSettingsUrl = upsLightUrl(LoggerHolder.EpgEndpoints.APP_ID, appContext.getCountry(), tokenParam);
            new ResponseParser(accountSaxHandler, 0, "iso-8859-1")
                    .parse(appContext, upsLightSettingsUrl, null);
            UserProfile profile = accountSaxHandler.getAccount();

            listenerRegistry.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
            return profile;
        } catch (ServiceException e) {
            listenerRegistry.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw e;
        }
    }

    /**
     * Returns only the active options, so a reply with no active option gives an empty list rather
     * than an error; the kinds decide which subscriptions buildTokenParams loads.
     */
    public static final List<SFRTvOption> fetchOptions(AppEventListenerRegistry listenerRegistry,
                                                       AppContext appContext, AccountService2 accountService, final ServiceInfo2.Kind... kinds) throws ServiceException {

        final OptionsParser parser = new OptionsParser(LoggerHolder.EpgEndpoints.APP_ID);
        final ResponseParser responseParser = new ResponseParser(parser,
                2, "iso-8859-1");

        String tokenParam = buildTokenParams(accountService, kinds);

        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_WSAE_GET_OPTIONS);
        List<SFRTvOption> allOptions;
        try {
            // Options are requested for two providers at once, their ids joined by a pipe
            // character.
            String providersId = ContentRights.ProviderType.SFR.getId() + "|" + ContentRights.ProviderType.NC.getId();
            String optionsUrl = optionsUrl(LoggerHolder.EpgEndpoints.APP_ID, appContext.getCountry(), tokenParam, providersId);
            responseParser.parse(appContext, optionsUrl, null);
            allOptions = parser.getOptions();
            listenerRegistry.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
        } catch (ServiceException e) {
            listenerRegistry.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw e;
        }

        // Filtering happens after the event is tracked, so SUCCESS means the reply parsed, not
        // that any option was active.
        List<SFRTvOption> options = new ArrayList<>();
        for (SFRTvOption option : allOptions) {
            if (option.isActive()) {
                options.add(option);
            }
        }
        return options;
    }

    public static void subscribeOption(AppEventListenerRegistry listenerRegistry,
                                       AppContext appContext, AccountService2 accountService, String reference) throws ServiceException {

        // No kinds are passed, so buildTokenParams loads the fixe, mobile and OTT subscriptions.
        String tokenParam = buildTokenParams(accountService);

        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_WSAE_SUBSCRIBE_OPTION);
        try {
            final OptionsParser parser = new OptionsParser(LoggerHolder.EpgEndpoints.APP_ID);
            final ResponseParser responseParser = new ResponseParser(parser,
                    2, "iso-8859-1");

            String subscribeOptionUrl = subscribeOptionUrl(LoggerHolder.EpgEndpoints.APP_ID, appContext.getCountry(),
                    appContext.getPlatformType(), reference, tokenParam);

            // Success depends only on parse returning without a ServiceException; the options the
            // parser collects are not returned.
            responseParser.parse(appContext, subscribeOptionUrl, null);
            listenerRegistry.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
        } catch (ServiceException e) {
            listenerRegistry.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw e;
        }
    }

    public static void terminateOption(AppEventListenerRegistry listenerRegistry,
                                       AppContext appContext, AccountService2 accountService, String reference) throws ServiceException {

        // As in subscribeOption, passing no kinds loads all three subscription kinds.
        String tokenParam = buildTokenParams(accountService);

        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_WSAE_TERMINATE_OPTION);
        try {
            final OptionsParser parser = new OptionsParser(LoggerHolder.EpgEndpoints.APP_ID);
            final ResponseParser responseParser = new ResponseParser(parser,
                    2, "iso-8859-1");

            String terminateOptionUrl = terminateOptionUrl(LoggerHolder.EpgEndpoints.APP_ID, appContext.getCountry(),
                    appContext.getPlatformType(), reference, tokenParam);

            responseParser.parse(appContext, terminateOptionUrl, null);
            listenerRegistry.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
        } catch (ServiceException e) {
            listenerRegistry.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw e;
        }
    }

    /**
     * Loads the subscriptions of all kinds when no kind (or three or more) is given,
     * otherwise only the subscription of the first given kind.
     */
    public static String buildTokenParams(AccountService2 accountService, ServiceInfo2.Kind... kinds) throws AccountService2.AccountException {
        Subscription fixeSubscription = null;
        Subscription mobileSubscription = null;
        Subscription ottSubscription = null;
        // Null, empty or three-plus kinds load all three subscriptions. With one or two kinds only
        // kinds[0] counts, so (MOBILE, FIXE) loads the mobile subscription alone.
        boolean loadAll = kinds == null || kinds.length == 0 || kinds.length >= 3;
        if (loadAll) {
            fixeSubscription = accountService.findOffer(ServiceInfo2.Kind.FIXE);
            mobileSubscription = accountService.findOffer(ServiceInfo2.Kind.MOBILE);
            ottSubscription = accountService.findOffer(ServiceInfo2.Kind.OTT);
        } else {
            ServiceInfo2.Kind first = kinds[0];
            // A kind this switch does not list leaves all three subscriptions null, which
            // buildAccessParams turns into "&access=default".
            switch (first) {
                case MOBILE:
                    mobileSubscription = accountService.findOffer(ServiceInfo2.Kind.MOBILE);
                    break;
                case FIXE:
                    fixeSubscription = accountService.findOffer(ServiceInfo2.Kind.FIXE);
                    break;
                case OTT:
                    ottSubscription = accountService.findOffer(ServiceInfo2.Kind.OTT);
                    break;
            }
        }
        return buildAccessParams(accountService, fixeSubscription, mobileSubscription, ottSubscription);
    }

    /**
     * Picks one access mode by priority: fixe with mobile, then fixe, then mobile, then OTT,
     * otherwise default. A token counts as absent only when it is the AuthToken.EMPTY instance,
     * compared by reference, which is what a null subscription maps to.
     */
    public static String buildAccessParams(AccountService2 accountService, Subscription fixeSubscription,
                                           Subscription mobileSubscription, Subscription ottSubscription) throws AccountService2.AccountException {
        final StringBuffer params = new StringBuffer();

        // Each present subscription costs an account-info fetch even when its token ends up
        // unused, such as the OTT token when a fixe token exists.
        AuthToken fixeToken = fixeSubscription != null ? accountService.fetchAccountInfo(fixeSubscription) : AuthToken.EMPTY;
        AuthToken mobileToken = mobileSubscription != null ? accountService.fetchAccountInfo(mobileSubscription) : AuthToken.EMPTY;
        AuthToken ottToken = ottSubscription != null ? accountService.fetchAccountInfo(ottSubscription) : AuthToken.EMPTY;

        if (fixeToken != AuthToken.EMPTY && mobileToken != AuthToken.EMPTY) {
            // A fixe subscription with source NC switches to the NC parameter names. For example,
            // NC fixe plus mobile gives "&access=nctokencastokenmobile&tokenNC=" with the fixe
            // token and "&tokenMobile=" with the mobile token.
            if (fixeSubscription.getSource() == ServiceInfo2.Source.NC) {
                params.append("&access=").append("nctokencastokenmobile");
                params.append("&tokenNC=").append(StringUtils.urlEncode(fixeToken.getToken()));
                params.append("&tokenMobile=").append(StringUtils.urlEncode(mobileToken.getToken()));
            } else {
                // Fixe subscriptions from other sources send both tokens under casmultitoken, as
                // token and tokenMobile.
                params.append("&access=").append("casmultitoken");
                params.append("&token=").append(StringUtils.urlEncode(fixeToken.getToken()));
                params.append("&tokenMobile=").append(StringUtils.urlEncode(mobileToken.getToken()));
            }
        } else if (fixeToken != AuthToken.EMPTY) {
            if (fixeSubscription.getSource() == ServiceInfo2.Source.NC) {
                params.append("&access=").append("nctoken");
                params.append("&tokenNC=").append(StringUtils.urlEncode(fixeToken.getToken()));
            } else {
                params.append("&access=").append("castoken");
                params.append("&token=").append(StringUtils.urlEncode(fixeToken.getToken()));
            }
        } else if (mobileToken != AuthToken.EMPTY) {
            params.append("&access=").append("castokenmobile");
            params.append("&tokenMobile=").append(StringUtils.urlEncode(mobileToken.getToken()));
        } else if (ottToken != AuthToken.EMPTY) {
            // The OTT token reuses the castoken mode and token parameter used by a fixe account.
            params.append("&access=").append("castoken");
            params.append("&token=").append(StringUtils.urlEncode(ottToken.getToken()));
        } else {
            // With no token at all a parameter is still produced, so every URL carries an access
            // value.
            params.append("&access=default");
        }

        return params.toString();
    }

}
