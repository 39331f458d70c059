// Stand-in for ExoPlayer r1.x's HlsPlaylistParser: parses an HLS playlist (RFC 8216). A master playlist gives its
// variants (#EXT-X-STREAM-INF: BANDWIDTH, RESOLUTION, CODECS and the URL on the next line) and its subtitle
// renditions (#EXT-X-MEDIA with TYPE=SUBTITLES: URI, NAME, LANGUAGE); any other playlist is a media playlist.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylistParser implements ManifestFetcher.Parser<HlsPlaylist> {

    private static final int NO_VALUE = Format.NO_VALUE;

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + connectionUrl);
        }
        List<Variant> variants = new ArrayList<>();
        List<Variant> subtitles = new ArrayList<>();
        boolean master = false;
        String streamInf = null;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                master = true;
                streamInf = line;
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                master = true;
                if ("SUBTITLES".equals(attribute(line, "TYPE"))) {
                    subtitles.add(new Variant(attribute(line, "URI"), new Format(attribute(line, "NAME"),
                            MimeTypes.TEXT_VTT, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE,
                            attribute(line, "LANGUAGE"), null)));
                }
            } else if (streamInf != null && !line.isEmpty() && !line.startsWith("#")) {
                String resolution = attribute(streamInf, "RESOLUTION");
                String[] size = resolution == null ? null : resolution.split("x");
                String bandwidth = attribute(streamInf, "BANDWIDTH");
                variants.add(new Variant(line, new Format(Integer.toString(variants.size()),
                        MimeTypes.APPLICATION_M3U8, size == null ? NO_VALUE : Integer.parseInt(size[0]),
                        size == null ? NO_VALUE : Integer.parseInt(size[1]), NO_VALUE, NO_VALUE, NO_VALUE,
                        bandwidth == null ? NO_VALUE : Integer.parseInt(bandwidth), null,
                        attribute(streamInf, "CODECS"))));
                streamInf = null;
            }
        }
        // A media playlist comes back as a bare HlsPlaylist with no segments, target duration or
        // end-of-list flag, whereas ExoPlayer returns an HlsMediaPlaylist that carries them.
        return master ? new HlsMasterPlaylist(connectionUrl, variants, subtitles)
                : new HlsPlaylist(connectionUrl, HlsPlaylist.TYPE_MEDIA);
    }

    /** The value of an attribute of a tag line, unquoted, or null if absent. */
    private static String attribute(String line, String name) {
        Matcher matcher = Pattern.compile("[:,]" + name + "=(?:\"([^\"]*)\"|([^,]*))").matcher(line);
        return !matcher.find() ? null : matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
    }
}
