package com.welvelia.android.tv.universe.sync;

import com.welvelia.android.tv.core.LoggerHolder;
import com.welvelia.android.tv.epg.cache.parser.ResponseParser;
import com.welvelia.android.tv.epg.cache.parser.StreamRequestException;
import com.welvelia.android.tv.e.api.urls.UrlBuilder;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ServiceException;

/**
 * Fetches the universe list from the WSAE web service and reports the call outcome to the
 * registry.
 */
public class UniverseFetcher extends UrlBuilder {

	/**
	 * Downloads and parses the list of universes.
	 * 
	 * @param appEvER        receives the report of the web service call
	 * @param ctx            the application context
	 * @param channelService provides the default channel page used in the URL
	 * @param maxDbVersion   the version handed to the parser
	 */
	public static final UniverseXmlHandler fetchUniverses(AppEventListenerRegistry appEvER, AppContext ctx, ChannelService2 channelService,  int maxDbVersion) throws ServiceException {
		String country = ctx.getCountry();
		// get the different Universes
		UniverseXmlHandler universesParser = new UniverseXmlHandler(LoggerHolder.EpgEndpoints.APP_ID);
		universesParser.setMaxVersion(maxDbVersion);

		// The response body is decoded as ISO-8859-1.
		ResponseParser epgParser = new ResponseParser(universesParser, 2, "iso-8859-1");

		ReportEvent.Builder reportEv = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_WSAE_GET_UNIVERSES);
		// A failure report is sent before the exception is rethrown. Other failures are not caught
		// here and surface later from getUniverses().
		try {
			epgParser.parse(ctx, buildUrl(country, channelService.getDefaultChannelPage().getOfferId()), null);
			
			// Universe get succeed
			appEvER.trackEvent(reportEv.setKey(ReportEvent.Outcome.SUCCESS).build());
		} catch (StreamRequestException e) {
			// Universe get failed
			appEvER.trackEvent(reportEv.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
			throw e;
		}
		return universesParser;
	}

	static final String buildUrl(String country, String page) {
		return universesUrl(LoggerHolder.EpgEndpoints.APP_ID, country, page);
	}

}
