/*
 * Fetches a Smooth Streaming manifest for a content item, turns its stream elements into the app's
 * track objects, and answers live, protection, DRM and size questions from that manifest.
 * loadContent fetches the manifest, through a download-store data source when adaptive is set,
 * then runs ExoPlayer's default video, audio and text track selectors with this object as their
 * output, so adaptiveTrack and fixedTrack are where tracks get added. isLive, isPlayable,
 * getDrmInitData and getDuration all read the manifest field and so depend on loadContent having
 * run. getDrmSession hands this content to a SmoothStreamingRendererBuilder inside a
 * BaseMediaPlayer.
 */
package com.welvelia.android.f.a.smoothstreaming;

import android.content.Context;
import android.net.Uri;

import okhttp3.OkHttpClient;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer.smoothstreaming.DefaultSmoothStreamingTrackSelector;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifestParser;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingTrackSelector;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.CodecSpecificDataUtil;
import com.google.android.exoplayer.util.ManifestFetcher;

import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.player.BaseMediaPlayer;
import com.welvelia.android.player.PlaybackControl;
import com.welvelia.android.media.content.BaseContent;
import com.welvelia.android.media.content.Content.ContentException;
import com.welvelia.android.media.content.Content.ContentType;
import com.welvelia.android.media.content.Content.DrmInitData;
import com.welvelia.android.media.content.Content.TrackType;
import com.welvelia.android.download.index.BaseDownload;
import com.welvelia.android.download.index.BaseDownloadDataSource;
import com.welvelia.android.exo.download.DownloadManager2;
import com.welvelia.android.exo.download.DownloadManager2.TrackDescriptor;
import com.welvelia.android.util.AppLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SmoothStreamingContent extends BaseContent implements SmoothStreamingTrackSelector.Output {


    // Private Data Members
    private final Context context2;

    /**
     * manifestUrl is derived from the content URI, and the fetcher is kept so refreshManifest can
     * reuse it; manifest holds the latest fetched result or null.
     */
    private String manifestUrl = null;
    private ManifestFetcher<SmoothStreamingManifest> manifestFetcher = null;
    private SmoothStreamingManifest manifest = null;

    // Public Methods

    public SmoothStreamingContent(Context context, String contentId, String contentType, OkHttpClient dataSourceFactory,
            Uri contentUri, String userAgent) {
        super(context, contentId, contentType, ContentType.SS, dataSourceFactory, contentUri, userAgent);
        // The context is kept for the video track selector, the download data source and the
        // renderer builder.
        context2 = context;
    }

    public SmoothStreamingContent(Context context, BaseDownload download, OkHttpClient dataSourceFactory) {
        super(context, download, dataSourceFactory);
        context2 = context;
    }

    @Override
    public synchronized void loadContent() throws ContentException {
        // The manifest must be loaded before tracks are extracted, because extractTracks reads
        // the manifest field.
        initManifest();
        extractTracks();
    }

    private void initManifest() throws ContentException {

        manifestUrl = contentUri.toString();

        // The check ignores letter case. For example, a URI ending in video.ism becomes
        // video.ism/Manifest, while one that already contains /Manifest or /manifest is left as it
        // is.
        if (!manifestUrl.toLowerCase(Locale.US).contains("/manifest")) {
            manifestUrl = manifestUrl + "/Manifest";
        }

        SmoothStreamingManifestParser manifestParser = new SmoothStreamingManifestParser();

        // Manifest requests use the content's OkHttp client and user agent.
        OkHttpDataSource rawDataSource1 = new OkHttpDataSource(getHttpClient(), getUserAgent(), null);
        UriDataSource rawDataSource2 = rawDataSource1;
        // When adaptive is set, the OkHttp source is wrapped in a BaseDownloadDataSource bound to
        // downloadStore, so the manifest is read through the download store.
        if (adaptive) {
            rawDataSource2 = new BaseDownloadDataSource(context2, downloadStore, null, rawDataSource1);
        }

        manifestFetcher = new ManifestFetcher<>(manifestUrl, rawDataSource2, manifestParser);
        loadManifest(manifestFetcher);
        // loadManifest drives the fetch; the fetcher then holds either the parsed manifest or
        // null.
        manifest = manifestFetcher.getManifest();

        // A null manifest with no recorded fetch error does not throw. In that case manifest stays
        // null and extractTracks adds no tracks.
        if (manifest == null) {
            // Check if an error occurred
            try {
                // Rethrows any recorded fetch error; whatever it throws is wrapped in a
                // ContentException.
                manifestFetcher.maybeThrowError();
            } catch (Exception e) {
                throw new ContentException("Could not fetch manifest", e);
            }
        }
    }

    /**
     * Requires initManifest to have created the fetcher. It replaces the manifest field but does
     * not re-extract tracks, so the track list still reflects the earlier manifest.
     */
    public void refreshManifest() throws ContentException {
        loadManifest(manifestFetcher);
        manifest = manifestFetcher.getManifest();

        if (manifest == null) {
            // Check if an error occurred
            try {
                manifestFetcher.maybeThrowError();
            } catch (Exception e) {
                throw new ContentException("Could not fetch manifest", e);
            }
        }
    }

    public ManifestFetcher<SmoothStreamingManifest>  getManifestFetcher() {
        return manifestFetcher;
    }

    public SmoothStreamingManifest getManifest() {
        return manifest;
    }

    private synchronized void extractTracks() throws ContentException {

        // Clearing first means repeated loads replace the track list instead of adding to it.
        clearTracks();

        // Load tracks
        if (manifest != null && manifest.streamElements != null) {
            // Duration is converted from microseconds to milliseconds, e.g. 120,000,000 µs becomes
            // 120,000 ms.
            duration = manifest.durationUs / 1000;

            // Extract tracks
            try {
                SmoothStreamingTrackSelector trackSelector;

                // Video
                SmoothStreamingTrackSelector selector = DefaultSmoothStreamingTrackSelector.newVideoInstance(context2, true, false);
                // Each selector calls adaptiveTrack or fixedTrack on this object during
                // selectTracks, so tracks are added as the selectors run.
                selector.selectTracks(manifest, this);

                // Audio
                trackSelector = DefaultSmoothStreamingTrackSelector.newAudioInstance();
                trackSelector.selectTracks(manifest, this);

                // Text
                trackSelector = DefaultSmoothStreamingTrackSelector.newTextInstance();
                trackSelector.selectTracks(manifest, this);
            } catch (IOException e)  {
                if (LogFilter.isVerbose()) {
                    AppLogger.warn("SmoothStreamingContent", "extractTracks() - failed with exception: " + e, e);
                }
            }
        }
    }

    @Override
    public boolean isLive() {
        return manifest.isLive;
    }

    @Override
    public boolean isPlayable() {
        // Returns true only when the manifest has a protection element.
        return manifest.protectionElement != null;
    }

    @Override
    public DrmInitData getDrmInitData() {
        // Built from the protection element's UUID and data; unprotected manifests yield null.
        return manifest.protectionElement != null ? new DrmInitData(manifest.protectionElement.uuid, manifest.protectionElement.data) : null;
    }

    @Override
    public long getDuration(DownloadManager2.TrackList downloadTracks) throws ContentException {
        SmoothStreamingManifest manifest = getManifest();

        // Estimate the size of the media to download
        long estimatedSizeBytes = 0;
        // For each requested track, the estimate adds the bytes of every chunk in that track's
        // stream element at the track's bitrate.
        for (TrackDescriptor trackDescriptor : downloadTracks.getTracks()) {

            // Find requested track ******************************************
            BaseTrack track = getTrackByIndex(trackDescriptor.getExoTrackType(), trackDescriptor.getExoTrackIndex());
            if (track == null) {
                throw new ContentException("Could not find track index: " + trackDescriptor.getExoTrackIndex());
            }
            if (LogFilter.isVerbose()) {
                AppLogger.debug("SmoothStreamingContent", "estimateDownloadSizeBytes: found track: " + track);
            }


            // Find requested quality index *********************************
            QualityLevel qualityLevel = (QualityLevel) track.getQualityLevel();
            // adaptiveTrack and the text case in fixedTrack build their tracks with a null quality
            // level, so asking for one of those tracks ends here with a ContentException.
            if (qualityLevel == null) {
                throw new ContentException("Could not find quality index: " + trackDescriptor.getSourceQualityIndex());
            }
            int qualityBitrate = qualityLevel.getBitrate();
            if (LogFilter.isVerbose()) {
                AppLogger.debug("SmoothStreamingContent", "estimateDownloadSizeBytes: found qualityLevel: " + qualityLevel);
            }

            // Calculate track size
            SmoothStreamingManifest.StreamElement streamElement = manifest.streamElements[track.getWidth()];
            for (int i = 0; i < streamElement.chunkCount; i++) {
                // Chunk milliseconds times bits per second, divided by 8000, gives bytes. For
                // example, a 2,000,000 µs chunk at 128,000 bps is 2000 × 128000 / 8000 = 32,000
                // bytes; integer division truncates each chunk separately.
                estimatedSizeBytes += ((streamElement.getChunkDurationUs(i) / 1000L) * qualityBitrate) / 8000L;
            }
        }

        if (LogFilter.isVerbose()) {
            AppLogger.debug("SmoothStreamingContent", "estimateDownloadSizeBytes: estimated size: " + estimatedSizeBytes + " bytes");
        }

        return estimatedSizeBytes;
    }

    @Override
    public PlaybackControl getDrmSession() {
        SmoothStreamingRendererBuilder rendererBuilder = new SmoothStreamingRendererBuilder(context2, this);
        // The builder gets this content and the stored context, and the player wraps the builder.
        return new BaseMediaPlayer(rendererBuilder);
    }

    // SmoothStreamingTrackSelector.Output Implementation

    @Override
    public void adaptiveTrack(SmoothStreamingManifest manifest, int element, int[] trackIndices) {
        // Called by the track selector when it picks a set of switchable tracks in one stream
        // element.
        SmoothStreamingManifest.StreamElement streamElement = manifest.streamElements[element];

        Format[] formats = new Format[trackIndices.length];
        MediaFormat largestMediaFormat = null;
        int maxWidth = -1;
        int maxHeight = -1;
        for (int i = 0; i < formats.length; i++) {
            int index = trackIndices[i];
            formats[i] = streamElement.tracks[index].format;
            MediaFormat mediaFormat = getMediaFormat(manifest, element, index);
            // The first format is always taken, and after that only one with a strictly greater
            // height replaces it; for heights 360, 720, 480 the 720 format is kept.
            if (largestMediaFormat == null || mediaFormat.height > maxHeight) {
                largestMediaFormat = mediaFormat;
            }
            maxWidth = Math.max(maxWidth, mediaFormat.width);
            maxHeight = Math.max(maxHeight, mediaFormat.height);
        }
        // Formats are ordered from highest to lowest bandwidth.
        Arrays.sort(formats, new Format.DecreasingBandwidthComparator());

        // Only one adaptive video track is added, with element and track index -1 and no quality
        // level or MIME type. SmoothStreamingDownload skips adaptive tracks when building
        // segments.
        VideoTrack videoTrack = new VideoTrack(true, -1, -1, getNextTrackIndex(TrackType.VIDEO), null, null);
        addTrack(videoTrack);
    }

    @Override
    public void fixedTrack(SmoothStreamingManifest manifest, int element, int trackIndex) {
        SmoothStreamingManifest.StreamElement streamElement = manifest.streamElements[element];

        // getMediaFormat throws IllegalStateException for element types other than video, audio
        // and text, and it runs before the switch.
        MediaFormat mediaFormat = getMediaFormat(manifest, element, trackIndex);
        Format format = streamElement.tracks[trackIndex].format;

        switch (streamElement.type) {

            case SmoothStreamingManifest.StreamElement.TYPE_VIDEO : {
                // Video quality records the format id, bitrate, width and height.
                VideoQualityLevel qualityLevel = new VideoQualityLevel(format.id, format.bitrate, format.width, format.height);
                VideoTrack videoTrack = new VideoTrack(false, element, trackIndex, getNextTrackIndex(TrackType.VIDEO), qualityLevel, format.mimeType);
                addTrack(videoTrack);
            } break;

            case SmoothStreamingManifest.StreamElement.TYPE_AUDIO : {
                AudioQualityLevel qualityLevel = new AudioQualityLevel(format.id, format.bitrate);
                // Audio tracks take their language from the stream element and their bitrate from
                // the format.
                AudioTrack2 audioTrack = new AudioTrack2(element, trackIndex, getNextTrackIndex(TrackType.AUDIO), qualityLevel, streamElement.language, format.mimeType);
                addTrack(audioTrack);
            } break;

            case SmoothStreamingManifest.StreamElement.TYPE_TEXT : {
                // Text tracks carry no quality level, which getDuration rejects.
                TextTrack textTrack = new TextTrack(element, trackIndex, getNextTrackIndex(TrackType.TEXT), null, streamElement.language, format.mimeType);
                addTrack(textTrack);
            } break;

            default : {
                // Any other element type becomes an OTHER track labelled with the stream element's
                // name.
                BaseTrack other = new BaseTrack(false, element, trackIndex, getNextTrackIndex(TrackType.OTHER), TrackType.OTHER, null, streamElement.name, format.mimeType);
                addTrack(other);
            }
        }
    }

    private MediaFormat getMediaFormat(SmoothStreamingManifest manifest, int element, int index) {
        SmoothStreamingManifest.StreamElement streamElement = manifest.streamElements[element];
        Format format = streamElement.tracks[index].format;
        byte[][] trackElementData = streamElement.tracks[index].csd;
        // Live manifests get a duration of -1 instead of the manifest duration.
        long durationUs = manifest.isLive ? -1 : manifest.durationUs;
        MediaFormat mediaFormat;
        switch (streamElement.type) {
            case SmoothStreamingManifest.StreamElement.TYPE_VIDEO:
                mediaFormat = MediaFormat.createVideoFormat(format.id, format.mimeType, format.bitrate, MediaFormat.NO_VALUE,
                        durationUs, format.width, format.height, Arrays.asList(trackElementData));
                break;
            case SmoothStreamingManifest.StreamElement.TYPE_AUDIO:
                // If the track carries no codec data, one AAC AudioSpecificConfig is built from
                // the format's sampling rate and channel count.
                List<byte[]> audioCsd = trackElementData != null ? Arrays.asList(trackElementData)
                        : Collections.singletonList(CodecSpecificDataUtil.buildAacAudioSpecificConfig(format.audioSamplingRate,
                        format.audioChannels));
                mediaFormat = MediaFormat.createAudioFormat(format.id, format.mimeType, format.bitrate, MediaFormat.NO_VALUE,
                        durationUs, format.audioChannels, format.audioSamplingRate, audioCsd, format.language);
                break;
            case SmoothStreamingManifest.StreamElement.TYPE_TEXT:
                mediaFormat = MediaFormat.createTextFormat(format.id, format.mimeType, format.bitrate, durationUs,
                        format.language);
                break;
            default:
                // Element types other than video, audio and text are rejected here.
                throw new IllegalStateException("Invalid type: " + streamElement.type);
        }
        return mediaFormat;
    }

}
