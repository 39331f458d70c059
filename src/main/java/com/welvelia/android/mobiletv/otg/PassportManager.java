/*
 * Keeps per-user state in app preferences through Prefs and PlatformModeStore: favorite channels,
 * the last played item of each type, recent search queries per scope, stream playback positions,
 * audio and caption track choices, free key/value strings and scheduled program alerts. Each
 * map-backed store is loaded lazily into a field on first use, changed in memory, then written
 * back whole on every change. clearPreferences nulls several of these fields so the next access
 * reloads them from the cleared store. Favorites and recent searches are saved as single strings
 * of angle-bracketed entries and read back with ITEM_PATTERN, while stream entries are keyed by
 * content type and URL.
 */
package com.welvelia.android.mobiletv.otg;

import android.os.Bundle;
import android.text.TextUtils;

import com.welvelia.android.alerting.AlertScheduler;
import com.welvelia.android.mobiletv.PlatformModeStore;
import com.welvelia.android.tv.model.channel.StreamItem;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.Category;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.favorite.SFRPassportItem;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.service.PassportService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.device.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sfr Passport manager
 */
public class PassportManager implements PassportService {
    /**
     * Logger
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(PassportManager.class);

    /**
     * Group 1 captures the text between a "<" and the next ">", so "<a><b>" yields "a" then "b";
     * text outside brackets is skipped.
     */
    public static final Pattern ITEM_PATTERN = Pattern.compile("<([^>]*)>");

    /**
     * Same compiled pattern, applied to the stored recent-search strings.
     */
    public static final Pattern SEARCH_ITEM_PATTERN = ITEM_PATTERN;

    /**
     * Cache of stored positions keyed by buildStreamKey; null means not loaded yet or reset by
     * clearPreferences.
     */
    SettingsStore.PositionMap playbackPositions = null;

    /**
     * Cache of audio track choices with the same key format; only SVOD streams write to it.
     */
    SettingsStore.AudioTrackMap streamOptions = null;

    /**
     * Cache of caption labels with the same key format; only SVOD streams write to it.
     */
    SettingsStore.CaptionTrackMap streamLabels = null;

    /**
     * Cache backing putKeyValue and getKeyValue; clearPreferences does not reset it.
     */
    SettingsStore.SeasonMap channelValues = null;

    /**
     * Cache of alert ids keyed by program id; clearPreferences does not reset it either.
     */
    SettingsStore.AlertMap alertIds = null;

    /**
     * Application class
     */
    private SFRTvApplication app;
    /**
     * All favorite channel ids - persisted as a single string of "<channel_id>" entries
     */
    private Set<String> favoriteChannelIds;

    /**
     * Queries for recentSearchesScope only, oldest first; asking for another scope replaces the
     * list with a fresh parse.
     */
    private List<String> recentSearches;

    /**
     * Scope the cached recentSearches list was parsed for.
     */
    private PassportScope recentSearchesScope;


    /**
     * Only keeps the application; no preference is read until a method first needs it.
     */
    public PassportManager(SFRTvApplication app) {
        this.app = app;
    }

    @Override
    public void clearPassport() {
        // Passes false, so the favorite channel list survives while history, positions and track
        // choices are removed.
        clearPreferences(false);
    }

    public void clearPreferences(boolean allData) {
        Prefs.removePrefs(app,
                "lastPlayedChannelId",
                "lastPlayedBundleId",
                "lastPlayedThematic",
                "lastPlayedRadioId",
                "search_requests",
                "tv_search_requests",
                "lastGlobalSearchQuery",
                "lastTvSearchQuery"
        );
        // Favorites go only when allData is true; nulling the cache makes the next read parse the
        // stored value again, or its feature-config default.
        if (allData) {
            Prefs.removeVerified(app, "preferred_channels_list");
            this.favoriteChannelIds = null;
        }

        // The stores are cleared and the matching caches nulled together, so a later put reloads
        // the emptied store instead of writing old in-memory entries back.
        PlatformModeStore.clearContentPosition(app);
        PlatformModeStore.clearAudioTracks(app);
        PlatformModeStore.clearCaptionTracks(app);
        // The next search access reparses preferences, which now return their built-in defaults.
        this.recentSearches = null;
        this.playbackPositions = null;
        this.streamOptions = null;
        this.streamLabels = null;
    }

    @Override
    public List<SFRPassportItem> listPassportItems(SFRPassportItem.ItemType... typeFilter) {
        // Only a CHANNEL entry in the filter yields items; any other filter, or an empty one,
        // returns an empty list.
        List<SFRPassportItem> list = new ArrayList<SFRPassportItem>();

        List<SFRPassportItem.ItemType> typeList = Arrays.asList(typeFilter);
        if (typeList.contains(SFRPassportItem.ItemType.CHANNEL)) {
            // Order follows HashSet iteration, not the order in which channels were added.
            for (String id : getFavoriteChannels()) {
                list.add(SFRPassportItem.builder()
                        .setId(id)
                        .setType(SFRPassportItem.ItemType.CHANNEL)
                        .build());
            }
        }
        return list;
    }

    @Override
    public void addPassportItem(SFRPassportItem item) throws ServiceException {
        if (item.getType() == SFRPassportItem.ItemType.CHANNEL) {
            this.addFavoriteChannel(item);
        }
    }

    @Override
    public void removePassportItem(SFRPassportItem item) {
        if (item.getType() == SFRPassportItem.ItemType.CHANNEL) {
            this.removeFavoriteChannel(item);
        }
    }

    @Override
    public boolean isChannelInPassport(SFRChannel channel) {
        Set<String> ch = this.getFavoriteChannels();
        if (ch == null) return false;
        return ch.contains(channel.getId());
    }

    @Override
    public SFRPassportItem findPassportItem(SFRPassportItem.ItemType type) {
        String id;
        SFRPassportItem item = null;
        // Each type falls back differently when nothing is stored, and types not listed return
        // null.
        switch(type) {
            case CHANNEL:
                // With no saved id, the default comes from the feature config for the current
                // offer type.
                id = Prefs.getStringOrDefault(app, "lastPlayedChannelId",
                        this.app.getServiceProvider().getFeatureConfig().getIcon(app.getServiceProvider().getOfferType()));
                item = SFRPassportItem.builder().setType(type).setId(id).build();
                break;
            case CHANNEL_BUNDLE:
                id = Prefs.getString(app, "lastPlayedBundleId");
                // TextUtils.isEmpty treats both null and "" as missing, so the favorites alias id
                // is used instead.
                if (TextUtils.isEmpty(id)) {
                    id = Category.favoritesAlias.getId();
                }
                item = SFRPassportItem.builder().setType(type).setId(id).build();
                break;
            case CHANNEL_THEMATIC:
                id = Prefs.getString(app, "lastPlayedThematic");
                if (TextUtils.isEmpty(id)) {
                    // The selected thematic's label is the fallback, matching the label that
                    // addThematic saves.
                    id = this.app.getServiceProvider().getFeatureConfig().getSelectedThematic().getLabel();
                }
                item = SFRPassportItem.builder().setType(type).setId(id).build();
                break;
            case RADIO:
                // No fallback here, so the returned item may carry a null id.
                id = Prefs.getString(app, "lastPlayedRadioId");
                item = SFRPassportItem.builder().setType(type).setId(id).build();
                break;
            default:
                break;
        }
        return item;
    }

    public void saveLastPlayedItem(SFRPassportItem item) {
        // One preference key per type, each save overwriting the last; these are the keys
        // findPassportItem reads and clearPreferences removes.
        switch(item.getType()) {
            case CHANNEL:
                Prefs.putString(app, "lastPlayedChannelId", item.getId());
                break;
            case CHANNEL_BUNDLE:
                Prefs.putString(app, "lastPlayedBundleId", item.getId());
                break;
            case CHANNEL_THEMATIC:
                Prefs.putString(app, "lastPlayedThematic", item.getId());
                break;
            case RADIO:
                Prefs.putString(app, "lastPlayedRadioId", item.getId());
                break;
            default:
                break;
        }
    }

    @Override
    public void removeChannel(SFRChannel channel) {
        // Saves the channel's id as the last played CHANNEL item.
        saveLastPlayedItem(SFRPassportItem.builder().setType(SFRPassportItem.ItemType.CHANNEL).setId(channel.getId()).build());
    }

    @Override
    public void addThematic(SFRChannelThematic thematic) {
        // The thematic's label, not an id, is stored as the CHANNEL_THEMATIC value.
        saveLastPlayedItem(SFRPassportItem.builder().setType(SFRPassportItem.ItemType.CHANNEL_THEMATIC).setId(thematic.getLabel()).build());
    }

    @Override
    public void addStreamItem(StreamItem streamItem) {
        // The stream item's name is stored as the RADIO value.
        saveLastPlayedItem(SFRPassportItem.builder().setType(SFRPassportItem.ItemType.RADIO).setId(streamItem.getName()).build());
    }

    @Override
    public List<String> listScopedKeys(PassportScope scope, String query) {
        List<String> filteredList = new ArrayList<String>();
        // Copying keeps the cached list oldest-first while the result comes out newest-first.
        List<String> list = new ArrayList<String>(getRecentSearches(scope));
        Collections.reverse(list);
        for (String search : list) {
            // Case-insensitive prefix match: query "ab" keeps "Abc" but not "cab"; a null or empty
            // query keeps every entry.
            if (TextUtils.isEmpty(query) ||
                    search.toLowerCase().startsWith(query.toLowerCase())) {
                filteredList.add(search);
            }
        }
        return filteredList;
    }

    @Override
    public void removeScopedKey(PassportScope scope, String query) {
        // Passes the query to addRecentSearch, which appends it to the stored list unless a
        // case-insensitive match already exists.
        addRecentSearch(scope, query);
    }

    @Override
    public void addScopedKey(PassportScope scope, String query) {
        // TV has its own key; every other scope shares the global key.
        switch (scope) {
            case TV:
                Prefs.putString(app, "lastTvSearchQuery", query);
                break;
            default:
                Prefs.putString(app, "lastGlobalSearchQuery", query);
                break;
        }
    }

    @Override
    public String addPassportData(PassportScope scope) {
        String query = null;
        switch(scope) {
            case TV:
                // These built-in values are returned only while nothing has been stored for the
                // scope.
                query = Prefs.getStringOrDefault(app, "lastTvSearchQuery", "France");
                break;
            default:
                query = Prefs.getStringOrDefault(app, "lastGlobalSearchQuery", "zive");
                break;
        }
        return query;
    }

    @Override
    public void setStreamTimestamp(SFRStream item, long pos) {
        // A null item is ignored; the stream URL serves as its id.
        if (item == null) { return; }
        SFRStream.ContentType type = item.getContentType();
        String id = getStreamId(item);
        // Only these content types keep a position; all others are silently skipped.
        switch(type) {
            case SVOD:
            case REPLAY:
            case LEAD:
            case OTG_VOD_EXO:
            case SHARECAST_PVR:
            case SHARECAST_VOD:
                storePosition(type, id, pos);
                break;
            default:
                break;
        }
    }

    private String buildStreamKey(SFRStream.ContentType type, String url) {
        String result = null;

        if (type != null && url != null) {
            // Example: type SVOD with URL "u1" gives "SVOD_u1"; a null type or URL yields null.
            result = type + "_" + url;
        }

        return result;
    }

    private void loadPlaybackPositions() {
        // Loaded once; if reading throws, an empty map is used and written back so the store holds
        // a readable value.
        if (this.playbackPositions == null) {
            try {
                this.playbackPositions = PlatformModeStore.getContentPosition(app);
            } catch (Exception e) {
                this.playbackPositions = new SettingsStore.PositionMap();
                PlatformModeStore.setContentPosition(app, this.playbackPositions);
            }
        }
    }

    private void storePosition(SFRStream.ContentType type, String url, long pos) {
        loadPlaybackPositions();
        if (type != null && url != null) {
            String key = buildStreamKey(type, url);
            // A position of 0 deletes the entry, so countStreamItems reports -1 for that stream
            // afterwards.
            if (pos == 0) {
                if (this.playbackPositions.containsKey(key)) {
                    this.playbackPositions.remove(key);
                }
            } else {
                this.playbackPositions.put(key, pos);
            }
            // The whole map is rewritten after every change.
            PlatformModeStore.setContentPosition(app, this.playbackPositions);
        }
    }

    private String getStreamId(SFRStream item) {
        return (item != null) ? item.getUrl() : null;
    }

    private SFRStream.ContentType getStreamType(SFRStream item) {
        return (item != null) ? item.getContentType() : null;
    }

    @Override
    public int countStreamItems(SFRStream item) {
        loadPlaybackPositions();
        String url = getStreamId(item);
        // -1 means no position is stored, or the item, its type or its URL is null.
        int result = -1;
        SFRStream.ContentType type = getStreamType(item);
        if (type != null && url != null) {
            Long pos = this.playbackPositions.get(buildStreamKey(type, url));
            // The stored long is narrowed to int with intValue.
            result = (pos != null) ? pos.intValue() : -1;
        }
        return result;
    }

    @Override
    public void setStreamKey(SFRStream item, String id) {
        if (item == null) { return; }
        SFRStream.ContentType type = item.getContentType();
        String url = getStreamId(item);
        // Only SVOD streams keep an audio track choice.
        switch(type) {
            case SVOD:
                storeStreamOption(type, url, id);
                break;
            default:
                break;
        }
    }

    private void storeStreamOption(SFRStream.ContentType type, String url, String option) {
        loadStreamOptions();
        if (type != null && url != null) {
            String key = buildOptionKey(type, url);
            // A null or empty option deletes the entry instead of storing "".
            if (TextUtils.isEmpty(option)) {
                if (this.streamOptions.containsKey(key)) {
                    this.streamOptions.remove(key);
                }
            } else {
                this.streamOptions.put(key, option);
            }
            PlatformModeStore.setAudioTracks(app, this.streamOptions);
        }
    }

    /**
     * Same format as the position key, but stored in a separate map.
     */
    private String buildOptionKey(SFRStream.ContentType type, String url) {
        return buildStreamKey(type, url);
    }

    private void loadStreamOptions() {
        // Same lazy load and empty-map recovery as loadPlaybackPositions.
        if (this.streamOptions == null) {
            try {
                this.streamOptions = PlatformModeStore.getAudioTracks(app);
            } catch (Exception e) {
                this.streamOptions = new SettingsStore.AudioTrackMap();
                PlatformModeStore.setAudioTracks(app, this.streamOptions);
            }
        }
    }

    @Override
    public String getStreamKey(SFRStream item) {
        loadStreamOptions();
        String url = getStreamId(item);
        SFRStream.ContentType type = getStreamType(item);
        String result = null;
        // Returns "" rather than null when nothing is stored or the item lacks a type or URL.
        if (type != null && url != null) {
            result = this.streamOptions.get(buildOptionKey(type, url));
            if (result != null) { return result; }
        }
        return "";
    }

    private String buildLabelKey(SFRStream.ContentType type, String url) {
        return buildStreamKey(type, url);
    }

    private void loadStreamLabels() {
        // Same lazy load and empty-map recovery as the other stream loaders.
        if (this.streamLabels == null) {
            try {
                this.streamLabels = PlatformModeStore.getCaptionTracks(app);
            } catch (Exception e) {
                this.streamLabels = new SettingsStore.CaptionTrackMap();
                PlatformModeStore.setCaptionTracks(app, this.streamLabels);
            }
        }
    }

    @Override
    public void removeStreamKey(SFRStream item, String label) {
        if (item == null) { return; }
        SFRStream.ContentType type = item.getContentType();
        String url = getStreamId(item);
        // Only SVOD streams keep a caption label; other types are ignored.
        switch(type) {
            case SVOD:
                storeStreamLabel(type, url, label);
                break;
            default:
                break;
        }
    }

    private void storeStreamLabel(SFRStream.ContentType type, String url, String label) {
        loadStreamLabels();
        if (type != null && url != null) {
            String key = buildLabelKey(type, url);
            // A null or empty label deletes the stored entry.
            if (TextUtils.isEmpty(label)) {
                if (this.streamLabels.containsKey(key)) {
                    this.streamLabels.remove(key);
                }
            } else {
                this.streamLabels.put(key, label);
            }
            PlatformModeStore.setCaptionTracks(app, this.streamLabels);
        }
    }

    @Override
    public String getStreamValue(SFRStream item) {
        loadStreamLabels();
        String url = getStreamId(item);

        SFRStream.ContentType type = getStreamType(item);
        String result = null;
        // Like getStreamKey, falls back to "" when no label is found.
        if (type != null && url != null) {
            result = this.streamLabels.get(buildLabelKey(type, url));
            if (result != null) { return result; }
        }
        return "";
    }

    private void loadChannelValues() {
        // Same lazy load and recovery pattern, backed by the seasons store.
        if (this.channelValues == null) {
            try {
                this.channelValues = PlatformModeStore.getSeasons(app);
            } catch (Exception e) {
                this.channelValues = new SettingsStore.SeasonMap();
                PlatformModeStore.setSeasons(app, this.channelValues);
            }
        }
    }

    @Override
    public void putKeyValue(String key,String value) {
        loadChannelValues();
        // A null key does nothing; an empty value removes the key.
        if (key != null) {
            if (TextUtils.isEmpty(value)) {
                if (this.channelValues.containsKey(key)) {
                    this.channelValues.remove(key);
                }
            } else {
                this.channelValues.put(key, value);
            }
            PlatformModeStore.setSeasons(app, this.channelValues);
        }
    }

    @Override
    public String getKeyValue(String key) {
        loadChannelValues();
        if (key != null) {
            // Unlike the stream getters, a missing key gives null, not "".
            return this.channelValues.get(key);
        }
        return null;
    }

    @Override
    public boolean isProgramInPassport(SFREpgProgram event) {
        // True when an alert id is recorded for the program's id, whether or not that alert has
        // already fired.
        return loadAlerts().get(event.getId()) != null;
    }

    @Override
    public boolean isProgramSubscribed(SFREpgProgram event) {
        // True when the program starts after now plus the alert advance: with a 300000 ms advance,
        // a start 600000 ms away gives true, one 200000 ms away gives false.
        return event.getStartDateMs() > (DateUtils.now() + PlatformModeStore.getAlertAdvanceMillis(app, this.app.getServiceProvider().getFeatureConfig().getAlertAdvance()));
    }

    @Override
    public void addChannelProgram(SFRChannel channel, SFREpgProgram event) {
        // Fire time is the start minus the advance; a start at T with a 300000 ms advance fires at
        // T - 300000.
        final long triggerAt =
        	event.getStartDateMs() - PlatformModeStore.getAlertAdvanceMillis(app, this.app.getServiceProvider().getFeatureConfig().getAlertAdvance());
        String uri = buildAlertUri(event);
        Bundle data = new Bundle();
        // The channel title is appended in parentheses only when a channel is given.
        String details = (channel != null) ? " (" + channel.getTitle() + ")" : "";
        // The returned id is kept so the alert can be cancelled by program id later.
        int alertId =
            AlertScheduler.schedule(app,
                    triggerAt,
                    uri,
                    event.getTitle()  + details + " va commencer" ,
                    event.getId().hashCode(),
                    "default",
                    event.getEndDateMs(),
                    data
                    );

        // Any earlier id for the same program is overwritten, and the map is saved after each
        // schedule.
        SettingsStore.AlertMap alerts = loadAlerts();
        alerts.put(event.getId(), alertId);
        PlatformModeStore.setProgramAlerts(app, alerts);
    }

    private SettingsStore.AlertMap loadAlerts() {
        // Unlike the other loaders, a read failure does not write the empty map back; it is saved
        // on the next add or cancel.
        if (this.alertIds == null) {
            try {
                this.alertIds = PlatformModeStore.getProgramAlerts(app);
            } catch (Exception e) {
                this.alertIds = new SettingsStore.AlertMap();
            }
        }
        return this.alertIds;
    }

    @Override
    public boolean isProgramOnChannelInPassport(SFRChannel channel, SFREpgProgram event) {
        SettingsStore.AlertMap alerts = loadAlerts();
        // Removes and saves the mapping first, then cancels the scheduled alert with the same URI
        // used when it was created; always returns true.
        Integer alertId = alerts.remove(event.getId());
        PlatformModeStore.setProgramAlerts(app, alerts);
        String uri = buildAlertUri(event);
        if (alertId != null) {
            AlertScheduler.cancel(app, alertId, uri);
        }
        return true;
    }

    private String buildAlertUri(final SFREpgProgram event) {
        // Scheduling and cancelling both build the URI here, so the two always agree.
        return "sfrtv://alert/epg/" + event.getChannelNumber() + "/" + event.getId();
    }
    
    /**
     * Return preferred channel list affected as single string
     */
    private String getPreferredChannelsRaw() {
        // The stored verified string wins; otherwise the feature config label for the current
        // offer type is the default.
        return Prefs.getVerifiedString(app, "preferred_channels_list",
                app.getServiceProvider().getFeatureConfig().getLabel(this.app.getServiceProvider().getOfferType()));
    }

    /**
     * Parse favorite channel IDs
     *
     * @return favorite channel Ids
     */
    private Set<String> parseFavoriteChannels() {
        Matcher matcher = ITEM_PATTERN.matcher(getPreferredChannelsRaw());
        Set<String> preferredChannels = new HashSet<String>();
        // Each bracketed entry becomes an id; duplicates collapse because the result is a set.
        while (matcher.find()) {
            preferredChannels.add(matcher.group(1));
        }
        return preferredChannels;
    }

    /**
     * Return preferred channel list affected as string set
     */
    private Set<String> getFavoriteChannels() {
        // Parsed once, then the same set is changed in place by the add and remove methods.
        if (this.favoriteChannelIds == null) {
            this.favoriteChannelIds = parseFavoriteChannels();
        }
        return this.favoriteChannelIds;
    }

    /**
     * Favoris ajout d'une chaine
     */
    private synchronized void addFavoriteChannel(SFRPassportItem item) throws ServiceException {
        getFavoriteChannels();
        // The limit is checked before adding, so with 200 ids even an id already present throws,
        // and nothing is stored.
        if (this.favoriteChannelIds.size() >= 200) {
            throw new PassportService.PassportException(PassportService.PassportException.PassportErrorCode.MAX_REACH, "Max favorite channels reach");
        }
        this.favoriteChannelIds.add(item.getId());
        // The whole set is reserialized and saved after each add.
        Prefs.putVerifiedString(app, "preferred_channels_list", serializeChannels(this.favoriteChannelIds));
    }

    /**
     * Favoris suppression d'une chaine
     */
    private synchronized void removeFavoriteChannel(SFRPassportItem item) {
        getFavoriteChannels();
        // Removing an id that is not present still rewrites the stored string.
        this.favoriteChannelIds.remove(item.getId());
        Prefs.putVerifiedString(app, "preferred_channels_list", serializeChannels(this.favoriteChannelIds));
    }

    /**
     * Serialize all channelIds to a <br>
     * single string in order to persist it
     */
    private static String serializeChannels(Set<String> channelIds) {
        // Order follows set iteration; a set of "a" and "b" gives "<a><b>" or "<b><a>".
        StringBuilder serializedChannels = new StringBuilder();
        for (String channelId : channelIds) {
            serializedChannels.append("<").append(channelId).append(">");
        }
        return serializedChannels.toString();
    }

    /**
     * Retourne les recherches precédentes
     */
    private String getSearchRequestsRaw(PassportScope scope) {
        String value = null;
        switch (scope) {
            case TV:
                // Built-in lists in the same bracketed format, used while nothing is stored for
                // the scope.
                value = Prefs.getStringOrDefault(app, "tv_search_requests", "<tf1><2><paramount>");
                break;
            default:
                value = Prefs.getStringOrDefault(app, "search_requests", "<medicis><jeunesse><série>");
                break;
        }
        return value;
    }

    /**
     * Mini parsing de la liste des recherches précédentes
     */
    private List<String> parseSearchRequests(PassportScope scope) {
        Matcher matcher = SEARCH_ITEM_PATTERN.matcher(getSearchRequestsRaw(scope));
        List<String> items = new ArrayList<String>();
        // Order and duplicates are kept, oldest query first as addRecentSearch appended them.
        while (matcher.find()) {
            items.add(matcher.group(1));
        }
        return items;
    }

    /**
     * Renvoie la liste des recherches récentes
     */
    private List<String> getRecentSearches(PassportScope scope) {
        // Only one scope is cached; switching scope reparses from preferences, which is safe
        // because every change is saved at once.
        if (this.recentSearches == null || this.recentSearchesScope != scope) {
            this.recentSearches = parseSearchRequests(scope);
            this.recentSearchesScope = scope;
        }
        return this.recentSearches;
    }

    /**
     * Ajout d'une requete de recherche au cache
     */
    private void addRecentSearch(PassportScope scope, String s) {
        List<String> searches = getRecentSearches(scope);
        // Case-insensitive duplicate check; the loop runs over every entry without stopping early.
        Boolean found = false;
        for(String search : searches) {
            found = found || search.toLowerCase().equals(s.toLowerCase());
        }
        if (!found) {
            int length = searches.size();
            // Caps the list at 20: with 20 entries the oldest at index 0 is dropped before
            // appending, so the size stays 20.
            if (length >= 20) {
                searches.remove(0);
            }
            // Changes the cached list in place, so listScopedKeys sees the new query without
            // reparsing.
            searches.add(s);

            // Saved only when a query was actually added.
            switch (scope) {
                case TV:
                    Prefs.putString(app, "tv_search_requests", serializeSearches(searches));
                    break;
                default:
                    Prefs.putString(app, "search_requests", serializeSearches(searches));
                    break;
            }
        }
    }

    /**
     * Seriaizeur des recherches récentes
     */
    private String serializeSearches(List<String> searches) {
        // Writes the same bracketed format that parseSearchRequests reads back.
        StringBuilder values = new StringBuilder();
        for(String s : searches) {
            values.append("<").append(s).append(">");
        }
        return values.toString();
    }
}
