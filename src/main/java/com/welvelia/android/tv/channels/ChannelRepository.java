/*
 * Serves the live-TV channel list, per-channel rights, stream descriptions and the default channel
 * page by combining a Retrofit web API with a local SQLite-backed store. refreshChannels downloads
 * channels and then rights, writes each into the store and records a fetch time in EpgPreferences.
 * The read methods (availability, thematics, channel lists, search, detail lookup) answer from
 * that store. Each network call follows the same pattern: it executes synchronously, reports a
 * SUCCESS or FAILURE event to the tracker, and turns failures into a ServiceException with
 * networkGetError. getChannelUpdateInfo judges freshness from the stored channel fetch time and
 * the stored channel count.
 */
package com.welvelia.android.tv.channels;

import android.content.Context;
import android.text.TextUtils;

import okhttp3.ResponseBody;

import com.welvelia.android.tv.esg.ApiEndpoints;
import com.welvelia.android.tv.esg.EpgPreferences;
import com.welvelia.android.tv.esg.EsgRepositories;
import com.welvelia.android.tv.api.tv.LiveApi;
import com.welvelia.android.tv.api.tv.model.Channel;
import com.welvelia.android.tv.api.tv.model.ChannelsResponse;
import com.welvelia.android.tv.api.tv.model.RightsResponse;
import com.welvelia.android.tv.api.tv.response.AuthHeaders;
import com.welvelia.android.tv.api.tv.response.ErrorResponse;
import com.welvelia.android.tv.api.tv.response.StatusResponse;
import com.welvelia.android.tv.api.tv.response.StreamInfo;
import com.welvelia.android.tv.api.tv.response.StreamsResponse;
import com.welvelia.android.tv.channel.db.ChannelDao;
import com.welvelia.android.tv.channel.db.SqliteChannelStore;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.esg.AppSettings;
import com.welvelia.android.tv.model.esg.Category;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.user.UserProfile;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.PassportService;
import com.welvelia.android.tv.service.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * Implementation of the ChannelService2
 */
public class ChannelRepository implements ChannelService2 {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ChannelRepository.class);

    /**
     * Receives one ReportEvent per web call, keyed SUCCESS or FAILURE, with an error code, status
     * name or throwable added when one is known.
     */
    private final AppEventListenerRegistry tracker;
    private final AppContext session;
    private final Context appContext;

    private final AccountService2 account;
    private PassportService userProfile;
    private final ApiEndpoints apiConfig;
    private ChannelDao channelStore;
    private LiveApi channelApi;
    /**
     * Parses the error body of a non-successful reply so the failure event can carry the server
     * error code.
     */
    private Converter<ResponseBody, ErrorResponse> errorConverter;

    public ChannelRepository( final AppEventListenerRegistry tracker,
                              final AppContext session,
                              final AccountService2 account,
                              final PassportService userProfile,
                              final ApiEndpoints apiConfig,
                              final EsgRepositories repos) {
        this.tracker = tracker;
        this.session = session;
        this.appContext = session.getApplication();

        this.account = account;
        this.userProfile = userProfile;

        this.apiConfig = apiConfig;
        // The store, the API proxy and the error converter all come from the shared repositories
        // rather than being built per call.
        channelStore = new SqliteChannelStore(repos.getDatabase());
        channelApi = repos.getPrimaryRetrofit().create(LiveApi.class);
        errorConverter = repos.getResponseConverter();
    }

    @Override
    public void clearCache() {
        // Both the recorded fetch times and the stored channels are cleared; with no stored
        // channels, getChannelUpdateInfo reports INVALID until the next refresh.
        EpgPreferences.clearChannelAndRightsFetch(session.getApplication());
        channelStore.clearChannels();
    }

    @Override
    public ChannelUpdateInfo getChannelUpdateInfo() {
        ChannelUpdateInfo info = new ChannelUpdateInfo();
        long date = EpgPreferences.getLastFetchTime(session.getApplication(), EpgPreferences.FetchKey.CHANNELS_FETCH);
        int channels = channelStore.countChannels();
        // A negative stored time or zero stored channels gives INVALID and leaves the last update
        // date unset.
        if (date < 0 || channels == 0) {
            info.setState(ChannelUpdateInfo.ChannelUpdateState.INVALID);
        } else {
            // A fetch time earlier than the DateUtils.fiveAmToday() cut-off, or one that lies in
            // the future, gives OUT_OF_DATE; only a time between the cut-off and now gives
            // UP_TO_DATE.
            if (date < DateUtils.fiveAmToday() || DateUtils.isInFuture(date)) {
                info.setState(ChannelUpdateInfo.ChannelUpdateState.OUT_OF_DATE);
            } else {
                info.setState(ChannelUpdateInfo.ChannelUpdateState.UP_TO_DATE);
            }
            info.setLastUpdateDate(date);
        }
        return info;
    }

    @Override
    public synchronized void refreshChannels() throws ServiceException {
        fetchChannels();
        fetchAllRights();
    }

    @Override
    public void updateSubscription(SubscriptionAction action, SFRTvOption option) throws ServiceException {
        throw new ServiceException(ServiceException.notImplementedException,
            "doTvOptionActionSync(" + action.name() + ", " + option + ")");
    }

    public SFRChannel.ChannelType getDefaultType() {
        return SFRChannel.ChannelType.NC;
    }

    @Override
    public ChannelAvailability getAvailability(SFRChannel channel) {
        // Rights are looked up by channel id. With no row the answer is UNDETERMINED; otherwise
        // playable wins over in-option, e.g. rights that are subscribed, available and visible
        // give AVAILABLE even when inOption is also set.
        final ChannelRights rights = channelStore.findChannel(SFRChannel.ChannelKey.CHANNEL_ID, channel.getId());
        return rights == null ? ChannelAvailability.UNDETERMINED
                : rights.isPlayable() ? ChannelAvailability.AVAILABLE
                : rights.isInOption() ? ChannelAvailability.IN_OPTION : ChannelAvailability.NOT_AVAILABLE;
    }

    @Override
    public boolean isChannelPlayable(SFRChannel channel) {
        final ChannelRights rights = channelStore.findChannel(SFRChannel.ChannelKey.CHANNEL_ID, channel.getId());

        // Missing rights count as not playable.
        return rights != null && rights.isPlayable();
    }

    @Override
    public Category getChannelGroup(String groupId) throws ServiceException {
        throw new ServiceException(ServiceException.notImplementedException,
            "getTvBundle(" + groupId + ")");
    }

    @Override
    public List<SFRChannel> listChannelsByGroup(Category group) throws ServiceException {
        throw new ServiceException(ServiceException.notImplementedException,
            "getChannelsSync()");
    }

    @Override
    public List<SFRChannelThematic> listThematics() throws ServiceException {
        // The fixed entries search, all and favorites always come first, followed by the thematics
        // found in the store in their natural sort order.
        final List<SFRChannelThematic> list = new ArrayList<>();
        list.add(SFRChannelThematic.search);
        list.add(SFRChannelThematic.all);
        list.add(SFRChannelThematic.favorites);
        List<SFRChannelThematic> detected = channelStore.getThematics();
        Collections.sort(detected);
        list.addAll(detected);
        return list;
    }

    @Override
    public List<SFRChannel> listChannelsByThematic(SFRChannelThematic thematic, boolean filterUnknown) throws ServiceException {
        // all and search both list every channel; myChannels, the three sport entries and
        // allChannels use ALL_PLAYABLE; favorites uses the passport favourite ids. filterUnknown
        // travels as the includeEpg argument, which only the FAVORITE branch passes on to the
        // store.
        if (thematic.equals(SFRChannelThematic.all)) {
            return getChannelsForCategory(ChannelFilter.ALL, true, filterUnknown);
        } else if (thematic.equals(SFRChannelThematic.search)) {
            return getChannelsForCategory(ChannelFilter.ALL, true, filterUnknown);
        } else if (thematic.equals(SFRChannelThematic.myChannels)) {
            return getChannelsForCategory(ChannelFilter.ALL_PLAYABLE, true, filterUnknown);
        } else if (thematic.equals(SFRChannelThematic.favorites)) {
            return getChannelsForCategory(ChannelFilter.FAVORITE, true, filterUnknown);
        } else if (thematic.equals(SFRChannelThematic.sportNow)) {
            return getChannelsForCategory(ChannelFilter.ALL_PLAYABLE, true, filterUnknown);
        } else if (thematic.equals(SFRChannelThematic.sportNext)) {
            return getChannelsForCategory(ChannelFilter.ALL_PLAYABLE, true, filterUnknown);
        } else if (thematic.equals(SFRChannelThematic.sportTonight)) {
            return getChannelsForCategory(ChannelFilter.ALL_PLAYABLE, true, filterUnknown);
        } else if (thematic.equals(SFRChannelThematic.allChannels)) {
            return getChannelsForCategory(ChannelFilter.ALL_PLAYABLE, true, filterUnknown);
        } else {
            // Any other thematic queries the store directly for that single thematic, passing
            // filterUnknown through.
            return channelStore.findChannelsByThematics(getDefaultType(), new SFRChannelThematic[]{thematic}, filterUnknown, 0);
        }
    }

    @Override
    public StreamGroup resolveStream(SFRStream.SourceType sourceType, SFRChannel channel) throws ServiceException {
        // At least one subscription is required before any network call; a null or empty list
        // raises authenticationRequired.
        List<Subscription> subs = account.listAccounts();
        if (subs == null || subs.size() == 0) {
            throw new ServiceException(ServiceException.authenticationRequired, "getStreamsSync() - Authentication is required");
        }
        final List<StreamInfo> streams = fetchStreams(channel.getId());
        final StreamGroup.Builder group = StreamGroup.builder();
        group.setType(sourceType);

        // An empty stream list raises badMethodParameters instead of returning an empty group.
        if (streams.size() <= 0) {
            throw new ServiceException(ServiceException.badMethodParameters, "getStreamsSync() - No Streams ");
        }

        // Each StreamInfo becomes one LIVE stream. The channel id goes in the url field and the
        // stream's own url goes in the token; access type, DRM type and stream type are copied
        // over.
        for (StreamInfo stream : streams) {
            final SFRStream.StreamBuilder builder = SFRStream.builder();
            builder.setContentType(SFRStream.ContentType.LIVE);
            builder.setUrl(channel.getId());
            builder.setSourceType(sourceType);
            builder.setOfferType(stream.getAccessType());
            builder.setToken(stream.getUrl());
            builder.setDrmType(stream.getDrmType());
            builder.setProtocol(stream.getStreamType());

            group.addStream(builder.build());
        }

        return group.build();
    }

    @Override
    public AppSettings getDefaultChannelPage() {
        // Validity is read before loading. Settings that are no longer valid are still returned,
        // but rebuilt with reliable set to false.
        boolean isValid = EpgPreferences.isApplicationSettingsValid(appContext);
        AppSettings settings = EpgPreferences.loadApplicationSettings(appContext);
        if (!isValid) {
            return AppSettings.builderFrom(settings).withReliable(false).build();
        }
        return settings;
    }

    @Override
    public AppSettings getChannelPage(Subscription fixedLineSub, Subscription mobileSub, Subscription routerSub) throws ServiceException {
        // Fetch rights for the given subscriptions
        fetchRightsForProfiles(fixedLineSub, mobileSub, routerSub);

        // With no fixed-line subscription the settings start from AppSettings.virtualDefault. Only the
        // mobile rule below can change them then.
        AppSettings settings = AppSettings.virtualDefault;
        // The page id comes from the fixed-line profile. With no white label, FTTH gives
        // virtual_profil_fttb_mb and otherwise virtual_profil_adsl_mb. With a white label, only
        // CORIOLIS gives the adsl page; LPM and every other label give the fttb page.
        if (fixedLineSub != null) {
            UserProfile userProfile = fixedLineSub.getBundle().findByClass(UserProfile.class);
            String defaultPage;
            String wl = userProfile.getWhiteLabel();
            if (TextUtils.isEmpty(wl)) {
                if ((userProfile.getFtth())) {
                    defaultPage = "virtual_profil_fttb_mb";
                } else {
                    defaultPage = "virtual_profil_adsl_mb";
                }
            } else {
                switch (wl) {
                    case "CORIOLIS":
                        defaultPage = "virtual_profil_adsl_mb";
                        break;
                    case "LPM":
                        defaultPage = "virtual_profil_fttb_mb";
                        break;
                    default:
                        defaultPage = "virtual_profil_fttb_mb";
                        break;
                }
            }
            settings = AppSettings.builder().withOfferId(defaultPage).withReliable(true).build();
        }

        // A mobile subscription with the mobile option replaces only the offer id, keeping the
        // reliable flag from the step above. For example, no fixed-line subscription plus such a
        // mobile one yields virtualDefault with offer id virtual_profil_mobile_srr.
        if (mobileSub != null) {
            if (Subscription.SubscriptionHelper.hasMobileOption(mobileSub)) {
                settings = AppSettings.builderFrom(settings).withOfferId("virtual_profil_mobile_srr").build();
            }
        }
        // The result is persisted, which is what getDefaultChannelPage later loads.
        EpgPreferences.saveApplicationSettings(appContext, settings);
        return settings;
    }

    @Override
    public SFRChannel findChannel(SFRChannel.ChannelKey key, String id) throws ServiceException {
        // Lookup uses only the local store; a miss raises ChannelException NO_CHANNEL instead of
        // returning null.
        SFRChannel detailled = channelStore.findChannelDetail(getDefaultType(), key, id);
        if (detailled == null) {
            throw new ChannelException(ChannelException.ChannelErrorCode.NO_CHANNEL,
                    "getChannel(type=" + key.name() + ", id=" + id + ")");
        }
        return detailled;
    }

    @Override
    public List<SFRChannel> searchChannels(String criteria, int limit) throws ServiceException {
        // The search text is passed as the group argument of the store query, together with limit.
        return channelStore.findChannelsByGroup(getDefaultType(), criteria, limit);
    }

    @Override
    public List<SFRTvOption> getTvOptions(SFRChannel category, ServiceInfo2.Kind... kind) throws ServiceException {
        throw new ServiceException(ServiceException.notImplementedException,
            "getTvOptionsSync(" + category.getTitle() + ", ...)");
    }

    @Override
    public List<SFRTvOption> listTvOptions(ServiceInfo2.Kind... kind) throws ServiceException {
        throw new ServiceException(ServiceException.notImplementedException,
            "getTvOptionsSync()");
    }

    /**
     * Downloads the channel list, stores it and then records the channel fetch time. A non-2xx
     * reply is tracked as FAILURE, with the server error code when an error body exists, then
     * raised as networkGetError. An I/O failure is tracked with its exception and wrapped the same
     * way.
     */
    private List<Channel> fetchChannels() throws ServiceException {
        final ReportEvent.Builder trackEvt = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_GAIA_CHANNELS);
        final Call<ChannelsResponse> call = channelApi.getChannels(apiConfig.gaiaVersion);

        Response<ChannelsResponse> response;

        try {
            response = call.execute();

            if (response.isSuccessful()) {
                tracker.trackEvent(trackEvt.setKey(ReportEvent.Outcome.SUCCESS).build());
            } else if (response.errorBody() != null) {
                // The error code is only used for tracking; the thrown exception carries just
                // networkGetError.
                final ErrorResponse err = errorConverter.convert(response.errorBody());
                tracker.trackEvent(trackEvt.setKey(ReportEvent.Outcome.FAILURE).setValue(err.getErrorCode()).build());
                throw new ServiceException(ServiceException.networkGetError);
            } else {
                tracker.trackEvent(trackEvt.setKey(ReportEvent.Outcome.FAILURE).build());
                throw new ServiceException(ServiceException.networkGetError);
            }
            ChannelsResponse body = response.body();
            channelStore.insertChannels(body.getChannels());
            EpgPreferences.saveFetchTime(session.getApplication(), EpgPreferences.FetchKey.CHANNELS_FETCH);
            return body.getChannels();
        } catch (IOException e) {
            tracker.trackEvent(trackEvt.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw new ServiceException(ServiceException.networkGetError, e);
        }
    }

    private List<SFRChannel> getChannelsForCategory(ChannelFilter category, boolean visibleOnly,
                                                    boolean includeEpg) throws ServiceException {
        // An empty store raises NO_CHANNELS instead of returning an empty list.
        int count = channelStore.countChannels();
        if (count <= 0 ) {
            throw new ChannelException(ChannelException.ChannelErrorCode.NO_CHANNELS, "getChannelsSync(" + category.name() + ")");
        }

        List<SFRChannel> chns;
        switch (category) {
            case FAVORITE:
                // Favourites are the channel ids held by the passport service.
                final List<String> favoriteIds = PassportService.PassportChannels.getChannelIds(userProfile);
                chns = channelStore.findChannelsByIds(getDefaultType(), favoriteIds, visibleOnly, includeEpg);
                break;

            case ALL_PLAYABLE:
                // A null id list selects every stored channel; ALL_PLAYABLE passes true and ALL
                // passes false as the last store argument.
                chns = channelStore.findChannelsByIds(getDefaultType(), null, visibleOnly, true);
                break;

            case ALL:
            default:
                chns = channelStore.findChannelsByIds(getDefaultType(), null, visibleOnly, false);
                break;
        }
        return chns;
    }

    private List<com.welvelia.android.tv.api.tv.model.ChannelRights> fetchRightsForProfiles(Subscription fixedLineSub, Subscription mobileSub, Subscription routerSub) throws ServiceException {
        // Headers are built from the three given subscriptions here, and from the account alone
        // for a full refresh; both paths share fetchRights.
        final Map<String, String> authHeaders = AuthHeaders.buildAuthHeaders(account, fixedLineSub, mobileSub, routerSub);
        return fetchRights(authHeaders);
    }

    private List<com.welvelia.android.tv.api.tv.model.ChannelRights> fetchAllRights() throws ServiceException {
        final Map<String, String> authHeaders = AuthHeaders.buildAuthHeaders(account);
        return fetchRights(authHeaders);
    }

    /**
     * Synchronized on this repository, like refreshChannels, so rights from getChannelPage and
     * from a refresh are not written concurrently. Every non-2xx reply is tracked before the
     * single networkGetError is thrown.
     */
    private synchronized List<com.welvelia.android.tv.api.tv.model.ChannelRights> fetchRights(Map<String, String> authHeaders) throws ServiceException {
        final ReportEvent.Builder trackEvt = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_GAIA_CHANNEL_RIGHTS);
        final Call<RightsResponse> call = channelApi.getRights(apiConfig.gaiaVersion, authHeaders);

        Response<RightsResponse> response;
        try {
            response = call.execute();
            if (response.isSuccessful()) {
                tracker.trackEvent(trackEvt.setKey(ReportEvent.Outcome.SUCCESS).build());
            } else {
                if (response.errorBody() != null) {
                    ErrorResponse err = errorConverter.convert(response.errorBody());
                    tracker.trackEvent(trackEvt.setKey(ReportEvent.Outcome.FAILURE).setValue(err.getErrorCode()).build());
                } else {
                    tracker.trackEvent(trackEvt.setKey(ReportEvent.Outcome.FAILURE).build());
                }
                throw new ServiceException(ServiceException.networkGetError);
            }
            // Store the fetched rights
            RightsResponse body = response.body();

            // The rights list is written to the store before the rights fetch time is saved.
            channelStore.insertChannelThematics(body.getRights());
            EpgPreferences.saveFetchTime(session.getApplication(), EpgPreferences.FetchKey.RIGHTS_FETCH);
            return body.getRights();
        } catch (IOException e) {
            tracker.trackEvent(trackEvt.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw new ServiceException(ServiceException.networkGetError, e);
        }
    }

    private List<StreamInfo> fetchStreams(final String channelId) throws ServiceException {
        final ReportEvent.Builder trackEvt = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_GAIA_CHANNEL_STREAMS);
        final Map<String, String> authHeaders = AuthHeaders.buildAuthHeaders(account);
        // The request names the channel and the session's platform type, so streams are requested
        // for the current platform.
        final Call<StreamsResponse> call = channelApi.getStreams(apiConfig.gaiaVersion, channelId, session.getPlatformType().name(), authHeaders);
        Response<StreamsResponse> response;
        try {
            response = call.execute();
            if (response.isSuccessful()) {
                tracker.trackEvent(trackEvt.setKey(ReportEvent.Outcome.SUCCESS).build());
            } else if (response.errorBody() != null) {
                final ErrorResponse err = errorConverter.convert(response.errorBody());
                tracker.trackEvent(trackEvt.setKey(ReportEvent.Outcome.FAILURE).setValue(err.getErrorCode()).build());
                throw new ServiceException(ServiceException.networkGetError);
            } else {
                tracker.trackEvent(trackEvt.setKey(ReportEvent.Outcome.FAILURE).build());
                throw new ServiceException(ServiceException.networkGetError);
            }
            final StreamsResponse body = response.body();

            // A 2xx reply can still carry an error status. A non-null parsed status is tracked
            // under its name and thrown as its mapped API error.
            final StatusResponse.StatusCode statusCode = body.parseStatus(false);
            if (statusCode != null) {
                tracker.trackEvent(trackEvt.setKey(ReportEvent.Outcome.FAILURE).setValue(statusCode.name()).build());
                throw statusCode.toApiError();
            }

            return body.getStreams();
        } catch (IOException e) {
            tracker.trackEvent(trackEvt.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw new ServiceException(ServiceException.networkGetError, e);
        }
    }
}
