/*
 * Builds the media.json request URL. token and serviceId are URL-encoded, and token is optional,
 * so serviceId opens the query with '?' when token is empty. Offsets below zero are left out, e.g.
 * an offsetStart of -1 omits offsetStart.
 */
package com.welvelia.android.tv.surcouf.url;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.surcouf.SurcoufStreamProvider;

public class SurcoufMediaUrl {

   public static final String buildStreamUrl(String token, String serviceId, long beginDate, long endDate, int offsetStart, int offsetEnd) {
      StringBuffer url = new StringBuffer();
      // The prefix is the shared settings token, not the token parameter, and nothing is inserted
      // before media.json, so the prefix must end with its own separator.
      url.append(SurcoufStreamProvider.params.token);
      url.append("media.json");
      if (!TextUtils.isEmpty(token)) {
         url.append("?token=").append(StringUtils.urlEncode(token));
      }
      url.append(TextUtils.isEmpty(token) ? "?serviceId=" : "&serviceId=").append(StringUtils.urlEncode(serviceId));
      url.append("&beginDate=").append(beginDate);
      url.append("&endDate=").append(endDate);
      if (offsetStart >= 0) {
         url.append("&offsetStart=").append(offsetStart);
      }
      if (offsetEnd >= 0) {
         url.append("&offsetEnd=").append(offsetEnd);
      }

      return url.toString();
   }

}
