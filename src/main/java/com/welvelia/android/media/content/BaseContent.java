/*
 * Holds the shared identity, HTTP client and track bookkeeping for one piece of media content that
 * a subclass loads. Each constructor fixes the identity fields and builds an HTTP client with its
 * own per-host cookie store. It also sets the mode: built from a download record the content is
 * adaptive and works against a download store, and built from plain fields it is not. prepare
 * opens the store in adaptive mode, then lets the subclass register tracks through
 * getNextTrackIndex and addTrack. In adaptive mode it finally trims the track lists to the tracks
 * chosen for download. loadManifest lets subclasses fetch a manifest synchronously on a helper
 * thread.
 */
package com.welvelia.android.media.content;

import android.content.Context;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.HandlerThread;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import com.google.android.exoplayer.util.ManifestFetcher;
import com.welvelia.android.download.index.BaseDownload;
import com.welvelia.android.download.index.DownloadStore;
import com.welvelia.android.exo.download.DownloadManager2;
import com.welvelia.android.f.util.DebugFlags;
import com.welvelia.android.f.util.ExoUtils;
import com.welvelia.android.util.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base class to back any type of content
 */
public abstract class BaseContent implements Content {


    /**
     * Bitrate and format id pair attached to a track; filterTracksToDownload rejects any selected
     * track that carries none.
     */
    public static class QualityLevel implements QualityLevelInfo {

        protected final String format_id;
        protected final int bitrate;

        public QualityLevel(String format_id, int bitrate) {
            this.format_id = format_id;
            this.bitrate = bitrate;
        }

        @Override
        public int getBitrate() {
            return bitrate;
        }

        @Override
        public String toString() {
            String result;
            // With debug output off the text is empty instead of a field dump; the same switch is
            // used by every toString in this class.
            if (!DebugFlags.isDebugEnabled()) {
                result = "";
            }
            else {
                StringBuilder sb = new StringBuilder();
                sb.append("BaseContentQualityLevel").append("={");
                sb.append("formatId=").append(ExoUtils.toDisplayString(format_id));
                sb.append(", bitrate=").append(ExoUtils.toDisplayString(bitrate));
                sb.append("}");
                result = sb.toString();
            }
            return result;
        }
    }

    /**
     * Adds the pixel size that VideoTrack reads to build its display name.
     */
    public static class VideoQualityLevel extends QualityLevel implements VideoQuality {

        protected final int width, height;

        public VideoQualityLevel(String formatId, int bitrate, int width, int height) {
            super(formatId, bitrate);
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }
    }

    public static class AudioQualityLevel extends QualityLevel implements AudioQuality {

        public AudioQualityLevel(String formatId, int bitrate) {
            super(formatId, bitrate);
        }
    }

    /**
     * Common track data. The index is the track's position among tracks of the same type, as
     * handed out by getNextTrackIndex; getTrackByIndex finds tracks by that (type, index) pair.
     */
    public static class BaseTrack implements TrackInfo {

        protected final boolean adaptive;
        protected final int width, height, index;
        protected final TrackType type;
        protected QualityLevelInfo qualityLevel;
        protected final String name;
        protected final String label;

        /**
         * name becomes the key in tracksByName, so when two tracks share a name only the later one
         * stays in that map.
         */
        public BaseTrack(boolean adaptive, int width, int height, int index, TrackType type, QualityLevel qualityLevel, String name, String label) {
            this.adaptive = adaptive;
            this.width = width;
            this.height = height;
            this.index = index;
            this.type = type;
            this.qualityLevel = qualityLevel;
            this.name = name;
            this.label = label;
        }

        @Override
        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public TrackType getType() {
            return type;
        }

        @Override
        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean isAdaptive() {
            return adaptive;
        }

        @Override
        public QualityLevelInfo getQualityLevel() {
            return qualityLevel;
        }

        @Override
        public String toString() {
            String result;
            if (!DebugFlags.isDebugEnabled()) {
                result = "";
            }
            else {
                StringBuilder sb = new StringBuilder();
                sb.append("BaseContentTrack").append("={");
                sb.append("type=").append(ExoUtils.toDisplayString(type));
                sb.append(", isAdaptive=").append(ExoUtils.toDisplayString(adaptive));
                sb.append(", name=").append(ExoUtils.toDisplayString(name));
                sb.append(", sourceTrackIndex=").append(ExoUtils.toDisplayString(width));
                sb.append(", qualityLevel=").append(ExoUtils.toDisplayString(qualityLevel));
                sb.append("}");
                result = sb.toString();
            }
            return result;
        }
    }

    public static class VideoTrack extends BaseTrack implements VideoTrackInfo {

        public VideoTrack(boolean adaptive, int width, int height, int index, VideoQualityLevel qualityLevel, String label) {
            // Adaptive tracks are named "Auto". Others get a name built from the quality level:
            // 1280x720 at 2500000 bps with label "hd" gives "Manual 1280x720px 2441Kb hd", because
            // the bitrate is integer-divided by 1024. Only the non-adaptive branch reads
            // qualityLevel, so an adaptive track may pass null.
            super(adaptive, width, height, index, TrackType.VIDEO, qualityLevel, adaptive ? String.format("Auto") : String.format("Manual %sx%spx %sKb %s", qualityLevel.getWidth(), qualityLevel.getHeight(), qualityLevel.getBitrate() / 1024, label), label);
        }

        @Override
        public VideoQuality getVideoQuality() {
            // The cast holds because the constructor only accepts a VideoQualityLevel.
            return (VideoQuality) qualityLevel;
        }
    }

    public static class AudioTrack2 extends BaseTrack implements AudioTrackInfo {

        protected final String language;

        public AudioTrack2(int width, int height, int index, AudioQualityLevel audioQuality, String language, String label) {
            // Audio tracks are never adaptive, and the name is language then label, for example
            // "en stereo".
            super(false, width, height, index, TrackType.AUDIO, audioQuality, String.format("%s %s", language, label), label);
            this.language = language;
        }

        @Override
        public String getLanguage() {
            return language;
        }
    }

    public static class TextTrack extends BaseTrack implements TextTrackInfo {

        protected final String language;

        public TextTrack(int width, int height, int index, QualityLevel qualityLevel, String language, String label) {
            super(false, width, height, index, TrackType.TEXT, qualityLevel, String.format("%s %s", language, label), label);
            this.language = language;
        }

        @Override
        public String getLanguage() {
            return language;
        }
    }

    protected final Context context;
    protected final String contentId;
    protected final ContentType contentType;
    protected final Uri contentUri;
    protected final String userAgent;
    /**
     * Set only by the download-record constructor and null otherwise; only the adaptive path reads
     * it.
     */
    protected final BaseDownload contentConfig;
    protected final boolean adaptive;
    protected final OkHttpClient httpClient;
    protected final String cacheKey;
    /**
     * Left at 0 unless a subclass fills it in.
     */
    protected long duration;
    protected DownloadStore downloadStore = null;

    /**
     * Written by the fetch callback on the helper thread and read by loadManifest once the wait
     * ends.
     */
    private ContentException manifestError;

    /**
     * For the per-type lists, a track's getIndex equals its position here at the moment it was
     * added.
     */
    protected final List<VideoTrack> videoTracks = new ArrayList<VideoTrack>();
    protected final List<AudioTrack2> audioTracks = new ArrayList<AudioTrack2>();
    protected final List<TextTrack> textTracks = new ArrayList<TextTrack>();
    protected final List<BaseTrack> otherTracks = new ArrayList<BaseTrack>();
    /**
     * Every added track in insertion order, METADATA included; getTrackByIndex searches this list.
     */
    protected final List<BaseTrack> allTracks = new ArrayList<BaseTrack>();
    protected final Map<String, BaseTrack> tracksByName = new HashMap<String, BaseTrack>();

    public BaseContent(Context context, BaseDownload contentConfig, OkHttpClient dataSourceFactory) {
        this.context = context;
        this.contentId = contentConfig.getContentId();
        this.contentType = contentConfig.getContentType();
        this.contentUri = contentConfig.getUri();
        this.userAgent = contentConfig.getContentName();
        this.contentConfig = contentConfig;
        // Adaptive here, so prepare opens the store and filters tracks; both steps need
        // contentConfig, which only this constructor supplies.
        this.adaptive = true;
        this.cacheKey = "";
        // Cookies are kept per host
        CookieJar cookieJar = new CookieJar() {
            private final HashMap<String, List<Cookie>> cookies = new HashMap<String, List<Cookie>>();

            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // Each response replaces the whole list saved for its host instead of merging, and
                // cookies are keyed by host alone, not by path.
                this.cookies.put(url.host(), cookies);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies = this.cookies.get(url.host());
                if (cookies == null) {
                    // A host with no saved cookies gets an empty list, never null.
                    cookies = new ArrayList<Cookie>();
                }
                return cookies;
            }
        };
        // The derived client keeps the given client's settings but has this instance's own cookie
        // jar, so cookies stay with this content object.
        this.httpClient = dataSourceFactory.newBuilder().cookieJar(cookieJar).build();
    }

    public BaseContent(Context context, String cacheKey, String contentId, ContentType contentType, OkHttpClient dataSourceFactory, Uri contentUri, String userAgent) {
        this.context = context;
        this.contentId = contentId;
        this.contentType = contentType;
        this.contentUri = contentUri;
        this.userAgent = userAgent;
        this.contentConfig = null;
        // With no download record there is no store to open, so adaptive is false and prepare
        // skips openStore and filterTracksToDownload.
        this.adaptive = false;
        this.cacheKey = cacheKey;
        // Cookies are kept per host
        CookieJar cookieJar = new CookieJar() {
            private final HashMap<String, List<Cookie>> cookies = new HashMap<String, List<Cookie>>();

            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                this.cookies.put(url.host(), cookies);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies = this.cookies.get(url.host());
                if (cookies == null) {
                    cookies = new ArrayList<Cookie>();
                }
                return cookies;
            }
        };
        this.httpClient = dataSourceFactory.newBuilder().cookieJar(cookieJar).build();
    }

    public String getCacheKey(){
        return cacheKey;
    }

    public int compareContent(Content otherContent) {
        int result;
        // A null argument yields -1, so this content sorts before it. Otherwise the content ids
        // are compared as strings, so "a10" orders before "a9".
        if (null == otherContent) {
            result = -1;
        }
        else {
            result = contentId.compareTo(otherContent.getContentId());
        }
        return result;
    }

    @Override
    public int compareTo(Content another) {
        return compareContent(another);
    }

    /**
     * Order matters. downloadStore is set before loadContent runs, and selectTracks filters the
     * tracks that loadContent registered, so it must come last.
     */
    public void prepare() throws ContentException{
        // Only the download-record constructor makes adaptive true, so contentConfig is non-null
        // whenever openStore runs.
        if(adaptive) {
            openStore();
        }
        loadContent();
        selectTracks();
    }

    protected void openStore() throws ContentException {
        try {
            // An IOException from the store lookup is wrapped, so callers of prepare only ever see
            // ContentException.
            downloadStore = DownloadStore.getStore(contentConfig.getFile());
        }
        catch (IOException e) {
            throw new ContentException("Cannot get download store", e);
        }
    }

    /**
     * Subclasses must register tracks through addTrack, using indexes from getNextTrackIndex, or
     * filterTracksToDownload cannot find them.
     */
    protected abstract void loadContent() throws ContentException;

    protected void selectTracks() throws ContentException {
        if (adaptive) {
            filterTracksToDownload();
        }
    }

    public Context getContext() {
        return context;
    }

    @Override
    public String getContentId() {
        return this.contentId;
    }

    @Override
    public ContentType getContentType() {
        return this.contentType;
    }

    @Override
    public Uri getContentUri() {
        return this.contentUri;
    }

    @Override
    public String getUserAgent() {
        return this.userAgent;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isLive() {
        return false;
    }

        @Override
    public List<VideoTrack> getVideoTracks() {
        // Returns the live list, so clearTracks and filterTracksToDownload change what an earlier
        // caller holds; the other track getters behave the same way.
        return videoTracks;
    }

    @Override
    public List<AudioTrack2> getAudioTracks() {
        return audioTracks;
    }

    @Override
    public List<TextTrack> getTextTracks() {
        return textTracks;
    }

    public List<? extends BaseTrack> getAllTracks() {
        return allTracks;
    }

    /**
     * Scans allTracks linearly and returns the first track that matches both type and index, or
     * null when none does. The type is needed because indexes restart at 0 for each type, so video
     * 0 and audio 0 can both exist.
     */
    public BaseTrack getTrackByIndex(TrackType type, int reqIndex) {
        if (DebugFlags.isDebugEnabled()) {
            AppLogger.debug("BaseContent", "getTrackByIndex(type: " + type + " index: " + reqIndex + ")");
        }
        BaseTrack result = null;
        Iterator<BaseTrack> iter = allTracks.iterator();
        while (iter.hasNext()) {
            BaseTrack baseTrack = iter.next();
            if (baseTrack.getType() == type && baseTrack.getIndex() == reqIndex) {
                result = baseTrack;
                break;
            }
        }
        return result;
    }

    @Override
    public OkHttpClient getHttpClient() {
        return this.httpClient;
    }

    protected void clearTracks() {
        videoTracks.clear();
        audioTracks.clear();
        textTracks.clear();
        otherTracks.clear();
        allTracks.clear();
        tracksByName.clear();
    }

    /**
     * The next index is the current count of tracks of that type, so tracks added in order get 0,
     * 1, 2. For example, with two audio tracks registered the next audio index is 2. METADATA gets
     * -1.
     */
    protected int getNextTrackIndex(TrackType exoTrackType) {
        if (DebugFlags.isDebugEnabled()) {
            AppLogger.debug("BaseContent", "getNextTrackIndex(exoTrackType: " + exoTrackType);
        }
        int nextIndex = -1;
        switch (exoTrackType) {
            case VIDEO:
                nextIndex = videoTracks.size();
                break;
            case AUDIO:
                nextIndex = audioTracks.size();
                break;
            case TEXT:
                nextIndex = textTracks.size();
                break;
            case OTHER:
                nextIndex = otherTracks.size();
                break;
            case METADATA:
                break;
            default:
                break;
        }
        if (DebugFlags.isDebugEnabled()) {
            AppLogger.debug("BaseContent", "getNextTrackIndex(...) - exoTrackType: " + exoTrackType + " nextIndex: " + nextIndex);
        }
        return nextIndex;
    }

    protected void addTrack(BaseTrack baseTrack) {
        // The casts require that a VIDEO-typed track is a VideoTrack, AUDIO an AudioTrack2 and
        // TEXT a TextTrack. A METADATA track only goes into allTracks and tracksByName.
        switch (baseTrack.type) {
            case VIDEO:
                if (DebugFlags.isDebugEnabled()) {
                    AppLogger.debug("BaseContent", "addTrack " + baseTrack.type.name() + " " + baseTrack.getName() + " " + baseTrack.getWidth());
                }
                videoTracks.add((VideoTrack) baseTrack);
                break;
            case AUDIO:
                if (DebugFlags.isDebugEnabled()) {
                    AppLogger.debug("BaseContent", "addTrack " + baseTrack.type.name() + " " + baseTrack.getName() + " " + baseTrack.getWidth());
                }
                audioTracks.add((AudioTrack2) baseTrack);
                break;
            case TEXT:
                textTracks.add((TextTrack) baseTrack);
                break;
            case METADATA:
                break;
            case OTHER:
                otherTracks.add(baseTrack);
                break;
            default:
                break;
        }
        // Appended whatever the type, so getTrackByIndex can find every registered track.
        allTracks.add(baseTrack);
        tracksByName.put(baseTrack.name, baseTrack);
    }

    public BaseDownload getContentConfig() {
        return contentConfig;
    }

    public DownloadStore getDownloadStore() {
        return downloadStore;
    }

    @Override
    public boolean isAdaptive() {
        return adaptive;
    }

    /**
     * Narrows the track set to the tracks listed in the saved track list. With no saved list, it
     * uses the video track at list position 1 (or the only video track when there is just one)
     * plus the first audio and text tracks. Any descriptor
     * that cannot be resolved raises ContentException.
     */
    protected void filterTracksToDownload() throws ContentException {
        // The saved selection from the download record; null means nothing has been chosen, and
        // the defaults below apply.
        DownloadManager2.TrackList trackList = contentConfig.getSegments();
        ArrayList<BaseTrack> selectedTracks = new ArrayList<BaseTrack>();

        List<DownloadManager2.TrackDescriptor> trackDescriptorList;
        if (trackList == null) {
            trackDescriptorList = new ArrayList<DownloadManager2.TrackDescriptor>();
            if (!videoTracks.isEmpty()) {
                // With three video tracks this picks get(1), the second one registered; with a
                // single track it picks get(0).
                trackDescriptorList.add(new DownloadManager2.TrackDescriptor(videoTracks.get(videoTracks.size() > 1 ? 1 : 0)));
            }
            if (!audioTracks.isEmpty()) {
                trackDescriptorList.add(new DownloadManager2.TrackDescriptor(audioTracks.get(0)));
            }
            if (!textTracks.isEmpty()) {
                trackDescriptorList.add(new DownloadManager2.TrackDescriptor(textTracks.get(0)));
            }
        }
        else {
            trackDescriptorList = trackList.getTracks();
        }

        // Every descriptor is resolved before any list changes, so a throw leaves the lists
        // exactly as loadContent left them.
        for (DownloadManager2.TrackDescriptor trackDescriptor : trackDescriptorList) {
            // Check source index
            BaseTrack selectedTrack = this.getTrackByIndex(trackDescriptor.getExoTrackType(), trackDescriptor.getExoTrackIndex());
            if (null == selectedTrack) {
                throw new ContentException("Cannot find track index: " + trackDescriptor.getExoTrackIndex());
            }
            if (DebugFlags.isDebugEnabled()) {
                AppLogger.debug("BaseContent", "filterTracksToDownload: found track: " + selectedTrack);
            }
            selectedTracks.add(selectedTrack);

            // Check quality level index
            QualityLevel qualityLevel = (QualityLevel) selectedTrack.getQualityLevel();
            if (null == qualityLevel) {
                throw new ContentException("Cannot find quality index: " + trackDescriptor.getSourceQualityIndex());
            }
            if (DebugFlags.isDebugEnabled()) {
                AppLogger.debug("BaseContent", "filterTracksToDownload: found quality level: " + qualityLevel);
            }
        }

        // Reset all tracks
        clearTracks();

        for (BaseTrack selectedTrack : selectedTracks) {
            addTrack(selectedTrack);
        }
    }

    protected <T> void loadManifest(ManifestFetcher<T> mf) throws ContentException {

        // Cleared so that an error from an earlier call on this object is not thrown again.
        manifestError = null;

        // Starts closed; whichever of the two callbacks runs opens it.
        final ConditionVariable condition = new ConditionVariable(false);

        // The fetcher delivers its callbacks on this thread's looper, so they can run while the
        // calling thread sits in block().
        HandlerThread manifestFetcherThread = new HandlerThread("ManifestHandler");
        manifestFetcherThread.start();

        mf.singleLoad(manifestFetcherThread.getLooper(), new ManifestFetcher.ManifestCallback<T>() {

            @Override
            public void onSingleManifest(T manifest) {
                if (DebugFlags.isDebugEnabled()) {
                    AppLogger.debug("BaseContent", "onSingleManifest(" + manifest + ")");
                }
                // Only releases the waiting thread; the manifest itself is not kept here.
                condition.open();
            }

            @Override
            public void onSingleManifestError(IOException e) {
                if (DebugFlags.isDebugEnabled()) {
                    AppLogger.debug("BaseContent", "onSingleManifestError(" + e + ")");
                }
                manifestError = new ContentException("Could not fetch manifest", e);
                condition.open();
            }
        });

        // No timeout: the caller waits until one of the callbacks has run.
        condition.block();

        // A fresh thread is started and quit on every call, so nothing is left running between
        // loads.
        manifestFetcherThread.quit();

        if (null != manifestError) {
            throw manifestError;
        }
    }

    @Override
    public String toString() {
        String result;
        if (!DebugFlags.isDebugEnabled()) {
            result = "";
        }
        else {
            StringBuilder sb = new StringBuilder();
            sb.append("BaseContent").append("={");
            sb.append("contentId=").append(ExoUtils.toDisplayString(contentId));
            sb.append(", contentType=").append(ExoUtils.toDisplayString(contentType));
            sb.append(", contentUri=").append(ExoUtils.toDisplayString(contentUri));
            sb.append(", userAgent=").append(ExoUtils.toDisplayString(userAgent));
            sb.append("}");
            result = sb.toString();
        }
        return result;
    }
}
