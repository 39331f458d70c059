/*
 * Resolves the playable streams for a channel's program. It requires a FIXE offer on the account,
 * then fetches media.json through SurcoufStreamFetcher using the account token, the channel's tech
 * id and the program's window. Each URL entry of the response becomes a live-restart SFRStream
 * carrying the seek flag, the program bounds and the start and end margins as extras. The
 * constructor also publishes the SurcoufParams settings in a static field that SurcoufMediaUrl
 * reads for the request URL's prefix, so a provider must be built before any URL is.
 */
package com.welvelia.android.tv.surcouf;

import android.app.Application;
import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.surcouf.url.SurcoufStreamFetcher;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.MediaService;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurcoufStreamProvider implements MediaService {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SurcoufStreamProvider.class);

    /**
     * Replaced by each constructor call and read by SurcoufMediaUrl without a provider reference;
     * it stays null until the first provider is constructed.
     */
    public static SurcoufParams params;

    private final AppContext settings;
    private final Application application;
    private final AccountService2 accountManager;
    private final AppEventListenerRegistry eventTracker;

    public SurcoufStreamProvider(AppContext settings, AccountService2 accountManager, AppEventListenerRegistry eventTracker) {
        this.settings = settings;
        this.accountManager = accountManager;
        this.eventTracker = eventTracker;
        application = this.settings.getApplication();
        params = this.settings.getService(SurcoufParams.class);
    }

    @Override
    public StreamGroup resolveMediaUrl(SFRChannel channel, SFREpgProgram program) throws ServiceException {
        // The FIXE offer is checked before any request, so without one no fetch happens and no
        // event is tracked.
        Subscription account = accountManager.findOffer(ServiceInfo2.Kind.FIXE);
        if (account == null) {
            throw new ServiceException(ServiceException.fixeAccountRequired, "Surcouf only support account type : " + ServiceInfo2.Kind.FIXE.name());
        }
        // Program dates are passed in milliseconds; the fetcher converts them to seconds and adds
        // the offsets itself.
        JSONObject mediaJson = SurcoufStreamFetcher.fetchStreams(settings, eventTracker, channel.getExtra(SFRChannel.ExtraKeys.techIdExtra),
                program.getStartDateMs(), program.getEndDateMs(), accountManager.fetchAccountInfo(account).getToken());
        // Margins are minutes turned into milliseconds in long arithmetic and then cast to int,
        // e.g. 5 minutes gives 300000; the int only holds values up to about 35791 minutes.
        return parseStreams(mediaJson, account, program.isRestartActive(), (int)(params.offsetStartMinutes * 60 * 1000L),
                program.getStartDateMs(), program.getEndDateMs(), (int)(params.offsetEndMinutes * 60 * 1000L));
    }

    /**
     * Parses the media.json response into stream info.
     * URL entries whose DRM profile has no known DRM type are skipped.
     */
    private StreamGroup parseStreams(JSONObject responseJson, Subscription account, boolean seekable, int cast_marginStart, long epgStart, long epgEnd, int cast_marginEnd) throws ServiceException {

        if (responseJson == null) {
            throw new ServiceException(MediaService.MediaException.MediaErrorCode.BAD_JSON_RESPONSE, "media", "No JSON response");
        } else {
            final JSONObject root = responseJson.optJSONObject("return");
            if (root == null) {
                throw new ServiceException(MediaService.MediaException.MediaErrorCode.BAD_JSON_RESPONSE, "media", "No return object in JSON response");
            } else {
                // Only "true" or "1" mark an error, so a missing isError or any other value is
                // read as success. A JSON boolean true or the integer 1 also match, because
                // optString turns them into those strings.
                String isError = root.optString("isError", null);
                boolean isInError = false;
                if (TextUtils.equals(isError, "true") || TextUtils.equals(isError, "1")) {
                    isInError = true;
                }
                if (isInError) {
                    Integer errorCode = null;
                    try {
                        // A missing or non-numeric errorCode makes parseInt fail and leaves null,
                        // so the message becomes "No errorCode (detail)", while a code of 42 gives
                        // "errorCode=42 (detail)". Both cases throw MEDIA_ERROR_RESPONSE.
                        errorCode = Integer.parseInt(root.optString("errorCode", ""));
                    } catch (NumberFormatException nfe) {
                        // errorCode stays null
                    }
                    String errorDetail = root.optString("errorDetail", null);
                    if (errorCode == null) {
                        throw new ServiceException(MediaService.MediaException.MediaErrorCode.MEDIA_ERROR_RESPONSE, "media", "No errorCode (" + errorDetail + ")");
                    } else {
                        throw new ServiceException(MediaService.MediaException.MediaErrorCode.MEDIA_ERROR_RESPONSE, "media", "errorCode=" + errorCode + " (" + errorDetail + ")");
                    }
                } else {
                    // A missing URL array rejects the response, whereas an empty array is
                    // accepted.
                    JSONArray urlArray = root.optJSONArray("URL");
                    if (urlArray == null) {
                        throw new ServiceException(MediaService.MediaException.MediaErrorCode.BAD_JSON_RESPONSE, "media", "No URL found");
                    } else {
                        final StreamGroup.Builder streamInfoBuilder = StreamGroup.builder();
                        streamInfoBuilder.setType(SFRStream.SourceType.DEVICE);
                        // An empty URL array yields a StreamGroup with no streams rather than an
                        // error.
                        for (int i = 0; i < urlArray.length(); i++) {
                            try {
                                // getJSONObject throws when an element is not an object, and the
                                // catch below turns that into an error for the whole response,
                                // dropping streams already built.
                                JSONObject profileUrl = urlArray.getJSONObject(i);
                                String profile = SFRStream.StreamProtocols.validateType(profileUrl.optString("profile"));
                                // Under org.json's opt defaults, a missing drm flag reads as false
                                // and a missing value as the empty string.
                                boolean drm = profileUrl.optBoolean("drm");
                                String urlToPlay = profileUrl.optString("value");
                                final SFRStream.StreamBuilder builder = SFRStream.builder();
                                builder.setContentType(SFRStream.ContentType.LIVE_RESTART);
                                builder.setOfferType(account.getType());
                                // All extras are stored as text, and the seek flag comes from
                                // program.isRestartActive().
                                builder.putExtra("ENABLE_SEEK", String.valueOf(seekable));
                                builder.putExtra("MARGIN_START_MS", String.valueOf(cast_marginStart));
                                builder.putExtra("PROGRAM_START_TIMESTAMP_MS", String.valueOf(epgStart));
                                builder.putExtra("PROGRAM_END_TIMESTAMP_MS", String.valueOf(epgEnd));
                                builder.putExtra("MARGIN_END_MS", String.valueOf(cast_marginEnd));
                                builder.putExtra("PROFILE", profile);
                                SFRStream.DrmType drmType;
                                if (drm) {
                                    if (SFRStream.StreamProtocols.toDrmType(profile) == null) {
                                        continue;
                                    }
                                    drmType = SFRStream.StreamProtocols.toDrmType(profile);
                                } else {
                                    drmType = SFRStream.DrmType.NONE;
                                }
                                builder.setDrmType(drmType);
                                // The URL is stored as the token. An entry is added only when its
                                // URL is non-empty and its profile maps to a protocol; otherwise
                                // it is dropped without error.
                                if (!StringUtils.isEmpty(urlToPlay)) {
                                    builder.setToken(urlToPlay);
                                    SFRStream.Protocol protocol = SFRStream.StreamProtocols.toProtocol(profile);
                                    if (protocol != null) {
                                        builder.setProtocol(protocol);
                                        streamInfoBuilder.addStream(builder.build());
                                    }
                                }
                            } catch (JSONException e) {
                                throw new ServiceException(MediaService.MediaException.MediaErrorCode.BAD_JSON_RESPONSE, "media", "No profile or value(URL) items");
                            }
                        }
                        return streamInfoBuilder.build();
                    }
                }
            }
        }
    }

}
