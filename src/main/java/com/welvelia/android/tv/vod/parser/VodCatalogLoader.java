/*
 * Static entry points that each fetch one VOD web-service response and feed it to the matching SAX
 * handler: the categories tree to BundlesParser, a category's item list to VodItemParser and one
 * item's details to VodDetailsParser. Each call builds its URL with the inherited UrlBuilder
 * helpers and hands it to ResponseParser. Results reach the caller only through the
 * VodParseListener callbacks that the handlers fire. Each call also sends a service-call event to
 * the registry: success once parse returns, or failure when a StreamRequestException escapes,
 * which is then rethrown.
 */
package com.welvelia.android.tv.vod.parser;

import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.model.esg.AppSettings;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.replay.SFRReplayItem;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.core.LoggerHolder;
import com.welvelia.android.tv.epg.cache.parser.ResponseParser;
import com.welvelia.android.tv.epg.cache.parser.StreamRequestException;
import com.welvelia.android.tv.e.api.urls.UrlBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VodCatalogLoader extends UrlBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(VodCatalogLoader.class);

    public static final int loadCategories(AppEventListenerRegistry registry, AppContext appContext, AppSettings model,
                                           String gigyaToken, VodParseListener parseHandler) throws ServiceException {

        BundlesParser bundlesParser = new BundlesParser(model, parseHandler);
        // The handler is wrapped in a ResponseParser using the ISO-8859-1 charset; the listener
        // receives categories from the handler's callbacks during parsing.
        ResponseParser parser = new ResponseParser(bundlesParser, 2, "iso-8859-1");

        // The builder is created before the try, so both outcomes report the same service-call
        // type.
        final ReportEvent.Builder reportBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_WSAE_GET_VOD_CATEGORIES);
        try {
            // Always asks for the non-dev variant of the categories URL.
            String url = buildCategoriesUrl(appContext.getCountry(), model.getOfferId(), false, gigyaToken);
            parser.parse(appContext, url, null);
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
        } catch (StreamRequestException err) {
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(err).build());
            throw err;
        }
        // getVersion comes from the handler's base class and is read after the whole response has
        // been parsed.
        return bundlesParser.getVersion();
    }

    public static final void loadCategoryDetails(AppEventListenerRegistry registry, AppContext appContext,
                                                 String gigyaToken, SFRReplayCategory category,
                                                 VodParseListener parseHandler) throws ServiceException {

        // The category's bundle id becomes the source id stamped on every parsed item.
        VodItemParser vodParser = new VodItemParser(category.getBundleId(), parseHandler);
        ResponseParser parser = new ResponseParser(vodParser, 2, "iso-8859-1");

        final ReportEvent.Builder reportBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_WSAE_GET_VOD_CATEGORY_DETAILS);
        try {
            String url = buildCategoryDetailsUrl(category.getId(), appContext.getCountry(), gigyaToken);
            parser.parse(appContext, url, null);
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
        } catch (StreamRequestException err) {
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(err).build());
            throw err;
        }
    }

    public static final void loadItemDetails(AppEventListenerRegistry registry, AppContext appContext,
                                             String gigyaToken, SFRReplayItem item,
                                             VodParseListener parseHandler) throws ServiceException {

        // The item's bundle id is passed on as the source id of the detailed item.
        VodDetailsParser vodParser = new VodDetailsParser(item.getBundleId(), parseHandler);
        ResponseParser parser = new ResponseParser(vodParser, 2, "iso-8859-1");

        final ReportEvent.Builder reportBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_WSAE_GET_VOD_DETAILS);
        try {
            String url = buildItemDetailsUrl(item.getId(), appContext.getCountry(), gigyaToken);
            parser.parse(appContext, url, null);
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
        } catch (StreamRequestException err) {
            registry.trackEvent(reportBuilder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(err).build());
            throw err;
        }
    }

    /**
     * Each URL helper passes the application id from LoggerHolder.EpgEndpoints; being public, they
     * let callers build the same URLs without loading.
     */
    public static final String buildCategoriesUrl(String country, String offerId, boolean devMode, String gigyaToken) {
        return vodCategoriesUrl(LoggerHolder.EpgEndpoints.APP_ID, country, offerId, devMode, gigyaToken);
    }

    public static final String buildCategoryDetailsUrl(String catId, String country, String gigyaToken) {
        return vodCategoryDetailsUrl(LoggerHolder.EpgEndpoints.APP_ID, catId, country, gigyaToken);
    }

    public static final String buildItemDetailsUrl(String itemId, String country, String gigyaToken) {
        return vodDetailsUrl(LoggerHolder.EpgEndpoints.APP_ID, itemId, country, gigyaToken);
    }

}
