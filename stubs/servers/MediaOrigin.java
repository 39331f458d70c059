// Stand-in for the media origins (CDNs) that serve the VOD streams the app downloads for offline viewing: it
// answers GET and HEAD for the HLS playlists and segments and the DASH/Smooth Streaming manifests and fragments
// given to it as files under ROOT/HOST/PATH, with byte ranges (Range: bytes=a-b, 206 Partial Content) and the
// length of each file, as the downloaders ask for them. A delay per request (pace) lets a download be caught
// running, and stop() makes the origin unreachable, as when the device is offline.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaOrigin implements StandInServer.Handler {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final String host;
    private volatile long paceMillis;
    private volatile boolean stopped;
    private final AtomicInteger requests = new AtomicInteger();

    /** Serves the files of ROOT/host. */
    public MediaOrigin(String host) {
        this.host = host;
    }

    /** Registers this origin for its host on the server. */
    public MediaOrigin on(StandInServer server) {
        server.handle(host, this);
        return this;
    }

    /** Waits this long before answering each request. */
    public MediaOrigin pace(long millis) {
        paceMillis = millis;
        return this;
    }

    /** From now on every request fails, as if the origin could not be reached. */
    public void stop() {
        stopped = true;
    }

    /** Number of requests answered with media so far. */
    public int getRequests() {
        return requests.get();
    }

    @Override
    public void respond(String path, HttpExchange exchange, StandInServer server) throws IOException {
        if (stopped) {
            StandInServer.send(exchange, 503, "text/plain", new byte[0]);
            return;
        }
        if (paceMillis > 0) {
            try {
                Thread.sleep(paceMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        File base = new File(server.root, host);
        File file = new File(base, path);
        if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator) || !file.isFile()) {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        requests.incrementAndGet();
        long length = file.length();
        String type = StandInServer.contentType(file.getName());
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range);
            if (!m.matches() || Long.parseLong(m.group(1)) >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                StandInServer.send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = Math.min(to, Long.parseLong(m.group(2)));
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        byte[] body = new byte[(int) (to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            in.readFully(body);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
