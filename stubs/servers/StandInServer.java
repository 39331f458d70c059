// Stand-in for the back-ends the app calls (web services, CDNs, devices on the home network): the base of every
// stand-in server. It listens on this machine's loopback at a free port and, set as the JVM's HTTP proxy
// (asHttpProxy), takes the app's http:// requests to any host, so no address the code names is ever reached.
// By default it serves the data files given to it: a request for http://HOST[:PORT]/PATH is answered with the
// file ROOT/HOST/PATH (404 when there is none). A job's server extends it and overrides respond for the
// requests it answers itself (lookups, filters, state), or a job's Handler is registered for its host with
// handle(host, handler), so that every stand-in answers behind the one proxy.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StandInServer implements Closeable {

    /** A job's stand-in for the requests to one host. */
    public interface Handler {
        void respond(String path, HttpExchange exchange, StandInServer server) throws IOException;
    }

    protected final File root;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ExecutorService executor;
    private boolean proxy;

    /** Starts serving the data files under root. */
    public StandInServer(File root) throws IOException {
        this.root = root;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "stand-in server");
                thread.setDaemon(true);
                return thread;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    respond(host(exchange), exchange.getRequestURI().getRawPath(), exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Sets the JVM's HTTP proxy to this server: from now on the app's http:// requests come here. */
    public StandInServer asHttpProxy() {
        System.setProperty("http.proxyHost", http.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        proxy = true;
        return this;
    }

    /** Hands the requests for host to handler. */
    public StandInServer handle(String host, Handler handler) {
        handlers.put(host, handler);
        return this;
    }

    /**
     * Answers a request for host and path (raw, without the query; the exchange has the rest): through the
     * handler registered for host, else GET and HEAD with the data file ROOT/host/path.
     */
    protected void respond(String host, String path, HttpExchange exchange) throws IOException {
        Handler handler = handlers.get(host);
        if (handler != null) {
            handler.respond(path, exchange, this);
            return;
        }
        serveFile(host, path, exchange);
    }

    /** Answers GET and HEAD with the data file ROOT/host/path (404 when there is none). */
    public void serveFile(String host, String path, HttpExchange exchange) throws IOException {
        File file = new File(new File(root, host), path);
        boolean inside = file.getCanonicalPath().startsWith(new File(root, host).getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            send(exchange, 404, "text/plain", ("No data file for " + host + path).getBytes(StandardCharsets.UTF_8));
        } else if (!"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        }
    }

    /** The host a request is for: the one of its absolute URI (as a proxy gets it), else its Host header. */
    private static String host(HttpExchange exchange) {
        URI uri = exchange.getRequestURI();
        if (uri.getHost() != null) {
            return uri.getHost();
        }
        String header = exchange.getRequestHeaders().getFirst("Host");
        return header == null ? "" : header.replaceFirst(":\\d+$", "");
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    protected static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (lower.endsWith(".xml")) {
            return "text/xml; charset=utf-8";
        } else if (lower.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "text/plain; charset=utf-8";
    }

    /** Stops the server and, if it was the proxy, clears the proxy settings. */
    @Override
    public void close() {
        http.stop(0);
        executor.shutdownNow();
        if (proxy) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
