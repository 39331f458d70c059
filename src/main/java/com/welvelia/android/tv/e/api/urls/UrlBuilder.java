/*
 * Builds the request URLs the TV client sends to its EPG, image, search, streaming-token,
 * settings, option and VOD services. The builders are static and hold no state apart from the
 * shared date formatter. Each one starts from a base address held in LoggerHolder.EpgEndpoints,
 * appends a fixed method name and version, then adds the caller's values as query arguments.
 * Streaming and option calls share bearerParam for the network argument, and several builders take
 * an appBaseUrl suffix that is appended verbatim at the end, as produced by appBaseUrlFor.
 * normalize stands apart: it folds text into an accent-free, lower-case form.
 */
package com.welvelia.android.tv.e.api.urls;

import android.text.TextUtils;

import com.welvelia.android.tv.core.LoggerHolder;
import com.welvelia.android.tv.core.ProviderDescriptor;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.service.AppContext;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class UrlBuilder {

	/**
	 * Shared across threads as a static instance, and SimpleDateFormat keeps mutable state while
	 * formatting, so its one use sits inside formatDateTime, which locks on it. The pattern yields
	 * twelve digits (year, month, day, 24-hour hour, minute) in the default time zone.
	 */
	private final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmm");
	private final static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Kind of program identifier used in program details requests
	 */
	public enum PgmIdType {
		/**
		 * WSAE selects the plain pgmId query argument in progTvDetailsUrl, and PLURIMEDIA selects
		 * pgmIdPlurimedia.
		 */
		WSAE, PLURIMEDIA
	}

	/**
	 * Returns null for a null or blank image name, and a width or height of -1 means not given.
	 * With useImagesEndPoint each known size becomes its own argument, so width 300 and height -1
	 * give IMAGES/?imgname=x&width=300. Otherwise the size becomes a path segment: 300 and 200
	 * give IMAGESTOOLS/, the section name, then /300x200/x. If either size is -1 the segment falls
	 * back to ORIGINAL_SIZE, so a lone width is dropped. productSection is read only on this
	 * second path.
	 */
	public static String imageUrl(final boolean useImagesEndPoint, final TvServiceClient.ProductSection productSection, final String imageName, final int width, final int height) {
        if ((imageName == null) || (imageName.trim().equalsIgnoreCase(""))) {
            return null;
        }
        String url;
        if (useImagesEndPoint) {
            url = LoggerHolder.EpgEndpoints.imagesUrl + "IMAGES/?imgname=" + imageName;
            if (width != -1) {
                url += "&width=" + width;
            }
            if (height != -1) {
                url += "&height=" + height;
            }
        } else {
            String parameter = "ORIGINAL_SIZE/";
            if ((width != -1) && (height != -1)) {
                parameter = String.valueOf(width) + "x" + String.valueOf(height) + "/";
            }
            url = LoggerHolder.EpgEndpoints.imagesUrl + "IMAGESTOOLS/" + productSection.name() + "/" + parameter + imageName;
        }

        return url;
    }


	/**
	 * Epg EndPoints
	 */
	public static String universesUrl(final String appId, final String appVersion, final String profile) {
		// Only appVersion is URL-encoded; appId and profile are appended exactly as given.
		StringBuffer url = new StringBuffer();
		url.append(LoggerHolder.EpgEndpoints.epgServiceUrl);
		url.append("?appId=").append(appId);
		url.append("&appVersion=").append(StringUtils.urlEncode(appVersion));
		url.append("&method=getUniverses&filter=logo&version=2&profile=").append(profile);
		return url.toString();
	}

	/**
	 * Same shape as universesUrl, but with no profile argument and version 3 of the bundles,
	 * channels and genres method.
	 */
	public static String bundlesUrl(final String appId, final String appVersion) {
		StringBuffer url = new StringBuffer();
		url.append(LoggerHolder.EpgEndpoints.epgServiceUrl);
		url.append("?appId=").append(appId);
		url.append("&appVersion=").append(StringUtils.urlEncode(appVersion));
		url.append("&method=getBundlesAndChannelsAndTvGenres&filter=logo&subInfo=true&version=3");
		return url.toString();
	}

	/**
	 * The identifier type changes only the argument name placed before pgmId. With fullDetails the
	 * URL ends in ultraLight=full; otherwise it ends in an empty startDate argument and has no
	 * ultraLight argument.
	 */
	public static String progTvDetailsUrl(final String appId, PgmIdType pgmIdType, String pgmId, boolean fullDetails) {
		String pgmIdTypeFormatted = "&pgmId=";
		switch (pgmIdType) {
			case PLURIMEDIA:
				pgmIdTypeFormatted = "&pgmIdPlurimedia=";
				break;
			default:
				break;
		}

		String dayFormatted = "&startDate=";
		if (fullDetails) {
			return LoggerHolder.EpgEndpoints.progDetailsUrl + "?appId=" + appId + "&method=getProgTVDetails&version=2" + pgmIdTypeFormatted + pgmId + "&ultraLight=full";
		} else {
			return LoggerHolder.EpgEndpoints.progDetailsUrl + "?appId=" + appId + "&method=getProgTVDetails&version=2" + pgmIdTypeFormatted + pgmId + dayFormatted;
		}
	}

	/**
	 * Asks for one channel's schedule between two instants given in epoch milliseconds, each
	 * rendered by formatDateTime as yyyyMMddHHmm; fullDetails picks ultraLight=full, otherwise
	 * medium.
	 */
	public static String epgUrl(final String appId, final String channelId, final boolean fullDetails, final long startDate, final long endDate) {
		if (fullDetails) {
			return LoggerHolder.EpgEndpoints.progDetailsUrl + "?appId=" + appId + "&method=getProgTVDetails&version=2" +
					"&epgId=" + channelId +
					"&startDate=" + formatDateTime(startDate) +
					"&endDate=" + formatDateTime(endDate) +
					"&ultraLight=full";
		} else {
			return LoggerHolder.EpgEndpoints.progDetailsUrl + "?appId=" + appId + "&method=getProgTVDetails&version=2" +
					"&epgId=" + channelId +
					"&startDate=" + formatDateTime(startDate) +
					"&endDate=" + formatDateTime(endDate) +
					"&ultraLight=medium";
		}
	}

	private static String formatDateTime(final long time) {
		// Locking on the shared formatter keeps concurrent epgUrl calls from mixing their output.
		// Format.format takes the boxed long as a number of milliseconds.
		synchronized (dateTimeFormat) {
			return dateTimeFormat.format(time);
		}
	}

	/**
	 * Cross Search
	 */
	public static final String searchUrl(final String terms, final String bundleId, final boolean vodSearchEnabled, final boolean liveSearchEnabled, final int maxResults) {
		StringBuffer url = new StringBuffer();
		url.append(LoggerHolder.EpgEndpoints.searchUrl);
		url.append("?q=").append(StringUtils.urlEncode(terms));
		// When exactly one source is enabled, an fq media-type filter and a row count narrow the
		// results, and the count defaults to 30 when maxResults is zero or negative. When both or
		// neither are enabled, results are grouped by media-type instead, with each group capped
		// at maxResults or 10.
		if (vodSearchEnabled && !liveSearchEnabled) {
			url.append("&fq=media-type:video_catch-up");
			url.append("&rows=").append((maxResults > 0) ? maxResults : 30);
		} else if (!vodSearchEnabled && liveSearchEnabled) {
			url.append("&fq=media-type:tv_live");
			url.append("&rows=").append((maxResults > 0) ? maxResults : 30);
		} else {
			url.append("&group=true&group.field=media-type");
			url.append("&group.limit=").append((maxResults > 0) ? maxResults : 10);
		}

		// bundle filter
		if (bundleId != null && !bundleId.equals("")) {
			// Added as a second fq argument next to any media-type filter, with the encoded bundle
			// id between literal double quotes.
			url.append("&fq=bundle:\"").append(StringUtils.urlEncode(bundleId)).append("\"");
		}

		return url.toString();
	}


	/**
	 * WIFI and ETHERNET both send WIFI, MOBILE_4G sends 4G, and every other network type sends
	 * UMTS. bearer must not be null, since a switch on a null enum throws NullPointerException.
	 */
	private static String bearerParam(SFRCommonType.NetworkType bearer) {
		switch (bearer) {
			case WIFI:
			case ETHERNET:
				return "&bearer=WIFI";
			case MOBILE_4G:
				return "&bearer=4G";
			default:
				return "&bearer=UMTS";
		}
	}

	/**
	 * Both branches return the wbuKey field of the ProviderDescriptor service registered in the
	 * context, so the result is the same for every non-null sourceType.
	 */
	public static String appBaseUrlFor(final AppContext context, final SFRStream.SourceType sourceType) {
		String baseAppUrl;

		switch (sourceType) {
			case GOOGLECAST: {
				baseAppUrl = context.getService(ProviderDescriptor.class).wbuKey;
				break;
			}
			default: {
				ProviderDescriptor providerDescriptor = context.getService(ProviderDescriptor.class);
				baseAppUrl = providerDescriptor.wbuKey;
				break;
			}
		}

		return baseAppUrl;
	}

	public static String streamingTokenUrl(final String appId, final String appVersion, final String deviceId, final String channelId, final SFRCommonType.NetworkType bearer, final String appBaseUrl) {
		// An empty channel id yields null instead of a URL, so callers must handle a null result.
		if (StringUtils.isEmpty(channelId)) {
			return null;
		}

		StringBuffer url = new StringBuffer();
		url.append(LoggerHolder.EpgEndpoints.servicesUrl);
		url.append("?appId=").append(appId);
		url.append("&appVersion=").append(StringUtils.urlEncode(appVersion));
		url.append("&method=getStreamingToken&version=8");
		url.append("&").append("format").append("=all");
		url.append("&").append("hd").append("=").append("on");
		url.append("&").append("cId").append("=").append(channelId);
		url.append("&").append("did").append("=").append(deviceId);
		// appBaseUrl is appended verbatim after the bearer argument with no separator added, so
		// any & it needs must come from the caller.
		url.append(bearerParam(bearer)).append(appBaseUrl);

		return url.toString();
	}

	/**
	 * Same request as streamingTokenUrl, but keyed by the video id in a vId argument and returning
	 * null when that id is empty.
	 */
	public final static String streamingTokenByVodUrl(final String appId, final String appVersion, final String deviceId, final String videoId, final SFRCommonType.NetworkType bearer, final String appBaseUrl) {
		if (StringUtils.isEmpty(videoId)) {
			return null;
		}

		StringBuffer url = new StringBuffer();

		url.append(LoggerHolder.EpgEndpoints.servicesUrl);
		url.append("?").append("appId").append("=").append(appId);
		url.append("&").append("appVersion").append("=").append(StringUtils.urlEncode(appVersion));
		url.append("&").append("method").append("=").append("getStreamingToken").append("&version=8");
		url.append("&").append("format").append("=").append("all");
		url.append("&").append("hd").append("=").append("on");
		url.append("&").append("did").append("=").append(deviceId);
		url.append("&").append("vId").append("=").append(videoId);
		url.append(bearerParam(bearer)).append(appBaseUrl);

		return url.toString();
	}

	// Application Settings
	public final static String applicationSettingsUrl(final String appId, final String appVersion, final String appBaseUrl) {
		StringBuffer url = new StringBuffer();
		url.append(LoggerHolder.EpgEndpoints.servicesUrl);
		url.append("?appId=").append(appId);
		url.append("&appVersion=").append(StringUtils.urlEncode(appVersion));
		// appBaseUrl follows the version number directly, with no separator added here.
		url.append("&method=getApplicationSettings&version=2").append(appBaseUrl);

		return url.toString();
	}

	// UPS light
	public final static String upsLightUrl(final String appId, final String appVersion, final String appBaseUrl) {
		StringBuffer url = new StringBuffer();
		url.append(LoggerHolder.EpgEndpoints.servicesUrl);
		url.append("?appId=").append(appId);
		url.append("&appVersion=").append(StringUtils.urlEncode(appVersion));
		url.append("&method=getUpsLight&version=2").append(appBaseUrl);

		return url.toString();
	}

	// Options
	public final static String optionsUrl(final String appId, final String appVersion, final String optionsMethodModifier, final
	String providers) {
		StringBuffer url = new StringBuffer();
		String providersArg = "";
		if (providers != null && !providers.equals("")) {
			providersArg = "&providers=" + providers;
		}
		url.append(LoggerHolder.EpgEndpoints.servicesUrl);
		url.append("?appId=").append(appId);
		url.append("&appVersion=").append(StringUtils.urlEncode(appVersion));
		// optionsMethodModifier is joined to getOptions with no separator, so it extends the
		// method name itself. providers is added only when it is non-null and non-empty, and no
		// appBaseUrl is appended.
		url.append("&method=getOptions").append(optionsMethodModifier).append("&version=2").append(providersArg);

		return url.toString();
	}

	/**
	 * Builds the subscribe call for one option key; terminateOptionUrl differs only in its method
	 * name. The option key is appended without URL encoding.
	 */
	public final static String subscribeOptionUrl(final String appId, final String appVersion, SFRCommonType.NetworkType bearer, final String optionKey, final String appBaseUrl) {
		StringBuffer url = new StringBuffer();

		url.append(LoggerHolder.EpgEndpoints.servicesUrl);
		url.append("?appId=").append(appId);
		url.append("&appVersion=").append(StringUtils.urlEncode(appVersion));
		url.append("&method=subscribeOption&version=1");
		url.append("&optionKey=").append(optionKey);
		url.append(bearerParam(bearer)).append(appBaseUrl);
		return url.toString();
	}

	public final static String terminateOptionUrl(final String appId, final String appVersion, SFRCommonType.NetworkType bearer, final String optionKey, final String appBaseUrl) {
		StringBuffer url = new StringBuffer();

		url.append(LoggerHolder.EpgEndpoints.servicesUrl);
		url.append("?appId=").append(appId);
		url.append("&appVersion=").append(StringUtils.urlEncode(appVersion));
		url.append("&method=terminateOption&version=1");
		url.append("&optionKey=").append(optionKey);
		url.append(bearerParam(bearer)).append(appBaseUrl);
		return url.toString();
	}

	/**
	 * VOD
	 */
	public final static String vodCategoriesUrl(final String appId, final String appVersion, final String appBaseUrl, final boolean ultralight, String bundleId) {
		StringBuffer url = new StringBuffer();

		url.append(LoggerHolder.EpgEndpoints.epgServiceUrl);
		url.append("?appId=").append(appId);
		url.append("&appVersion=").append(StringUtils.urlEncode(appVersion));
		url.append("&method=getVODCategories&version=1");
		// The ultralight flag is added only when true. TextUtils.isEmpty also treats null as
		// empty, so bundleId is encoded and added only when it has content.
		url.append(ultralight ? ("&ultralight=true") : (""));
		if (!TextUtils.isEmpty(bundleId)) {
			url.append("&bundleId=").append(StringUtils.urlEncode(bundleId));
		}
		return url.toString();
	}

	/**
	 * Unlike vodCategoriesUrl, this takes categoryId before appVersion, so callers must pass
	 * positional arguments in that order.
	 */
	public final static String vodCategoryDetailsUrl(final String appId, final String categoryId, final String appVersion, final String appBaseUrl) {
		StringBuffer url = new StringBuffer();

		url.append(LoggerHolder.EpgEndpoints.epgServiceUrl);
		url.append("?appId=").append(appId);
		url.append("&appVersion=").append(StringUtils.urlEncode(appVersion));
		url.append("&method=getVODCategoryDetails&version=1");
		url.append("&categoryId=").append(categoryId);

		return url.toString();
	}

	public final static String vodDetailsUrl(final String appId, final String vodId, final String appVersion, final String appBaseUrl) {
		StringBuffer url = new StringBuffer();

		url.append(LoggerHolder.EpgEndpoints.epgServiceUrl);
		url.append("?appId=").append(appId);
		url.append("&appVersion=").append(StringUtils.urlEncode(appVersion));
		url.append("&method=getVODDetails");
		url.append("&vodId=").append(vodId);
		url.append("&version=2");

		return url.toString();
	}

	/**
	 * Text as stored for searching: accents removed, lower case. Null stays null.
	 */
	public static String normalize(final String text) {
		// NFD decomposition splits an accented letter into its base letter plus combining marks,
		// and the \p{M} pattern then removes the marks. Locale.ROOT keeps the lower-casing
		// independent of the device locale. Example: É decomposes to E plus an acute mark, loses
		// the mark and ends as e.
		return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}
}
