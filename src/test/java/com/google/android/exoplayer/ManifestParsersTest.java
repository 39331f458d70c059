/*
 * Feeds small inline HLS, DASH and SmoothStreaming manifests through the ExoPlayer parsers and
 * checks the fields read back: variants, formats, durations, DRM data and the segment or chunk
 * URLs and times derived from templates. Each test writes its manifest as a string, turns it into
 * a stream with bytes(), and asserts values worked out by hand from that text. Robolectric
 * supplies android.util.Base64, which the DASH test uses to embed its PSSH box.
 */
package com.google.android.exoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.Base64;

import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.dash.mpd.SegmentBase;
import com.google.android.exoplayer.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifestParser;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The manifests that HlsContent, DashContent, SmoothStreamingContent and the downloaders read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManifestParsersTest {

    /**
     * The manifests here are plain ASCII, so getBytes() with the platform default charset gives
     * the same bytes everywhere.
     */
    private static ByteArrayInputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void hlsMasterPlaylistGivesVariantsAndSubtitles() throws Exception {
        HlsPlaylist playlist = new HlsPlaylistParser().parse("http://cdn/live/master.m3u8", bytes("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"Francais\",LANGUAGE=\"fr\",URI=\"subs/fr.m3u8\"\n"
                + "#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=1000,BANDWIDTH=1280000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\"\n"
                + "low/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2560000\n"
                + "high/index.m3u8\n"));
        assertEquals(HlsPlaylist.TYPE_MASTER, playlist.type);
        HlsMasterPlaylist master = (HlsMasterPlaylist) playlist;
        assertEquals(2, master.variants.size());
        assertEquals("low/index.m3u8", master.variants.get(0).url);
        // The bitrate comes from BANDWIDTH (1280000), not AVERAGE-BANDWIDTH (1000).
        assertEquals(1280000, master.variants.get(0).format.bitrate);
        assertEquals(640, master.variants.get(0).format.width);
        assertEquals(360, master.variants.get(0).format.height);
        assertEquals("avc1.4d401e,mp4a.40.2", master.variants.get(0).format.codecs);
        // The second variant has no RESOLUTION attribute, so its height stays at -1.
        assertEquals(-1, master.variants.get(1).format.height);
        // The subtitle rendition comes from the EXT-X-MEDIA line with TYPE=SUBTITLES.
        assertEquals("fr", master.subtitles.get(0).format.language);

        // A playlist with #EXTINF segments and no #EXT-X-STREAM-INF lines parses as a media
        // playlist.
        HlsPlaylist media = new HlsPlaylistParser().parse("http://cdn/low/index.m3u8",
                bytes("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg1.ts\n"));
        assertEquals(HlsPlaylist.TYPE_MEDIA, media.type);
    }

    @Test
    public void dashManifestGivesTracksDrmAndSegmentUrls() throws Exception {
        UUID widevine = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
        // The box adds up to 36 bytes: 4 size, 4 type, a zero version-and-flags word of 4, a
        // 16-byte system UUID, a 4-byte data length and 4 data bytes.
        ByteBuffer pssh = ByteBuffer.allocate(36).putInt(36).putInt(0x70737368).putInt(0)
                .putLong(widevine.getMostSignificantBits()).putLong(widevine.getLeastSignificantBits())
                .putInt(4).put(new byte[] {1, 2, 3, 4});
        MediaPresentationDescription mpd = new MediaPresentationDescriptionParser().parse(
                "http://cdn/vod/manifest.mpd", bytes("<MPD type=\"static\" mediaPresentationDuration=\"PT1M0.5S\"><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\" codecs=\"avc1.4d401f\">"
                + "<ContentProtection schemeIdUri=\"urn:uuid:" + widevine + "\"><cenc:pssh>"
                + Base64.encodeToString(pssh.array(), Base64.NO_WRAP) + "</cenc:pssh></ContentProtection>"
                + "<SegmentTemplate timescale=\"1000\" initialization=\"$RepresentationID$/init.mp4\""
                + " media=\"$RepresentationID$/$Number%03d$.m4s\" startNumber=\"1\" duration=\"4000\"/>"
                + "<Representation id=\"v1\" bandwidth=\"800000\" width=\"640\" height=\"360\"/>"
                + "<Representation id=\"v2\" bandwidth=\"2000000\" width=\"1280\" height=\"720\"/></AdaptationSet>"
                + "<AdaptationSet contentType=\"audio\" lang=\"fr\"><Representation id=\"a\" mimeType=\"audio/mp4\""
                + " bandwidth=\"128000\" audioSamplingRate=\"48000\"><AudioChannelConfiguration value=\"2\"/>"
                + "<BaseURL>audio/</BaseURL></Representation></AdaptationSet></Period></MPD>"));
        // PT1M0.5S is 60 s plus 0.5 s, which is 60500 ms.
        assertEquals(60500, mpd.duration);
        AdaptationSet video = mpd.getPeriod(0).adaptationSets.get(0);
        AdaptationSet audio = mpd.getPeriod(0).adaptationSets.get(1);
        // The video type comes from mimeType video/mp4, and the audio type comes from
        // contentType="audio".
        assertEquals(AdaptationSet.TYPE_VIDEO, video.type);
        assertEquals(AdaptationSet.TYPE_AUDIO, audio.type);
        Representation v2 = video.representations.get(1);
        assertEquals(2000000, v2.format.bitrate);
        assertEquals(720, v2.format.height);
        assertEquals("avc1.4d401f", v2.format.codecs);
        // The lang attribute sits on the adaptation set, yet it appears on the representation's
        // format.
        assertEquals("fr", audio.representations.get(0).format.language);
        assertEquals(2, audio.representations.get(0).format.audioChannels);
        assertEquals(widevine, video.contentProtections.get(0).uuid);
        // parseSchemeSpecificData strips the box header and returns only the 4 payload bytes
        // written above.
        assertArrayEquals(new byte[] {1, 2, 3, 4},
                PsshAtomUtil.parseSchemeSpecificData(video.contentProtections.get(0).data.data, widevine));

        SegmentBase.SegmentTemplate template = (SegmentBase.SegmentTemplate) video.segmentBase;
        assertEquals("http://cdn/vod/v2/init.mp4", template.getInitialization(v2).getUri().toString());
        // Each segment lasts 4000 / 1000 = 4 s, so 60.5 s needs 15.125 segments, rounded up to 16;
        // numbering starts at 1, so the last number is 16.
        assertEquals(16, template.getLastSegmentNum(0));
        // $Number%03d$ pads segment number 2 to 002.
        assertEquals("http://cdn/vod/v2/002.m4s", template.getSegmentUrl(v2, 2).getUri().toString());
        // Numbering starts at 1, so segment 2 begins after one 4 s segment: 4,000,000 µs.
        assertEquals(4000000, template.getSegmentTimeUs(2));
        // The audio set carries only a BaseURL on its representation and no segment template, so
        // it has no segment base.
        assertNull(audio.segmentBase);
    }

    @Test
    public void smoothStreamingManifestGivesChunks() throws Exception {
        SmoothStreamingManifest manifest = new SmoothStreamingManifestParser().parse("http://cdn/ss/film.ism/Manifest",
                bytes("<SmoothStreamingMedia MajorVersion=\"2\" Duration=\"60000000\">"
                + "<StreamIndex Type=\"video\" Name=\"video\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">"
                + "<QualityLevel Index=\"0\" Bitrate=\"1500000\" FourCC=\"H264\" MaxWidth=\"1280\" MaxHeight=\"720\""
                + " CodecPrivateData=\"00000001674D401F0000000168EE3C80\"/>"
                + "<c t=\"0\" d=\"20000000\" r=\"2\"/><c d=\"20000000\"/></StreamIndex>"
                + "<Protection><ProtectionHeader SystemID=\"{9A04F079-9840-4286-AB92-E65BE0885F95}\">AQID</ProtectionHeader>"
                + "</Protection></SmoothStreamingMedia>"));
        // Duration uses the default timescale of 10,000,000 units per second, so 60000000 is 6 s,
        // which is 6,000,000 µs.
        assertEquals(6000000, manifest.durationUs);
        SmoothStreamingManifest.StreamElement video = manifest.streamElements[0];
        assertEquals(SmoothStreamingManifest.StreamElement.TYPE_VIDEO, video.type);
        // The first c element with r=2 gives two 2 s chunks, and the second c element adds a
        // third.
        assertEquals(3, video.chunkCount);
        // Chunk start times run 0, 2 s and 4 s, so chunk 2 starts at 4,000,000 µs.
        assertEquals(4000000, video.getStartTimeUs(2));
        assertEquals(2000000, video.getChunkDurationUs(2));
        // {bitrate} becomes the track's 1500000, and {start time} becomes chunk 1's start in
        // manifest units, 20000000.
        assertEquals("http://cdn/ss/film.ism/QualityLevels(1500000)/Fragments(video=20000000)",
                video.buildRequestUri(0, 1).toString());
        // The track's CodecPrivateData is split into separate codec-specific data entries; this
        // value gives two.
        assertEquals(2, video.tracks[0].csd.length);
        assertEquals(720, video.tracks[0].format.height);
        // The braces around SystemID are dropped, and the hex case does not matter when it is
        // parsed as a UUID.
        assertEquals(UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95"), manifest.protectionElement.uuid);
        // The ProtectionHeader text is Base64-decoded into the protection data bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, manifest.protectionElement.data);
    }
}
