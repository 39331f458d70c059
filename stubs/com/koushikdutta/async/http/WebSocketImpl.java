// Stand-in for AndroidAsync's WebSocketImpl (not served here): a websocket client (RFC 6455) over a plain or TLS
// socket. open() connects and makes the upgrade handshake; start() reads the frames on a thread of its own:
// text and binary messages (fragmented or not) go to the callbacks, pings are answered, a close frame or the
// end of the stream closes it. Frames sent are masked, as from a client.
package com.koushikdutta.async.http;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class WebSocketImpl implements WebSocket {

    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private volatile boolean open = true;
    private boolean closeReported;
    private StringCallback stringCallback;
    private DataCallback dataCallback;
    private CompletedCallback closedCallback;

    private WebSocketImpl(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /**
     * Connects to the address (ws, wss, http or https) and makes the upgrade handshake, asking for the protocol
     * when one is given; sslContext is used for the secure schemes, the verifier (if any) checks the host name.
     */
    public static WebSocketImpl open(URI uri, String protocol, SSLContext sslContext, HostnameVerifier verifier,
                                     int connectTimeoutMs) throws IOException {
        // Connects and makes the handshake synchronously on the caller's thread and throws the
        // IOException there. AndroidAsync's client instead connects on its event loop and hands
        // over the websocket or the error through a callback and a future.
        boolean secure = "https".equals(uri.getScheme()) || "wss".equals(uri.getScheme());
        String host = uri.getHost();
        int port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
        Socket socket;
        if (secure) {
            socket = sslContext.getSocketFactory().createSocket();
        } else {
            socket = new Socket();
        }
        try {
            socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            if (secure) {
                ((SSLSocket) socket).startHandshake();
                if (verifier != null && !verifier.verify(host, ((SSLSocket) socket).getSession())) {
                    throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
                }
            }
            WebSocketImpl webSocket = new WebSocketImpl(socket);
            webSocket.handshake(uri, host + ":" + port, protocol);
            return webSocket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    private void handshake(URI uri, String hostHeader, String protocol) throws IOException {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        String key = Base64.getEncoder().encodeToString(nonce);
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        StringBuilder request = new StringBuilder()
                .append("GET ").append(path).append(" HTTP/1.1\r\n")
                .append("Host: ").append(hostHeader).append("\r\n")
                .append("Upgrade: websocket\r\nConnection: Upgrade\r\n")
                .append("Sec-WebSocket-Key: ").append(key).append("\r\n")
                .append("Sec-WebSocket-Version: 13\r\n");
        if (protocol != null) {
            request.append("Sec-WebSocket-Protocol: ").append(protocol).append("\r\n");
        }
        out.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();

        String status = readLine();
        if (!status.matches("HTTP/1\\.1 101.*")) {
            throw new ProtocolException("Websocket upgrade refused: " + status);
        }
        String accept = null;
        for (String line = readLine(); !line.isEmpty(); line = readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals("sec-websocket-accept")) {
                accept = line.substring(colon + 1).trim();
            }
        }
        if (!acceptFor(key).equals(accept)) {
            throw new ProtocolException("Bad Sec-WebSocket-Accept: " + accept);
        }
    }

    static String acceptFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException("Connection closed during the handshake");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** Reads the frames on a thread of its own until the websocket closes. */
    public void start() {
        // Frames are read and every callback runs on this thread, one per websocket. In
        // AndroidAsync, reading and callbacks happen on the shared AsyncServer thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readFrames();
            }
        }, "websocket reader").start();
    }

    private void readFrames() {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = 0;
        try {
            while (open) {
                int b0 = in.readUnsignedByte();
                int b1 = in.readUnsignedByte();
                boolean fin = (b0 & 0x80) != 0;
                int opcode = b0 & 0x0F;
                long length = b1 & 0x7F;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] mask = null;
                if ((b1 & 0x80) != 0) {
                    mask = new byte[4];
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                }
                if (opcode == 0x8) {
                    sendFrame(0x8, payload);
                    finish(null);
                    return;
                } else if (opcode == 0x9) {
                    sendFrame(0xA, payload);
                } else if (opcode == 0x1 || opcode == 0x2 || opcode == 0x0) {
                    if (opcode != 0x0) {
                        messageOpcode = opcode;
                        message.reset();
                    }
                    message.write(payload);
                    if (fin) {
                        deliver(messageOpcode, message.toByteArray());
                    }
                }
            }
        } catch (IOException e) {
            finish(open ? e : null);
        }
    }

    private void deliver(int opcode, byte[] data) {
        if (opcode == 0x1) {
            StringCallback callback = stringCallback;
            if (callback != null) {
                callback.onStringAvailable(new String(data, StandardCharsets.UTF_8));
            }
        } else {
            DataCallback callback = dataCallback;
            if (callback != null) {
                callback.onDataAvailable(this, new ByteBufferList(data));
            }
        }
    }

    private void finish(Exception ex) {
        open = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        CompletedCallback callback;
        synchronized (this) {
            if (closeReported) {
                return;
            }
            closeReported = true;
            callback = closedCallback;
        }
        if (callback != null) {
            callback.onCompleted(ex);
        }
    }

    private void sendFrame(int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(0x80 | payload.length);
        } else if (payload.length < 65536) {
            frame.write(0x80 | 126);
            frame.write(payload.length >>> 8);
            frame.write(payload.length & 0xFF);
        } else {
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) payload.length >>> shift) & 0xFF);
            }
        }
        byte[] mask = new byte[4];
        RANDOM.nextBytes(mask);
        frame.write(mask);
        for (int i = 0; i < payload.length; i++) {
            frame.write(payload[i] ^ mask[i % 4]);
        }
        synchronized (out) {
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    @Override
    public void send(String string) {
        try {
            sendFrame(0x1, string.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            finish(e);
        }
    }

    @Override
    public void setStringCallback(StringCallback callback) {
        stringCallback = callback;
    }

    @Override
    public void setDataCallback(DataCallback callback) {
        dataCallback = callback;
    }

    @Override
    public void setClosedCallback(CompletedCallback callback) {
        closedCallback = callback;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    /** Sends a normal close frame and closes the connection. */
    @Override
    public void close() {
        if (open) {
            try {
                sendFrame(0x8, new byte[]{0x03, (byte) 0xE8});
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        finish(null);
    }
}
