/*
 * Issues the guide web-service calls (channel bundle catalog, program details, program search) and
 * builds streaming token URLs, using the URL builders inherited from UrlBuilder. Each fetch
 * follows one pattern: create a SAX handler, give it to a ResponseParser with a charset, parse the
 * response from a built URL, read the result off the handler, then track a success event with the
 * listener registry. On StreamRequestException a failure event carrying the exception is tracked
 * and the same exception is rethrown, so callers still see the error. The methods are static and
 * keep no state between calls, and each call gets its own handler.
 */
package com.welvelia.android.tv.epg.webservice;

import android.text.TextUtils;

import com.welvelia.android.tv.core.LoggerHolder;
import com.welvelia.android.tv.epg.cache.parser.EpgRow;
import com.welvelia.android.tv.epg.cache.parser.ProgramSaxHandler;
import com.welvelia.android.tv.epg.cache.parser.ResponseParser;
import com.welvelia.android.tv.epg.cache.parser.StreamRequestException;
import com.welvelia.android.tv.e.api.urls.UrlBuilder;
import com.welvelia.android.tv.data.guide.request.ProgramRequest;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ServiceException;

import java.util.List;
import java.util.Map;

public class EpgRequests extends UrlBuilder {
   private static final org.slf4j.Logger LOGGER;
   /**
    * Package-level URL builders used by the two program-detail fetches; both fix the application
    * id to LoggerHolder.EpgEndpoints.APP_ID and pass the remaining arguments through unchanged.
    */
   static final String buildProgramDetailsUrl(String programIds, boolean detailed, long from, long to) {
      return epgUrl(LoggerHolder.EpgEndpoints.APP_ID, programIds, detailed, from, to);
   }
   static final String buildProgramDetailsUrlByParams(UrlBuilder.PgmIdType idType, String programIds, boolean detailed) {
      return progTvDetailsUrl(LoggerHolder.EpgEndpoints.APP_ID, idType, programIds, detailed);
   }
   /**
    * The CatalogHandler delivers results to the callback and receives the given version through
    * setMaxVersion before parsing starts; the value returned is whatever version the handler holds
    * once the parse has finished.
    */
   public static final int fetchBundles(AppEventListenerRegistry listeners, AppContext context, int version, EpgResultCallback callback) throws ServiceException {
      CatalogHandler handler = new CatalogHandler(callback);
      handler.setMaxVersion(version);
      ResponseParser parser = new ResponseParser(handler, 2, "iso-8859-1");
      ReportEvent.Builder event = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_WSAE_GET_BUNDLESCHANNELS);
      try {
         // The bundles URL depends on the context's country, so the catalog is per country.
         parser.parse(context, bundlesUrl(LoggerHolder.EpgEndpoints.APP_ID, context.getCountry()), null);
         listeners.trackEvent(event.setKey(ReportEvent.Outcome.SUCCESS).build());
      } catch(StreamRequestException e) {
         // The failure event carries the exception, and the exception is rethrown afterwards, so
         // tracking never swallows the error.
         listeners.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
         throw e;
      }

      return handler.getVersion();
   }
   /**
    * Returns null with no request and no event when programIds is null or empty. Otherwise the map
    * is keyed by channel epg-id as a string, and it is also null when the response has no channel
    * element, because ProgramDetailsHandler creates its map only on the first channel.
    */
   public static final Map<String, List<ProgramRequest>> fetchProgramDetails(AppEventListenerRegistry listeners, AppContext context, String programIds, boolean detailed, long from, long to) throws ServiceException {
      Map<String, List<ProgramRequest>> programs = null;
      if(!TextUtils.isEmpty(programIds)) {
         ReportEvent.Builder event = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_WSAE_GET_PROGTVDETAILS);
         try {
            ProgramDetailsHandler handler = new ProgramDetailsHandler();
            (new ResponseParser(handler, 2, "iso-8859-1")).parse(context, buildProgramDetailsUrl(programIds, detailed, from, to), null);
            programs = handler.getProgramsByChannel();
            listeners.trackEvent(event.setKey(ReportEvent.Outcome.SUCCESS).build());
         } catch(StreamRequestException e) {
            listeners.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw e;
         }
      }
      return programs;
   }
   /**
    * Same flow and same null cases as fetchProgramDetails, but the URL is built from an id type
    * and has no time window. It is tracked under the same service-call type, so the two calls
    * cannot be told apart in tracking.
    */
   public static final Map<String, List<ProgramRequest>> fetchProgramDetailsByParams(AppEventListenerRegistry listeners, AppContext context, UrlBuilder.PgmIdType idType, String programIds, boolean detailed) throws ServiceException {
      Map<String, List<ProgramRequest>> programs = null;
      if(!TextUtils.isEmpty(programIds)) {
         ReportEvent.Builder event = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_WSAE_GET_PROGTVDETAILS);
         try {
            ProgramDetailsHandler handler = new ProgramDetailsHandler();
            (new ResponseParser(handler, 2, "iso-8859-1")).parse(context, buildProgramDetailsUrlByParams(idType, programIds, detailed), null);
            programs = handler.getProgramsByChannel();
            listeners.trackEvent(event.setKey(ReportEvent.Outcome.SUCCESS).build());
         } catch(StreamRequestException e) {
            listeners.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw e;
         }
      }
      return programs;
   }
   /**
    * Search responses are decoded as UTF-8, unlike the ISO-8859-1 used for the bundle and detail
    * calls. The rows are returned only after the success event has been tracked.
    */
   public static final List<EpgRow> searchPrograms(AppEventListenerRegistry listeners, AppContext context, String query, String type, int maxResults) throws ServiceException {
      ReportEvent.Builder event = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_WSAE_SEARCH);
      try {
         ProgramSaxHandler handler = new ProgramSaxHandler();
         (new ResponseParser(handler, 2, "utf-8")).parse(context, searchUrl(query, type, true, false, maxResults), null);
         List<EpgRow> rows = handler.getPrograms();
         listeners.trackEvent(event.setKey(ReportEvent.Outcome.SUCCESS).build());
         return rows;
      } catch(StreamRequestException e) {
         listeners.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
         throw e;
      }
   }
   /**
    * Differs from searchPrograms only in the two boolean flags given to searchUrl, which are
    * swapped (false, true instead of true, false). Both report the same search event type.
    */
   public static final List<EpgRow> searchProgramsAlternate(AppEventListenerRegistry listeners, AppContext context, String query, String type, int maxResults) throws ServiceException {
      ReportEvent.Builder event = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_WSAE_SEARCH);
      try {
         ProgramSaxHandler handler = new ProgramSaxHandler();
         (new ResponseParser(handler, 2, "utf-8")).parse(context, searchUrl(query, type, false, true, maxResults), null);
         List<EpgRow> rows = handler.getPrograms();
         listeners.trackEvent(event.setKey(ReportEvent.Outcome.SUCCESS).build());
         return rows;
      } catch(StreamRequestException e) {
         listeners.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
         throw e;
      }
   }
   /**
    * Builds the token URL from a base URL chosen by source type, plus the country, device id and
    * platform type read from the context. No request is made here.
    */
   public static final String buildStreamUrl(AppContext context, SFRStream.SourceType sourceType, String contentId, String extraParameter) {
      return streamingTokenUrl(appBaseUrlFor(context, sourceType), context.getCountry(), context.getDeviceId(), contentId, context.getPlatformType(), extraParameter);
   }
   /**
    * Takes the same arguments as buildStreamUrl but goes through streamingTokenByVodUrl.
    */
   public static final String buildStreamUrlAlternate(AppContext context, SFRStream.SourceType sourceType, String contentId, String extraParameter) {
      return streamingTokenByVodUrl(appBaseUrlFor(context, sourceType), context.getCountry(), context.getDeviceId(), contentId, context.getPlatformType(), extraParameter);
   }

   static {
      LOGGER = org.slf4j.LoggerFactory.getLogger(EpgRequests.class);
   }

}
