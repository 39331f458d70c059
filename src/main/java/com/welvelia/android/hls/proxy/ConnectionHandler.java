/*
 * Handles one accepted player socket on its own thread. run reads the HTTP request, parses its
 * path into a chunk url and binds the request to the program's session before anything is fetched.
 * Playlist answers are parsed so the listener hears of a master playlist's variants or of a layer,
 * while other resources are relayed as fetched and lead cypher key requests are answered from a
 * cached response. Failures map to bare status replies, and the finally block closes the socket,
 * then releases the request, then marks the context closed, whatever happened.
 */
package com.welvelia.android.hls.proxy;

import com.welvelia.android.hls.playlist.ChunkUrl;
import com.welvelia.android.hls.playlist.HttpFetcher;
import com.welvelia.android.hls.playlist.PlaylistException;
import com.welvelia.android.hls.playlist.StreamVariant;
import com.welvelia.android.hls.proxy.core.ProxyListener.ProxyEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpCookie;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Serves one player request: reads it, fetches the resource from its origin, rewrites playlists so
 * that their playlists and keys come back through the proxy, reports what it saw and writes the
 * answer.
 */
public class ConnectionHandler extends Thread {

	private final SessionManager manager;
	private final Socket socket;
	private final ProxyEventListener listener;

	public ConnectionHandler(SessionManager manager, Socket socket, ProxyEventListener listener) {
		super("HlsProxyConnection");
		this.manager = manager;
		this.socket = socket;
		this.listener = listener;
	}

	@Override
	public void run() {
		// The context is created before the try so that every catch and the finally block can
		// report against it, even when reading the request fails.
		ClientContext context = manager.createRequest(this);
		context.markCreated();
		try {
			HttpRequest request = new HttpRequest(socket.getInputStream());
			ChunkUrl url = ChunkUrl.parse(request.path);
			// Binding happens before the fetch because cookieHeader and the layer check both read
			// the context's session.
			manager.bindRequest(context, url.getProgramId());
			context.setMode(url);
			context.markAccessed();
			HlsResponse response;
			// Lead cypher key requests skip the origin and the URL_REQUEST event; the shared
			// cached key response is written as it is.
			if (url.isLeadCypherKey()) {
				response = HlsResponse.cachedKeyContext;
			} else {
				listener.onEventWithData(context, ProxyEvent.URL_REQUEST, url.getPath());
				String local = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
				response = HttpFetcher.fetch(url.getPath(), local, cookieHeader(context, url.getPath()), context);
				// Playlists are recognised by the path alone, so a playlist url without .m3u8 is
				// relayed without parsing.
				if (url.getPath().contains(".m3u8")) {
					response.parsePlaylist();
					// A non-empty variant list marks a master playlist, whose variants go out as
					// one event joined with ';', e.g. "v1;v2;". Otherwise a layer description is
					// reported only once the session's playlist has bandwidths, and only then is
					// the response reported too.
					if (!response.getSegments().isEmpty()) {
						StringBuilder variants = new StringBuilder();
						for (StreamVariant variant : response.getSegments()) {
							variants.append(variant).append(';');
						}
						listener.onEventWithData(context, ProxyEvent.GLOBAL_PLAYLIST_DESCRIPTION, variants.toString());
					} else if (response.getLayerDescription() != null && context.getSession().getPlaylist().getBandwidths().length > 0) {
						listener.onEventWithData(context, ProxyEvent.LAYER_DESCRIPTION, response.getLayerDescription());
						listener.onEventWithResponse(context, ProxyEvent.RESPONSE, response);
					}
				}
			}
			if (response == null) {
				writeStatus(404, "Not Found");
			} else {
				// Connection: close matches the close in finally. The writer's charset follows the
				// body: Latin-1 for BinaryResponse so each char goes out as its original byte,
				// UTF-8 otherwise.
				response.headers.put("Connection", "close");
				response.writeTo(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),
						response instanceof BinaryResponse ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8)));
				context.markWritten();
			}
		} catch (PlaylistException e) {
			listener.onEventWithData(context, ProxyEvent.HTTP_ERROR_CODE, String.valueOf(e.getErrorCode()));
			// A code of zero or below falls back to 502, so the status line always carries a
			// positive code.
			writeStatus(e.getErrorCode() > 0 ? e.getErrorCode() : 502, "Bad Gateway");
		} catch (EmptyPlaylistException e) {
			listener.onEventWithData(context, ProxyEvent.NO_LAYER_IN_GLOBAL_PLAYLIST, null);
			writeStatus(404, "Not Found");
		} catch (SessionNotFoundException | IOException e) {
			writeStatus(400, "Bad Request");
		} finally {
			// Closing comes before the release, so the session manager forgets the request only
			// once its socket is gone.
			close();
			manager.releaseRequest(context);
			context.markClosed();
		}
	}

	/** The session's cookies for the resource, as a Cookie header value. */
	private static String cookieHeader(ClientContext context, String path) {
		// Cookies are joined as name=value pairs separated by "; ", e.g. "a=1; b=2". No session or
		// no cookies yields an empty string, which is still passed to the fetch.
		StringBuilder header = new StringBuilder();
		try {
			List<HttpCookie> cookies = context.getSession().getCookies(path);
			for (HttpCookie cookie : cookies) {
				header.append(header.length() > 0 ? "; " : "").append(cookie.getName()).append('=').append(cookie.getValue());
			}
		} catch (SessionNotFoundException e) {
			// no session: no cookie
		}
		return header.toString();
	}

	private void writeStatus(int code, String message) {
		try {
			// An empty body with Content-Length 0 lets the player read the status without waiting
			// for more data.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1));
			out.write("HTTP/1.1 " + code + " " + message + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
			out.flush();
		} catch (IOException e) {
			// the player has gone
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
