package com.welvelia.android.hls;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsTrackSelector;
import com.google.android.exoplayer.hls.Variant;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.MimeTypes;
import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.player.BaseMediaPlayer;
import com.welvelia.android.player.PlaybackControl;
import com.welvelia.android.media.content.BaseContent;
import com.welvelia.android.media.content.BaseContent.AudioTrack2;
import com.welvelia.android.media.content.BaseContent.VideoQualityLevel;
import com.welvelia.android.media.content.BaseContent.VideoTrack;
import com.welvelia.android.media.content.Content.ContentException;
import com.welvelia.android.media.content.Content.ContentType;
import com.welvelia.android.media.content.Content.DrmInitData;
import com.welvelia.android.media.content.Content.TrackType;
import com.welvelia.android.download.index.BaseDownloadDataSource;
import com.welvelia.android.exo.download.DownloadManager2.TrackList;
import com.welvelia.android.util.AppLogger;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Describes an HLS stream. The track selector calls back into adaptiveTrack or fixedTrack on this
 * object, and those callbacks build the video track list.
 */
public class HlsContent extends BaseContent implements HlsTrackSelector.Output {

  private static final String TAG = "HlsContent";

  /** The url to the workingManifest */
  private String manifestUrl = null;
  /** The manifest fetcher */
  private ManifestFetcher<HlsPlaylist> manifestFetcher = null;
  /** The playlist */
  private HlsPlaylist playlist = null;

  /**
   * Create an Hls Content to load
   * @param context application context
   * @param contentId the id of the content
   * @param assetId the id of the asset
   * @param downloadStore the store used when the content is read from a download
   * @param contentUri the content URI Location
   * @param userAgent the user agent for Http queries
   */
  public HlsContent(final Context context, final String contentId, final String assetId, final OkHttpClient downloadStore, final Uri contentUri, String userAgent) {
    super(context, contentId, assetId, ContentType.HLS, downloadStore, contentUri, userAgent);
  }

  /**
   * The manifest must be fetched first: extractTracks reads playlist, which only the fetch sets,
   * and the fetch throws rather than leave it null.
   */
  @Override
  public synchronized void loadContent() throws ContentException {
    this.initManifestSync();
    this.extractTracks();
  }

  /**
   * Method that loads the HLS content from the provided parameters
   */
  private void initManifestSync() throws ContentException {
    if (LogFilter.isVerbose()) {
      AppLogger.debug(TAG, "initManifestSync() - contentUri : " + this.getContentUri());
    }
    manifestUrl = contentUri.toString();
    HlsPlaylistParser parser = new HlsPlaylistParser();
    DefaultHttpDataSource httpDataSource = new DefaultHttpDataSource(getUserAgent(), null);
    // When adaptive is set, the manifest is read through BaseDownloadDataSource wrapping the HTTP
    // source; otherwise it is read straight over HTTP.
    UriDataSource manifestDataSource = this.adaptive ? new BaseDownloadDataSource(this.context, this.downloadStore, null, httpDataSource) : httpDataSource;

    manifestFetcher = new ManifestFetcher<>(manifestUrl, manifestDataSource, parser);
    this.loadManifest(manifestFetcher);
    playlist = manifestFetcher.getManifest();

    // A null playlist means none is loaded. The fetcher's stored load error, if any, is rethrown
    // as the cause; otherwise a generic exception is thrown.
    if (playlist == null) {
      //first try throwing an error
      try {
        manifestFetcher.maybeThrowError();
      } catch (Exception e) {
        throw new ContentException("Could not fetch manifest", e);
      }

      throw new ContentException("Could not fetch manifest - No error");
    }
  }

  /**
   * Re-reads the fetcher's current playlist under the same null rule as initManifestSync. The
   * track lists are not rebuilt here.
   */
  public void updateManifest() throws ContentException {
    //to simplify everything we add the same handler as before and we just re-set the playlist
    loadManifest(manifestFetcher);
    playlist = manifestFetcher.getManifest();
    if (playlist == null) {
      //first try throwing an error
      try {
        manifestFetcher.maybeThrowError();
      } catch (Exception e) {
        if (LogFilter.isVerbose()) {
          AppLogger.debug(TAG, "updateManifest - ExoContentException " + e.toString());
        }
        throw new ContentException("Could not fetch manifest", e);
      }

      throw new ContentException("Could not fetch manifest - No error");
    }
  }

  public String getManifestUrl() {
    return manifestUrl;
  }

  public ManifestFetcher<HlsPlaylist> getManifestFetcher() {
    return manifestFetcher;
  }

  public HlsPlaylist getManifest() {
    return playlist;
  }

  /**
   * This method will extract tracks from the HLS playlist.
   */
  private synchronized void extractTracks() throws ContentException {
    if (LogFilter.isVerbose()) {
      AppLogger.debug(TAG, "extractTracks()");
    }

    // Clears earlier tracks so that loading again does not append duplicates.
    clearTracks();
    super.duration = 0;
    if (LogFilter.isVerbose()) {
      AppLogger.debug(TAG, "extractTracks: duration from playlist: " + super.duration + " ms");
    }
    try {
      HlsTrackSelector trackSelector = DefaultHlsTrackSelector.newDefaultInstance(this.context);
      // selectTracks reports its choice back through adaptiveTrack or fixedTrack on this object.
      switch (playlist.type) {
        case HlsPlaylist.TYPE_MASTER:
          trackSelector.selectTracks((HlsMasterPlaylist) playlist, this);
          break;
        case HlsPlaylist.TYPE_MEDIA:
        default:
          // Wrap a media playlist into a single variant master playlist
          Format format = new Format("0", MimeTypes.APPLICATION_M3U8, Format.NO_VALUE, Format.NO_VALUE,
            Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, null, null);
          // Only the id "0" and the MIME type are set; every other field is NO_VALUE, so a track
          // built from this variant has no bitrate or size.
          List<Variant> variants = new ArrayList<>();
          variants.add(new Variant(playlist.baseUri, format));
          // The wrapped master playlist lists no subtitles.
          trackSelector.selectTracks(new HlsMasterPlaylist(playlist.baseUri, variants,
            Collections.<Variant>emptyList()), this);
          break;
      }

      //add a default audio Track
      this.addTrack(new AudioTrack2(0, Format.NO_VALUE, this.getNextTrackIndex(TrackType.AUDIO), null, MimeTypes.BASE_TYPE_AUDIO, "fra"));
    } catch (IOException e) {
      // If track selection throws, the error is logged and rethrown, and the default audio track
      // is not added.
      if (LogFilter.isVerbose()) {
        AppLogger.debug(TAG, "extractTracks() - failed with exception: " + e, e);
      }
      throw new ContentException("Could not extract tracks", e);
    }
  }

  /**
   * @return true
   */
  @Override
  public boolean isLive() {
    return true;
  }

  /**
   * Tells if the content is playable or not.
   *
   * @return false
   */
  @Override
  public boolean isPlayable() {
    return false;
  }


  @Override
  public DrmInitData getDrmInitData() {
    return null;
  }

  /**
   * Calculate the estimated download size
   * @param trackList the track list to download
   * @return the estimated size of the download
   */
  @Override
  public long getDuration(TrackList trackList) throws ContentException {
    long estimatedSize = 0;
    if (LogFilter.isVerbose()) {
      AppLogger.debug(TAG, "estimateDownloadSizeBytes: estimated size: " + estimatedSize + " bytes");
    }
    return estimatedSize;
  }


  @Override
  public PlaybackControl getDrmSession() {
    HlsRendererBuilder rendererBuilder = new HlsRendererBuilder(context, this, null);
    return new BaseMediaPlayer(rendererBuilder);
  }

  @Override
  public void adaptiveTrack(HlsMasterPlaylist masterPlaylist, Variant[] variants) {
    // Sort from highest bandwidth to lowest.
    Arrays.sort(variants, new Comparator<Variant>() {
      private final Comparator<Format> bandwidthComparator = new Format.DecreasingBandwidthComparator();
      @Override
      public int compare(Variant first, Variant second) {
        return bandwidthComparator.compare(first.format, second.format);
      }
    });

    // formatId becomes the position, in the bandwidth-sorted array, of the variant listed first in
    // the master playlist. Example: listed as [2, 5, 0.8] Mbps, the array sorts to [5, 2, 0.8];
    // the 2 Mbps variant has original index 0, so formatId is 1.
    int highestVariantIndex = Integer.MAX_VALUE;
    int highestVariantWidth = -1;
    int highestVariantHeight = -1;
    int formatId = 0;
    for (int i = 0; i < variants.length; i++) {
      int originalVariantIndex = masterPlaylist.variants.indexOf(variants[i]);
      if (originalVariantIndex < highestVariantIndex) {
        formatId = i; // Choose the variant from the original index.
        highestVariantIndex = originalVariantIndex;
      }

      // Width and height are maxima over all variants. A NO_VALUE (-1) never raises them above the
      // -1 starting value.
      highestVariantWidth = Math.max(variants[i].format.width, highestVariantWidth);
      highestVariantHeight = Math.max(variants[i].format.height, highestVariantHeight);
    }
    // Fall back to 1920x1080 when no variant declares a size
    if (highestVariantWidth <= 0) {
      highestVariantWidth = 1920;
    }
    if (highestVariantHeight <= 0) {
      highestVariantHeight = 1080;
    }

    // One adaptive video track stands for all variants. Its bitrate is NO_VALUE and its size is
    // the largest found.
    this.addTrack(new VideoTrack(true, Format.NO_VALUE, Format.NO_VALUE, getNextTrackIndex(TrackType.VIDEO),
      new VideoQualityLevel(Integer.toString(formatId), Format.NO_VALUE, highestVariantWidth, highestVariantHeight), null));
  }

  @Override
  public void fixedTrack(HlsMasterPlaylist masterPlaylist, Variant variant) {
    // A fixed track copies the id, bitrate, size and MIME type from the chosen variant's format.
    VideoTrack videoTrack = new VideoTrack(false, Format.NO_VALUE, Format.NO_VALUE, getNextTrackIndex(TrackType.VIDEO),
      new VideoQualityLevel(variant.getFormat().id, variant.getFormat().bitrate,
        variant.getFormat().width, variant.getFormat().height), variant.getFormat().mimeType);
    this.addTrack(videoTrack);
  }
}
