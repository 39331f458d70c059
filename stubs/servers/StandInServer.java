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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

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
    private ServerSocket tunnels;
    private ServerSocket front;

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
        // A connection accepted while close() stops the pool is dropped: a rejected task would end the accepting thread
        // with an uncaught exception, which the app's crash handler turns into the end of the process.
        ((ThreadPoolExecutor) executor).setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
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

    /**
     * Sets the JVM's HTTP proxy to this server: from now on the app's http:// requests come here (through a relay
     * that takes the request targets as lenient web servers do, see relayRequests).
     */
    public StandInServer asHttpProxy() {
        try {
            front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                while (!front.isClosed()) {
                    try {
                        final Socket socket = front.accept();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try (Socket plain = new Socket(InetAddress.getLoopbackAddress(), getPort())) {
                                    final Socket backend = plain;
                                    executor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            relayRequests(socket, backend);
                                        }
                                    });
                                    pump(backend, socket);
                                } catch (IOException e) {
                                    // the client went away
                                } finally {
                                    try {
                                        socket.close();
                                    } catch (IOException e) {
                                        // already closed
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        });
        System.setProperty("http.proxyHost", http.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(front.getLocalPort()));
        proxy = true;
        return this;
    }

    /**
     * Sets the JVM's HTTPS proxy to this server too, for the hosts registered so far: each CONNECT is answered, the
     * tunnel's TLS ends here with a certificate that keytool makes now for those hosts (and that the JVM is told to
     * trust), and the request inside goes on to this server like an http:// one, with its Host header.
     */
    public StandInServer asHttpsProxy() throws IOException {
        try {
            File dir = Files.createTempDirectory("stand-in-tls").toFile();
            File keys = new File(dir, "keys.p12");
            StringBuilder names = new StringBuilder("dns:localhost");
            for (String host : handlers.keySet()) {
                names.append(",dns:").append(host);
            }
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=stand-in", "-ext", "SAN=" + names, "-storetype", "PKCS12",
                    "-keystore", keys.getPath(), "-storepass", "stand-in", "-keypass", "stand-in")
                    .redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            char[] password = "stand-in".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) {
                keyStore.load(in, password);
            }
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, password);
            trusted.setCertificateEntry("stand-in", keyStore.getCertificate("stand-in"));
            File trust = new File(dir, "trust.p12");
            try (OutputStream out = new FileOutputStream(trust)) {
                trusted.store(out, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            final SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
            server.init(keyManagers.getKeyManagers(), null, null);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(trusted);
            SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
            client.init(null, trustManagers.getTrustManagers(), null);
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            tunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    while (!tunnels.isClosed()) {
                        try {
                            final Socket socket = tunnels.accept();
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    tunnel(socket, server);
                                }
                            });
                        } catch (IOException e) {
                            // closed
                        }
                    }
                }
            });
            System.setProperty("https.proxyHost", http.getAddress().getHostString());
            System.setProperty("https.proxyPort", String.valueOf(tunnels.getLocalPort()));
            return this;
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Answers a CONNECT, ends its TLS and relays the requests inside to this server's http port. */
    private void tunnel(Socket socket, SSLContext server) {
        try (Socket plain = new Socket(InetAddress.getLoopbackAddress(), getPort())) {
            InputStream in = socket.getInputStream();
            String target = null;
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != -1; ) {
                if (c == '\n') {
                    if (line.length() == 0) {
                        break;
                    }
                    if (target == null) {
                        target = line.toString().split(" ")[1];
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String host = target.substring(0, target.lastIndexOf(':'));
            final SSLSocket tls = (SSLSocket) server.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
            tls.setUseClientMode(false);
            final Socket backend = plain;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    relayRequests(tls, backend);
                }
            });
            pump(backend, tls);
        } catch (IOException | RuntimeException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void pump(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException | UnsupportedOperationException e) {
            // one side closed
        }
    }

    /**
     * Relays the HTTP requests read from one socket to another, request by request (the body framed by its
     * Content-Length or its chunks), with the characters a java.net.URI may not hold in a request target (as the
     * '|' between values of one parameter) percent-encoded: web servers take them as they come, the JDK's
     * HttpServer behind refuses them (400).
     */
    private static void relayRequests(Socket from, Socket to) {
        try {
            InputStream in = new java.io.BufferedInputStream(from.getInputStream());
            OutputStream out = to.getOutputStream();
            for (String requestLine; (requestLine = readLine(in)) != null; ) {
                if (requestLine.isEmpty()) {
                    continue;
                }
                StringBuilder head = new StringBuilder(encodeTarget(requestLine)).append("\r\n");
                long length = 0;
                boolean chunked = false;
                for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                    head.append(line).append("\r\n");
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-length:")) {
                        length = Long.parseLong(line.substring("content-length:".length()).trim());
                    } else if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) {
                        chunked = true;
                    }
                }
                head.append("\r\n");
                out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                if (chunked) {
                    for (String size; (size = readLine(in)) != null; ) {
                        out.write((size + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        long n = Long.parseLong(size.split(";")[0].trim(), 16);
                        if (n == 0) {
                            for (String trailer; (trailer = readLine(in)) != null; ) {
                                out.write((trailer + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                                if (trailer.isEmpty()) {
                                    break;
                                }
                            }
                            break;
                        }
                        copy(in, out, n);
                        readLine(in);
                        out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    }
                } else {
                    copy(in, out, length);
                }
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException | RuntimeException e) {
            // one side closed
        }
    }

    /** One line of bytes (each byte one char), without its CRLF; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    private static void copy(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; count > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, count))) != -1; count -= n) {
            out.write(buffer, 0, n);
        }
    }

    private static String encodeTarget(String requestLine) {
        int first = requestLine.indexOf(' ');
        int last = requestLine.lastIndexOf(' ');
        if (first < 0 || last <= first) {
            return requestLine;
        }
        StringBuilder line = new StringBuilder(requestLine.substring(0, first + 1));
        for (char c : requestLine.substring(first + 1, last).toCharArray()) {
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                line.append('%').append(String.format("%02X", (int) c));
            } else {
                line.append(c);
            }
        }
        return line.append(requestLine.substring(last)).toString();
    }

    /** Hands the requests for host to handler. */
    public StandInServer handle(String host, Handler handler) {
        handlers.put(host, handler);
        return this;
    }

    /** The handler registered for host (null when none is). */
    public Handler handler(String host) {
        return handlers.get(host);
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
            try {
                front.close();
            } catch (IOException e) {
                // already closed
            }
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        if (tunnels != null) {
            try {
                tunnels.close();
            } catch (IOException e) {
                // already closed
            }
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // The devices registered as handlers (set-top box, media server) stop with it.
        for (Handler handler : new java.util.HashSet<>(handlers.values())) {
            if (handler instanceof Closeable) {
                try {
                    ((Closeable) handler).close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }
}
