/*
 * Fetches the Surcouf media.json response for a service and time window, reporting each attempt to
 * the event tracker as success or failure and rethrowing any failure. The offsets from
 * SurcoufParams are converted from minutes to seconds and the dates from milliseconds to seconds.
 * The inherited buildStreamUrl then assembles the URL from them.
 */
package com.welvelia.android.tv.surcouf.url;

import com.welvelia.android.tv.model.common.network.HttpRequestHelper;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.surcouf.SurcoufParams;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.LoggerFactory;

import org.json.JSONObject;

public class SurcoufStreamFetcher extends SurcoufMediaUrl {

   private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SurcoufStreamFetcher.class);

   public static final JSONObject fetchStreams(AppContext settings, AppEventListenerRegistry eventTracker, String serviceId, long beginDate, long endDate, String token)
         throws ServiceException {
      SurcoufParams surcoufParams = settings.getService(SurcoufParams.class);
      // For example, 5 minutes gives 300; a negative setting stays negative, and buildStreamUrl
      // then omits it.
      int startOffsetSeconds = surcoufParams.offsetStartMinutes * 60;
      int endOffsetSeconds = surcoufParams.offsetEndMinutes * 60;
      // Integer division truncates, e.g. 90500 ms becomes 90.
      String requestUrl = buildStreamUrl(token, serviceId, beginDate / 1000, endDate / 1000, startOffsetSeconds, endOffsetSeconds);

      ReportEvent.Builder reqInfo = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_SURCOUF_GET_STREAMS);

      try {
         JSONObject json = HttpRequestHelper.fetchJson(settings, requestUrl, null, null, null, "UTF-8");
         eventTracker.trackEvent(reqInfo.setKey(ReportEvent.Outcome.SUCCESS).build());
         return json;
      } catch (ServiceException ne) {
         eventTracker.trackEvent(reqInfo.setKey(ReportEvent.Outcome.FAILURE).setThrowable(ne).build());
         throw ne;
      }
   }

}
