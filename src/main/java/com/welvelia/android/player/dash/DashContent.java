/*
 * Loads a DASH manifest and turns its first period into the player's track list and size and DRM
 * data. loadContent must run first: it builds the ManifestFetcher and stores the parsed manifest,
 * then runs ExoPlayer's default video, audio and text selectors against period 0. The selectors
 * report back through adaptiveTrack and fixedTrack, which build track objects and register them
 * with addTrack. The stored manifest is shared state read by isLive, isPlayable, getDrmInitData,
 * getDuration and SmoothStreamingDownloader, and updateManifest replaces it.
 */
package com.welvelia.android.player.dash;

import android.content.Context;
import android.net.Uri;

import okhttp3.OkHttpClient;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.DashTrackSelector;
import com.google.android.exoplayer.dash.DefaultDashTrackSelector;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.ContentProtection;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.MimeTypes;

import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.download.index.BaseDownload;
import com.welvelia.android.download.index.BaseDownloadDataSource;
import com.welvelia.android.exo.download.DownloadManager2;
import com.welvelia.android.media.content.BaseContent;
import com.welvelia.android.media.content.Content;
import com.welvelia.android.media.content.Content.ContentException;
import com.welvelia.android.media.content.Content.DrmInitData;
import com.welvelia.android.media.content.Content.TrackType;
import com.welvelia.android.player.BaseMediaPlayer;
import com.welvelia.android.player.PlaybackControl;
import com.welvelia.android.util.AppLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Implements DashTrackSelector.Output so that the selectors in extractTracks can hand their
 * choices back to this object.
 */
public class DashContent extends BaseContent implements DashTrackSelector.Output {

    private static final String CLASS_TAG = "DashContent";

    /**
     * Holds contentUri as a string from the first loadContent call onward; null before that.
     */
    private String manifestUrl;
    /**
     * Built once in initManifestSync and reused by updateManifest, so it is null until loadContent
     * has run.
     */
    private ManifestFetcher<MediaPresentationDescription> manifestFetcher;
    /**
     * Stays null until a fetch succeeds, and is set back to null when updateManifest fails.
     */
    private MediaPresentationDescription manifest = null;

    /**
     * Builds content from a stored download record; the fetcher and URL stay null until
     * loadContent.
     */
    public DashContent(final Context context, BaseDownload downloadElement, OkHttpClient dataSourceFactory) {
        super(context, downloadElement, dataSourceFactory);

        this.manifestUrl = null;
        this.manifestFetcher = null;
    }

    /**
     * Builds content for a URI with the content type fixed to DASH; no network work happens until
     * loadContent.
     */
    public DashContent(final Context context, final String contentId, final String cacheKey, OkHttpClient dataSourceFactory, final Uri contentUri, final String contentAgent) {
        super(context, contentId, cacheKey, Content.ContentType.DASH, dataSourceFactory, contentUri, contentAgent);

        this.manifestUrl = null;
        this.manifestFetcher = null;
    }

    @Override
    public synchronized void loadContent() throws ContentException {
        initManifestSync();
        extractTracks();
    }

    private void initManifestSync() throws ContentException {

        if (LogFilter.isVerbose()) {
            AppLogger.debug(CLASS_TAG, "initManifestSync() - contentUri : " + contentUri);
        }

        manifestUrl = contentUri.toString();

        final MediaPresentationDescriptionParser parser = new MediaPresentationDescriptionParser();

        OkHttpDataSource remoteDataSource = new OkHttpDataSource(getHttpClient(), getUserAgent(), null);
        // When the adaptive flag is set, the manifest is read through BaseDownloadDataSource
        // wrapping the OkHttp source; otherwise it is fetched directly over OkHttp.
        UriDataSource manifestDataSource = this.adaptive ? new BaseDownloadDataSource(context, downloadStore, null, remoteDataSource) : remoteDataSource;

        manifestFetcher = new ManifestFetcher<>(manifestUrl, manifestDataSource, parser);
        loadManifest(manifestFetcher);
        // After loadManifest, getManifest yields the parsed description, or null when nothing was
        // loaded.
        manifest = manifestFetcher.getManifest();

        if (manifest != null) {
            return;
        }

        // A null manifest always ends in a ContentException: the fetcher's stored error is
        // rethrown as the cause if there is one, otherwise the "No error" message is used.
        try {
            manifestFetcher.maybeThrowError();
        } catch (Exception e) {
            throw new ContentException("Could not fetch manifest", e);
        }
        throw new ContentException("Could not fetch manifest - No error");

    }

    /**
     * This reuses the fetcher built by loadContent, so it must not be called before loadContent;
     * the fetcher is null until then. On failure the manifest field is left null, and isLive,
     * isPlayable and getDrmInitData then return false or null.
     */
    public void updateManifest() throws ContentException {

        loadManifest(manifestFetcher);
        manifest = manifestFetcher.getManifest();

        if (manifest != null) {
            return;
        }

        // Same failure path as initManifestSync, with an extra verbose log of the fetcher's error
        // before wrapping it.
        try {
            manifestFetcher.maybeThrowError();
        } catch (Exception e) {
            if (LogFilter.isVerbose()) {
                AppLogger.debug(CLASS_TAG, "updateManifest - ExoContentException " + e.toString());
            }

            throw new ContentException("Could not fetch manifest", e);
        }
        throw new ContentException("Could not fetch manifest - No error");

    }

    public ManifestFetcher<MediaPresentationDescription> getManifestFetcher() {

        return manifestFetcher;
    }

    public MediaPresentationDescription getManifest() {
        return manifest;
    }

    /**
     * Rebuilds the track list from the current manifest by running the three selectors over period
     * 0.
     */
    private synchronized void extractTracks() throws ContentException {
        if (LogFilter.isVerbose()) {
            AppLogger.debug(CLASS_TAG, "extractTracks()");
        }

        // Clearing first means a repeated loadContent replaces the tracks instead of adding
        // duplicates.
        clearTracks();

        // A missing manifest, period or adaptation set list leaves the track list empty without
        // any error.
        if (manifest == null
                || manifest.getPeriod(0) == null
                || manifest.getPeriod(0).adaptationSets == null) {
            return;
        }

        duration = manifest.duration;

        // Each selector calls adaptiveTrack or fixedTrack on this object for every choice it
        // makes, in the order video, audio, text.
        DashTrackSelector videoTrackSelector = DefaultDashTrackSelector.newVideoInstance(context, true, false);
        DashTrackSelector audioTrackSelector = DefaultDashTrackSelector.newAudioInstance();
        DashTrackSelector textTrackSelector = DefaultDashTrackSelector.newTextInstance();

        try {
            videoTrackSelector.selectTracks(manifest, 0, this);
            audioTrackSelector.selectTracks(manifest, 0, this);
            textTrackSelector.selectTracks(manifest, 0, this);
        } catch (IOException e) {
            if (LogFilter.isVerbose()) {
                AppLogger.warn(CLASS_TAG, "extractTracks() - failed with exception: " + e, e);
            }
        }

    }

    /**
     * Builds a quality level for one representation, using its index as the level id, e.g. index 2
     * gives id "2". Video sets give width, height and bitrate; audio sets give bitrate only; any
     * other type or a null representation list yields null. Asking for a class that doesn't match
     * the set's type makes cls.cast throw ClassCastException.
     */
    private <T extends QualityLevel> T createQualityLevel(final AdaptationSet as, final int trackIndex, Class<T> cls) throws ContentException {

        T qLevel = null;

        if (as.representations != null) {
            Representation representation = as.representations.get(trackIndex);
            String levelId = Integer.toString(trackIndex);
            int bitrate = representation.format.bitrate;
            int width = representation.format.width;
            int height = representation.format.height;
            switch (as.type) {
                case AdaptationSet.TYPE_VIDEO:
                    qLevel = cls.cast(new VideoQualityLevel(levelId, bitrate, width, height));
                    break;
                case AdaptationSet.TYPE_AUDIO:
                    qLevel = cls.cast( new AudioQualityLevel(levelId, bitrate));
                    break;
                default:
                    break;
            }

            if (LogFilter.isVerbose()) {
                AppLogger.debug(CLASS_TAG, "extractQualityLevels: added quality level: " + qLevel);
            }
        }

        return qLevel;
    }

    @Override
    public boolean isLive() {
        // Live means the manifest is dynamic; with no manifest loaded the result is false.
        return manifest != null && manifest.dynamic;
    }

    /**
     * Returns true when an adaptation set of the first period declares content protection.
     */
    @Override
    public boolean isPlayable() {

        if (manifest == null
                || manifest.getPeriod(0) == null
                || manifest.getPeriod(0).adaptationSets == null) {
            return false;
        }

        // The first adaptation set with a non-empty protection list decides the result.
        for (AdaptationSet as : manifest.getPeriod(0).adaptationSets) {
            if (as != null && as.contentProtections != null && !as.contentProtections.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public DrmInitData getDrmInitData() {

        if (manifest == null
                || manifest.getPeriod(0) == null
                || manifest.getPeriod(0).adaptationSets == null) {
            return null;
        }

        // Sets are scanned in order, and inside each set its protections; the first protection
        // carrying data supplies the UUID and init bytes.
        for (AdaptationSet as : manifest.getPeriod(0).adaptationSets) {
            if (as != null && as.contentProtections != null) {
                for (ContentProtection cp : as.contentProtections) {
                    if (cp.data != null) {
                        return new DrmInitData(cp.uuid, cp.data.data);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Estimates the download size in bytes from each track's bitrate and the manifest duration.
     */
    @Override
    public long getDuration(DownloadManager2.TrackList trackList) throws ContentException {
        // Each selected track adds bitrate times duration: 800000 bps over 60000 ms gives 800000 *
        // 60000 / 8000 = 6000000 bytes.
        long estimatedFileSize = 0L;
        long sourceDurationMs = 0L;
        // This local copy of the manifest is read through getManifest, so it must have been loaded
        // before this method runs.
        MediaPresentationDescription manifest = getManifest();
        for (DownloadManager2.TrackDescriptor descriptor : trackList.getTracks()) {
            BaseTrack track = getTrackByIndex(descriptor.getExoTrackType(), descriptor.getExoTrackIndex());
            if (track != null) {
                if (LogFilter.isVerbose()) {
                    AppLogger.debug(CLASS_TAG, "estimateDownloadSizeBytes: found track: " + track);
                }
                QualityLevel qualityLevel = (QualityLevel) track.getQualityLevel();
                if (qualityLevel != null) {
                    int bitrate = qualityLevel.getBitrate();
                    if (LogFilter.isVerbose()) {
                        AppLogger.debug(CLASS_TAG, "estimateDownloadSizeBytes: found qualityLevel: " + qualityLevel);
                    }
                    // Every track uses the whole presentation duration, so the estimate assumes
                    // each track spans the full content.
                    sourceDurationMs = manifest.duration;
                    // The bitrate is widened to long before the multiply, so large bitrate and
                    // duration products don't overflow int.
                    estimatedFileSize += ((long) bitrate * sourceDurationMs) / 8000L;
                } else {
                    // A track without a quality level, such as a text track, stops the estimate
                    // with an exception rather than counting as zero.
                    throw new ContentException("Could not find quality index: " + descriptor.getSourceQualityIndex());
                }
            } else {
                // The lookup uses the descriptor's track type and index, so a descriptor pointing
                // past the built track list fails here.
                throw new ContentException("Could not find track index: " + descriptor.getExoTrackIndex());
            }
        }

        if (LogFilter.isVerbose()) {
            AppLogger.debug(CLASS_TAG, "estimateDownloadSizeBytes: estimated size: " + estimatedFileSize + " bytes");
        }

        return estimatedFileSize;
    }

    @Override
    public PlaybackControl getDrmSession() {

        // Each call builds a new renderer builder and player around this content; nothing is
        // cached.
        DashRendererBuilder dsreb = new DashRendererBuilder(context, this);

        return new BaseMediaPlayer(dsreb);
    }

    @Override
    public void adaptiveTrack(MediaPresentationDescription manifest, int periodIndex, int adaptationSetIndex, int[] representationIndices) {

        // Collects the representations the selector grouped as adaptive, tracking the tallest
        // format and the largest width and height.
        AdaptationSet adaptationSet = manifest.getPeriod(periodIndex).adaptationSets.get(adaptationSetIndex);

        Format maxVideoFormat = null;
        int maxVideoQualityId = 0;
        int maxVideoWidth = 0;
        int maxVideoHeight = 0;

        Format[] videoFormats = new Format[representationIndices.length];
        for (int i = 0; i < videoFormats.length; i++) {
            Format format = adaptationSet.representations.get(representationIndices[i]).format;
            // The first format is always taken, and later ones replace it only when strictly
            // taller. For example, heights 360, 720 and 480 pick the second entry, so
            // maxVideoQualityId is 1, its position in representationIndices rather than its
            // representation index.
            if (maxVideoFormat == null || format.height > maxVideoHeight) {
                maxVideoFormat = format;
                maxVideoQualityId = i;
            }
            maxVideoWidth = Math.max(maxVideoWidth, format.width);
            maxVideoHeight = Math.max(maxVideoHeight, format.height);
            videoFormats[i] = format;
        }
        Arrays.sort(videoFormats, new Format.DecreasingBandwidthComparator());
        // Dynamic manifests get -1 for an unknown duration; otherwise milliseconds become
        // microseconds, e.g. 120000 ms gives 120000000 us.
        long durationUs = manifest.dynamic ? -1 : manifest.duration * 1000;

        // The mime type and media format come from the tallest format only; if either is null, no
        // adaptive track is added.
        String mediaMimeType = getMediaMimeType(maxVideoFormat);
        if (mediaMimeType == null) {
            if (LogFilter.isVerbose()) {
                AppLogger.warn(CLASS_TAG, "Skipped adaptive track (unknown media mime type)");
            }
        } else {
            MediaFormat bestVideoFormat = createMediaFormat(adaptationSet.type, maxVideoFormat, mediaMimeType, durationUs);
            if (bestVideoFormat == null) {
                if (LogFilter.isVerbose()) {
                    AppLogger.warn(CLASS_TAG, "Skipped adaptive track (unknown media format)");
                }
            } else {

                if (LogFilter.isVerbose()) {
                    AppLogger.debug(CLASS_TAG, "adaptiveTrack() " + bestVideoFormat);
                }

                // The adaptive track has -1 for both indices and -1 bitrate, and its quality level
                // carries the position of the tallest format and the maximum dimensions seen.
                VideoTrack videoTrack = new VideoTrack(
                        true,
                        -1,
                        -1,
                        getNextTrackIndex(TrackType.VIDEO),
                        new VideoQualityLevel(Integer.toString(maxVideoQualityId), -1, maxVideoWidth, maxVideoHeight),
                        null
                );

                addTrack(videoTrack);
            }
        }

    }

    @Override
    public void fixedTrack(MediaPresentationDescription manifest, int periodIndex, int adaptationSetIndex, int representationIndex) {

        // Turns one selected representation into a track, skipping it when no mime type or media
        // format can be derived.
        AdaptationSet adaptationSet = manifest.getPeriod(periodIndex).adaptationSets.get(adaptationSetIndex);
        Format format = adaptationSet.representations.get(representationIndex).format;
        String mediaMimeType = getMediaMimeType(format);
        if (mediaMimeType == null) {
            if (LogFilter.isVerbose()) {
                AppLogger.warn(CLASS_TAG, "Skipped track " + format.id + " (unknown media mime type)");
            }
        } else {
            long durationUs = manifest.dynamic ? -1 : manifest.duration * 1000;
            MediaFormat mediaFormat = createMediaFormat(adaptationSet.type, format, mediaMimeType, durationUs);
            if (mediaFormat == null) {
                if (LogFilter.isVerbose()) {
                    AppLogger.warn(CLASS_TAG, "Skipped track " + format.id + " (unknown media format)");
                }
            } else {

                try {
                    // The adaptation set type decides the track class; only video and audio get a
                    // quality level from createQualityLevel.
                    switch (adaptationSet.type) {
                        case AdaptationSet.TYPE_VIDEO: {
                            VideoTrack videoTrack = new VideoTrack(
                                    false,
                                    adaptationSetIndex,
                                    representationIndex,
                                    getNextTrackIndex(TrackType.VIDEO),
                                    createQualityLevel(adaptationSet, representationIndex, VideoQualityLevel.class),
                                    adaptationSet.representations.get(representationIndex).getFormat().mimeType
                            );
                            addTrack(videoTrack);
                            break;
                        }
                        case AdaptationSet.TYPE_AUDIO: {
                            AudioTrack2 audioTrack = new AudioTrack2(
                                    adaptationSetIndex,
                                    representationIndex,
                                    getNextTrackIndex(TrackType.AUDIO),
                                    createQualityLevel(adaptationSet, representationIndex, AudioQualityLevel.class),
                                    adaptationSet.representations.get(representationIndex).getFormat().language,
                                    adaptationSet.representations.get(representationIndex).getFormat().mimeType
                            );
                            addTrack(audioTrack);
                            break;
                        }
                        // Text tracks carry no quality level, which getDuration later treats as an
                        // error.
                        case AdaptationSet.TYPE_TEXT:
                            TextTrack textTrack = new TextTrack(
                                    adaptationSetIndex,
                                    representationIndex,
                                    getNextTrackIndex(TrackType.TEXT),
                                    null,
                                    adaptationSet.representations.get(representationIndex).getFormat().language,
                                    adaptationSet.representations.get(representationIndex).getFormat().mimeType
                            );
                            addTrack(textTrack);
                            break;
                        // Any other type becomes an OTHER track with the label "unknown" and no
                        // quality level.
                        default: // include AdaptationSet.TYPE_UNKNOWN
                            BaseTrack otherTrack = new BaseTrack(
                                    false,
                                    adaptationSetIndex,
                                    representationIndex,
                                    getNextTrackIndex(TrackType.OTHER),
                                    TrackType.OTHER,
                                    null,
                                    "unknown",
                                    adaptationSet.representations.get(representationIndex).getFormat().mimeType
                            );
                            addTrack(otherTrack);
                    }
                } catch (ContentException e) {
                    if (LogFilter.isVerbose()) {
                        AppLogger.warn(CLASS_TAG, "fixedTrack(...) - failed" + format.id + " (unknown media mime type)");
                    }
                }
            }
        }

    }

    /**
     * Returns the mime type for media streamed from the provided {@link Format}.
     *
     * @param format The format of the media.
     * @return The mime type, or null if it is not supported.
     */
    private static String getMediaMimeType(Format format) {
        // Audio and video mime types come from the codecs string, so an unrecognized codec gives
        // null even for a known container type.
        String mimeType = format.mimeType;
        if (MimeTypes.isAudio(mimeType)) {
            return MimeTypes.getAudioMediaMimeType(format.codecs);
        } else if (MimeTypes.isVideo(mimeType)) {
            return MimeTypes.getVideoMediaMimeType(format.codecs);
        } else if (isSubtitleMimeType(mimeType)) {
            return mimeType;
        } else if (MimeTypes.APPLICATION_MP4.equals(mimeType)) {
            // Subtitles in MP4 are told apart by codec: "stpp" maps to TTML and "wvtt" to the MP4
            // WebVTT type; any other MP4 codec gives null.
            if ("stpp".equals(format.codecs)) {
                return MimeTypes.APPLICATION_TTML;
            } else if ("wvtt".equals(format.codecs)) {
                return "application/x-mp4vtt";
            }
        }
        return null;
    }

    /**
     * @param trackType     The adaptation set type.
     * @param format        The format of the media.
     * @param mimeType      The mime type for media streamed from the provided {@link Format}.
     * @param durationUs    The duration of the media in microseconds, or -1 when unknown.
     * @return The {@link MediaFormat}, or null if the track type isn't usable.
     */
    private static MediaFormat createMediaFormat(int trackType, Format format, String mimeType, long durationUs) {
        // The max input size is left as NO_VALUE for video and audio; unknown and unlisted types
        // give null, which callers use to skip the track.
        MediaFormat mediaFormat = null;
        switch(trackType) {
            case AdaptationSet.TYPE_VIDEO:
                mediaFormat = MediaFormat.createVideoFormat(format.id, mimeType, format.bitrate, MediaFormat.NO_VALUE,
                        durationUs, format.width, format.height, null);
                break;
            case AdaptationSet.TYPE_AUDIO:
                mediaFormat = MediaFormat.createAudioFormat(format.id, mimeType, format.bitrate, MediaFormat.NO_VALUE,
                        durationUs, format.audioChannels, format.audioSamplingRate, null, format.language);
                break;
            case AdaptationSet.TYPE_TEXT:
                mediaFormat = MediaFormat.createTextFormat(format.id, mimeType, format.bitrate, durationUs,
                        format.language);
                break;
            case AdaptationSet.TYPE_UNKNOWN:
            default:
                break;
        }
        return mediaFormat;
    }

    /**
     * Only WebVTT and TTML count as plain subtitle types here; subtitles in MP4 are handled by
     * codec in getMediaMimeType.
     */
    static boolean isSubtitleMimeType(String mimeType) {
        return MimeTypes.TEXT_VTT.equals(mimeType) || MimeTypes.APPLICATION_TTML.equals(mimeType);
    }

}
