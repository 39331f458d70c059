// Stand-in for the platform media player's engine (the device's HLS demuxer and decoders, which the host
// (Robolectric) has not got): Robolectric's MediaPlayer shadow plays a source once it is told the source's media,
// and this tells it the way the engine learns it, by reading the source over HTTP: an HLS master playlist's
// variants are tried in order until one loads, and that media playlist's segment durations are summed into the
// duration. A source that cannot be read plays into an I/O error at once. A player not yet given a source knows no
// media (duration 0), as the device's does, where Robolectric's would fail. Installed by the tests (and runs) that
// play through the platform player.
package natives;

import android.media.MediaPlayer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class PlatformMediaEngine {

    private static final DataSource NO_SOURCE = DataSource.toDataSource("");

    private PlatformMediaEngine() {
    }

    public static void install() {
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                shadow.doSetDataSource(NO_SOURCE);
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                if (NO_SOURCE.equals(source)) {
                    return new ShadowMediaPlayer.MediaInfo(0, 0);
                }
                try {
                    return new ShadowMediaPlayer.MediaInfo(durationMs(new URL(location(source))), 0);
                } catch (IOException e) {
                    ShadowMediaPlayer.MediaInfo unreadable = new ShadowMediaPlayer.MediaInfo(0, 0);
                    unreadable.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                    return unreadable;
                }
            }
        });
    }

    /** The location the player was given (Robolectric keeps it in the data source's private field). */
    private static String location(DataSource source) throws IOException {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IOException("no location in " + source, e);
        }
    }

    private static int durationMs(URL playlist) throws IOException {
        String text = read(playlist);
        if (!text.startsWith("#EXTM3U")) {
            throw new IOException("not an HLS playlist: " + playlist);
        }
        if (!text.contains("#EXT-X-STREAM-INF")) {
            double seconds = 0;
            for (String line : text.split("\n")) {
                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8, line.indexOf(',') > 0 ? line.indexOf(',') : line.length()).trim());
                }
            }
            return (int) Math.round(seconds * 1000);
        }
        IOException last = new IOException("no variant in " + playlist);
        for (String line : text.split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                try {
                    return durationMs(new URL(playlist, line));
                } catch (IOException e) {
                    last = e;
                }
            }
        }
        throw last;
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8).replace("\r", "");
        } finally {
            connection.disconnect();
        }
    }
}
