/*
 * Runs the HLS proxy on port 4001 against a StandInServer origin that serves the /servers test
 * resources. Each test fetches proxied URLs with a direct HttpURLConnection and checks status
 * codes, rewritten playlist text and the events the proxy reports to its listener. Two extra
 * origin hosts are registered before each test: one always answers 403, and one serves a media
 * playlist with a single segment. One test builds HlsResponse and BinaryResponse directly to check
 * the Content-Length that serialize sets.
 */
package com.welvelia.android.hls.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.welvelia.android.hls.playlist.HttpHeaders;
import com.welvelia.android.hls.proxy.core.ProxyListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import servers.StandInServer;

/** The local HLS proxy serves a player through the stand-in media origin, rewriting the playlists. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HlsProxyServerTest {

    private StandInServer origin;
    private HlsProxyServer proxy;
    /**
     * A CopyOnWriteArrayList lets the listener's threads append while the test reads, and each
     * entry is the event and its data joined by a colon.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        // The origin serves files from the /servers test resource directory, and handle adds
        // responders for particular hosts.
        origin = new StandInServer(new File(getClass().getResource("/servers").toURI())).asHttpProxy();
        origin.handle("denied.media.test", new StandInServer.Handler() {
            @Override
            public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
                // Every path on this host gets a 403 with a plain-text body, for the
                // error-reporting test.
                StandInServer.send(exchange, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
            }
        });
        origin.handle("short.media.test", new StandInServer.Handler() {
            @Override
            public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
                // One ten-second segment with the short relative name 12.ts, which must come back
                // resolved against the playlist's own path.
                StandInServer.send(exchange, 200, "application/vnd.apple.mpegurl",
                        "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n12.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8));
            }
        });
        proxy = new HlsProxyServer(4001);
        proxy.addListener(new ProxyListener() {
            @Override
            public void onEvent(ProxyEvent event, Object data) {
                events.add(event + ":" + data);
            }
        });
        proxy.start();
    }

    @After
    public void stop() {
        // Shutting down frees port 4001, which the next test's proxy binds again.
        proxy.shutdown();
        origin.close();
    }

    /** Each event reaches the listener on a thread of its own: waits up to 5 s for one. */
    private boolean awaitEvent(String event) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart; the match is a substring of the whole list's text,
        // so an event name also matches inside longer data.
        for (int i = 0; i < 100 && !events.toString().contains(event); i++) {
            Thread.sleep(50);
        }
        return events.toString().contains(event);
    }

    private static String get(String url) throws IOException {
        // NO_PROXY keeps the request off any system proxy, so it reaches the local server
        // directly.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        // Codes of 400 and above carry their body on the error stream, and a null stream leaves
        // the body empty.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop stops at end of stream, when read returns -1, or at once when there is no
        // stream.
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // The result starts with the status code and a newline, so tests check the code with
        // startsWith and the body follows it.
        return conn.getResponseCode() + "\n" + out.toString("UTF-8");
    }

    @Test
    public void masterPlaylistComesBackThroughTheProxyWithinTheBitrateRange() throws Exception {
        String url = proxy.buildUrl("127.0.0.1", "http://cdn.media.test/vod/master.m3u8", true, true, 800000, 2000000);
        assertTrue(url, url.startsWith("http://127.0.0.1:"));

        String master = get(url);

        assertTrue(master, master.startsWith("200\n#EXTM3U"));
        // Only the variant within 800k..2M is offered, its playlist reached through the proxy
        assertFalse(master, master.contains("BANDWIDTH=600000"));
        assertFalse(master, master.contains("BANDWIDTH=3000000"));
        // The rewritten variant URL runs from the first proxy address to the end of the body, and
        // trim drops the trailing newline.
        String variant = master.substring(master.indexOf("http://127.0.0.1")).trim();
        // The origin scheme and host are folded into one path segment, http_cdn.media.test,
        // followed by the origin path.
        assertTrue(variant, variant.endsWith("/http_cdn.media.test/vod/mid/prog.m3u8"));
        // getLayerIndexes still lists all three origin bandwidths, even though 600000 and 3000000
        // are left out of the master the player receives.
        assertArrayEquals(new int[] {600000, 1200000, 3000000}, proxy.getLayerIndexes(url));
        assertTrue(events.toString(), awaitEvent("GLOBAL_PLAYLIST_DESCRIPTION"));

        // The media playlist's segments are read straight from the origin
        String media = get(variant);
        // Segment URIs come back as absolute origin URLs, so segments are fetched from the origin
        // and not through the proxy.
        assertTrue(media, media.contains("http://cdn.media.test/vod/mid/seg_001.ts"));
        assertTrue(media, media.contains("#EXT-X-MEDIA-SEQUENCE:1"));
    }

    @Test
    public void contentLengthCountsTheBytesWrittenToThePlayer() throws Exception {
        // A rendition name with an accent takes more bytes than characters in UTF-8
        byte[] playlist = "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aac\",NAME=\"Français\"\n".getBytes(StandardCharsets.UTF_8);
        // The ç takes two bytes in UTF-8, so the array is one byte longer than the string, and
        // Content-Length must match the array.
        HlsResponse text = new HlsResponse(playlist, playlist.length, 200, "OK", new HttpHeaders(),
                new URL("http://cdn.media.test/vod/master.m3u8"), "127.0.0.1:4001", null);
        text.serialize();
        assertEquals(String.valueOf(playlist.length), text.getHeaderValues("Content-Length")[0]);

        // A key is written back byte for byte, whatever its values
        byte[] key = {(byte) 0x9f, 0x10, (byte) 0xe2, (byte) 0xff};
        // A four-byte key, including bytes above 0x7f, must give a Content-Length of 4.
        HlsResponse binary = new BinaryResponse(key, key.length, 200, "OK", new HttpHeaders(),
                new URL("http://cdn.media.test/vod/key"), "127.0.0.1:4001", null);
        binary.serialize();
        assertEquals("4", binary.getHeaderValues("Content-Length")[0]);
    }

    @Test
    public void forbiddenOriginIsReportedAsHttpError() throws Exception {
        // The origin's 403 must come back as the proxy's own status, with an HTTP_ERROR_CODE event
        // that carries the message.
        String url = proxy.buildUrl("127.0.0.1", "http://denied.media.test/live/master.m3u8", true, false, 0, 0);

        assertTrue(get(url).startsWith("403"));
        assertTrue(events.toString(), awaitEvent("HTTP_ERROR_CODE:HTTP error 403"));
    }

    @Test
    public void proxiedUrlWithoutOriginHostIsABadRequest() throws Exception {
        // The path stops after the scheme segment, with no origin host after it, so the proxy
        // answers 400.
        assertTrue(get("http://127.0.0.1:4001/1/http").startsWith("400"));
    }

    @Test
    public void mediaPlaylistWithShortSegmentNamesComesBackThroughTheProxy() throws Exception {
        String url = proxy.buildUrl("127.0.0.1", "http://short.media.test/live/index.m3u8", true, false, 0, 0);

        String media = get(url);

        assertTrue(media, media.startsWith("200\n#EXTM3U"));
        // The relative 12.ts is resolved against the playlist's /live/ path, so the body contains
        // /live/12.ts.
        assertTrue(media, media.contains("/live/12.ts"));
    }
}
