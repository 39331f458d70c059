/*
 * Static helpers that map a stream description to a player format and id, pick a video rendition
 * by bitrate and screen size, and expose a Content's tracks through the AdMetadata interface.
 * fitsScreen caches the display's larger side in a static field, and both getAvailableBitrates and
 * findBestRendition read it through that method. selectRendition either returns the first adaptive
 * track or delegates to findBestRendition. That method reports failure through two Throwable
 * subclasses carrying the rejected or fallback rendition. TrackSelectionAdapter reads track names
 * from the Content and applies selections through the PlaybackControl.
 */
package com.welvelia.android.tv.exoplayer;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.welvelia.android.player.PlaybackControl;
import com.welvelia.android.media.content.Content;
import com.welvelia.android.media.content.Content.VideoQuality;
import com.welvelia.android.tv.model.common.SFRCommonType.VIDEO_PIXEL_QUALITY;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.ad.AdMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class StreamUtils {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(StreamUtils.class);

    public static Content.ContentType getStreamFormat(SFRStream stream) {
        // Protocols other than SS, HLS and DASH, and a null protocol, map to DEFAULT; the stream
        // itself must not be null.
        Content.ContentType format = Content.ContentType.DEFAULT;
        if (stream.getProtocol() != null) {
            switch (stream.getProtocol()) {
                case SS:
                    format = Content.ContentType.SS;
                    break;
                case HLS:
                    format = Content.ContentType.HLS;
                    break;
                case DASH:
                    format = Content.ContentType.DASH;
                    break;
            }
        }
        return format;
    }

    /**
     * Builds an identifier for this Stream from its format, its content type and a random part.
     */
    public static String getStreamUid(SFRStream stream) {
        // Example: an SS stream with content type OTG_VOD_EXO gives uid:SS:OTG_VOD_EXO:content-
        // followed by 16 hex digits. A null stream gives the fixed uid:null. A non-null stream
        // must have a non-null content type.
        return stream != null ? "uid:" + getStreamFormat(stream).name() + ":" + stream.getContentType().name() + ":" + generateContentId() : "uid:null";
    }

    private static String generateContentId() {
        UUID uuid = UUID.randomUUID();
        // Uses the low 64 bits of a random UUID, zero-padded to 16 lowercase hex digits, so each
        // call returns a new value.
        return String.format(Locale.US, "content-%016x", uuid.getLeastSignificantBits());
    }

    /**
     * Larger side of the default display in pixels, measured on the first fitsScreen call and then
     * kept for the process; -1 means not yet measured.
     */
    public static int maxScreenSize = -1;
    public static boolean fitsScreen(Application app, VideoQuality quality) {
        if (maxScreenSize == -1) {
            WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Taking the larger of width and height makes the check independent of orientation: a
            // portrait 1080x1920 reading still gives 1920.
            maxScreenSize = Math.max(size.x, size.y);
        }
        // Only the track's width is compared; on a 1920 screen a 3840-wide track fails and a
        // 1280-wide one passes.
        int reqSize = quality.getWidth();
        return maxScreenSize == -1 ? true : maxScreenSize >= reqSize;
    }

    private static boolean isWithinMaxHeight(VideoQuality quality, int maxHeight) {
        // A maxHeight of 0 or less means no height limit.
        return maxHeight <= 0 || quality.getHeight() <= maxHeight;
    }

    /**
     * Returns null for null content. Otherwise returns the bitrates of non-adaptive tracks in
     * track order, with duplicates kept. With filter set, a track must both fit the screen and
     * stay within maxHeight.
     */
    public static Integer[] getAvailableBitrates(Application app, Content content, int maxHeight, boolean filter) {
        Integer[] tmp = null;
        if (content != null) {
            List<? extends Content.VideoTrackInfo> videoTracks = content.getVideoTracks();
            List<Integer> availableBitrates = new ArrayList<>();
            for (Content.VideoTrackInfo videoTrack : videoTracks) {
                if (!videoTrack.isAdaptive()) {
                    VideoQuality videoQuality = videoTrack.getVideoQuality();
                    if (filter) {
                        if (fitsScreen(app, videoQuality) && isWithinMaxHeight(videoQuality, maxHeight)) {
                            availableBitrates.add(videoQuality.getBitrate());
                        }
                    } else {
                        availableBitrates.add(videoQuality.getBitrate());
                    }
                }
            }
            tmp = availableBitrates.toArray(new Integer[availableBitrates.size()]);
        }
        return tmp;
    }

    /**
     * Thrown when no in-range rendition was accepted and at least one failed the screen check; it
     * carries the lowest-bitrate one of those.
     */
    public static class RenditionRestrictedException extends Throwable {
        Content.VideoTrackInfo rendition;
        public RenditionRestrictedException(Content.VideoTrackInfo rendition) {
            this.rendition = rendition;
        }

        public Content.VideoTrackInfo getRendition() {
            return rendition;
        }
    }

    /**
     * Thrown when nothing matched. The two-argument form carries an out-of-range rendition that
     * fits the screen, and getErrorQuality maps its bitrate back to a pixel quality.
     */
    public static class NoRenditionException extends Throwable {
        Content.VideoTrackInfo rendition;
        int errorQuality;
        public NoRenditionException() {
            super();
        }
        public NoRenditionException(int errorQuality, Content.VideoTrackInfo rendition) {
            super();
            this.rendition = rendition;
            this.errorQuality = errorQuality;
        }

        public VIDEO_PIXEL_QUALITY getErrorQuality() {
            return VIDEO_PIXEL_QUALITY.fromBitrate(this.errorQuality);
        }

        public Content.VideoTrackInfo getRendition() {
            return rendition;
        }
    }


    public static Content.VideoTrackInfo selectRendition(Application app, PlaybackControl pc, VIDEO_PIXEL_QUALITY desired, SFRStream.ContentType contentType, boolean filter) throws RenditionRestrictedException, NoRenditionException {
        // Auto ignores bitrates. A null track list or one with no adaptive track throws
        // NoRenditionException without a rendition.
        if (desired == VIDEO_PIXEL_QUALITY._auto) {
            // Auto mode uses the first flagged track
            List<? extends Content.VideoTrackInfo> renditions = pc.getVideoTracks();
            if (renditions != null) {
                for (Content.VideoTrackInfo rendition : renditions) {
                    if (rendition.isAdaptive()) {
                        return rendition;
                    }
                }
            }
            throw new NoRenditionException();
        } else {
            // Any other quality searches bitrates from 0 up to that quality's maximum.
            return findBestRendition(app, pc, 0, desired.getMaxBitrate(), contentType, filter);
        }

    }

    // Picks the highest allowed rendition within [min, max]; renditions that do not fit the screen are reported as restricted
    private static Content.VideoTrackInfo findBestRendition(Application app, PlaybackControl pc, int min, int max, SFRStream.ContentType contentType, boolean filter) throws RenditionRestrictedException, NoRenditionException {
        // best is the accepted pick. restricted is the lowest-bitrate in-range track that failed
        // the screen check. backup is the first out-of-range track that fits the screen with a
        // bitrate at or below min.
        Content.VideoTrackInfo best = null;
        Content.VideoTrackInfo restricted = null;
        Content.VideoTrackInfo backup = null;

        int qualityValue;
        VideoQuality last = null;
        if (pc != null) {
            List<? extends Content.VideoTrackInfo> renditions = pc.getVideoTracks();
            if (renditions != null) {
                for (Content.VideoTrackInfo rendition : renditions) {
                    if (!rendition.isAdaptive()) {
                        qualityValue = rendition.getVideoQuality().getBitrate();

                        VIDEO_PIXEL_QUALITY pixelQuality = VIDEO_PIXEL_QUALITY.fromBitrate(qualityValue);

                        // Tracks whose bitrate maps to a quality not allowed for this content type
                        // are skipped entirely, including as backup.
                        if(VIDEO_PIXEL_QUALITY.isAllowed(pixelQuality,
                                contentType,
                                Arrays.asList(VIDEO_PIXEL_QUALITY.values())) ) {


                            if (min <= qualityValue && qualityValue <= max) {
                                // The condition reduces to filter being set and the track not
                                // fitting the screen; without filter, in-range tracks are never
                                // screen-checked.
                                if (filter && !(filter && fitsScreen(app, rendition.getVideoQuality()))) {
                                    if (restricted == null) {
                                        restricted = rendition;
                                    } else {
                                        if (restricted.getVideoQuality().getBitrate() > rendition.getVideoQuality().getBitrate()) {
                                            restricted = rendition;
                                        }
                                    }
                                } else {
                                    if (last == null) {
                                        best = rendition;
                                        last = best.getVideoQuality();
                                    } else {
                                        // Using <= lets a later track with an equal bitrate
                                        // replace the earlier one. Example with max 3000000:
                                        // tracks at 1500000, 2500000 and 4000000 give best
                                        // 2500000, and 4000000 is out of range.
                                        if (last.getBitrate() <= qualityValue) {
                                            best = rendition;
                                            last = rendition.getVideoQuality();
                                        }
                                    }
                                }
                            } else if (backup == null) {
                                // Out-of-range tracks are screen-checked even when filter is off.
                                if (fitsScreen(app, rendition.getVideoQuality())) {
                                    if (qualityValue <= min) {
                                        backup = rendition;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A found best wins even when restricted tracks exist; otherwise restricted is
            // reported ahead of backup.
            if (best == null) {
                if (restricted != null) {
                    throw new RenditionRestrictedException(restricted);
                } else if (backup != null) {
                    throw new NoRenditionException(backup.getVideoQuality().getBitrate(), backup);
                } else {
                    throw new NoRenditionException();
                }
            }
        }
        // Null is returned only when pc is null, since every other empty result throws.
        return best;
    }

    /**
     * getUrls and getKeywords list the content's audio and text track names. addUrl and
     * getMimeType work on the manifest's selected text track, while setMimeType and getName work
     * on its selected quality level.
     */
    public static class TrackSelectionAdapter implements AdMetadata {
        Content content;
        PlaybackControl manifest;
        public TrackSelectionAdapter(Content content, PlaybackControl manifest) {
            this.content = content;
            this.manifest = manifest;
        }

        @Override
        public String[] getUrls() {
            String[] tmp = null;
            // Returns null for null content; names keep track order.
            if (content != null) {
                List<? extends Content.AudioTrackInfo> tracks = content.getAudioTracks();
                List<String> temp = new ArrayList<>();
                for (Content.AudioTrackInfo track : tracks) {

                    temp.add(track.getName());
                }
                tmp = temp.toArray(new String[temp.size()]);
            }
            return tmp;
        }

        @Override
        public void addUrl(String url) {
            if (content != null && manifest != null) {
                Content.AudioTrackInfo sel = null;
                // The last track with an equal name wins. A match is applied only when its type is
                // AUDIO, and any other outcome calls manifest.reset().
                for (Content.AudioTrackInfo track : manifest.getTextTracks()) {
                    if (track.getName().equals(url)) {
                        sel = track;
                    }
                }
                if (sel != null && sel.getType() == Content.TrackType.AUDIO) {
                    manifest.setSelectedTextTrack(sel);
                } else {
                    manifest.reset();
                }
            }
        }

        @Override
        public String[] getKeywords() {
            String[] tmp = null;
            if (content != null) {
                List<? extends Content.TextTrackInfo> tracks = content.getTextTracks();
                List<String> temp = new ArrayList<>();
                for (Content.TextTrackInfo track : tracks) {

                    temp.add(track.getName());
                }
                tmp = temp.toArray(new String[temp.size()]);
            }
            return tmp;
        }

        @Override
        public String getName() {
            String tmp = null;
            Content.TextTrackInfo cur = null;
            // Returns null when the manifest is null or nothing is selected.
            if (manifest != null) {
                cur = manifest.getSelectedQualityLevel();
            }
            if (cur != null) {
                tmp = cur.getName();
            }
            return tmp;
        }

        @Override
        public String getMimeType() {
            String tmp = null;
            Content.AudioTrackInfo cur = null;
            if (manifest != null) {
                cur = manifest.getSelectedTextTrack();
            }
            if (cur != null) {
                tmp = cur.getName();
            }
            return tmp;
        }

        @Override
        public void setMimeType(String name) {

            if (content != null && manifest != null) {
                Content.TextTrackInfo sel = null;
                // Uses the same last-match rule as addUrl. A match is applied only if its type is
                // TEXT; otherwise the manifest's tracks are refreshed.
                for (Content.TextTrackInfo track : manifest.getQualityLevels()) {
                    if (track.getName().equals(name)) {
                        sel = track;
                    }
                }
                if (sel != null && sel.getType() == Content.TrackType.TEXT) {
                    manifest.setSelectedQualityLevel(sel);
                } else {
                    manifest.refreshTracks();
                }
            }
        }
    }
}
