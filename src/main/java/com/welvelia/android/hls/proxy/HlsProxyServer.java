/*
 * Runs the local HLS proxy as a thread. The constructor binds a ServerSocket, and run accepts
 * player connections, giving each socket, the shared SessionManager and this object as event
 * listener to a new ConnectionHandler thread. buildUrl creates a session and returns a proxy URL
 * that carries its id. The two event callbacks update that session's VariantTracker, move cookies
 * between the response and the session, and rewrite the media sequence. Each event then goes to
 * the one registered ProxyListener on its own thread. shutdown sets the CLOSED state before
 * closing the socket, so that run's loop ends instead of accepting again.
 */
package com.welvelia.android.hls.proxy;

import com.welvelia.android.hls.proxy.core.ProxyListener;
import com.welvelia.android.hls.proxy.core.ProxyListener.ProxyEvent;
import com.welvelia.android.hls.proxy.core.ProxyServer;
import com.welvelia.android.hls.playlist.ChunkUrl;
import com.welvelia.android.hls.playlist.SegmentInfo;
import com.welvelia.android.hls.playlist.StreamVariant;
import com.welvelia.android.hls.playlist.TextUtils2;
import com.welvelia.android.hls.playlist.VariantTracker;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HlsProxyServer extends Thread implements ProxyServer, ProxyEventListener {

	private int port = 4001;

	private ServerSocket serverSocket = null;
	private SessionManager sessionManager;
	private static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(HlsProxyServer.class);

	private enum ServerState {
		CLOSED, INIT
	};

	private ServerState state;
	ProxyListener listener;

	/**
	 * Tries the requested port and then each next port. Starting from 4001 it tries 4001 through
	 * 4101. A failure on 4101 raises this.port to 4102, which passes the limit (the parameter port
	 * plus 100), so that BindException is rethrown. Other IOExceptions propagate at once. setState
	 * fires an event on every attempt, but no listener can be registered yet.
	 */
	public HlsProxyServer(int port) throws IOException {
		this.port = port;
		this.sessionManager = new SessionManager();

		// Let bind on another port if 1st is already used, but do not search port with no limit ...
		// Range port search is limited to 100 ports above.
		while (serverSocket == null) {
			try {
			setState(ServerState.INIT);
		    serverSocket = new ServerSocket(this.port);
			} catch (BindException e) {	
			this.port++;
			serverSocket = null;
			if (port + 100 < this.port)
				throw e;
			}
		}
	}

	public HlsProxyServer() throws IOException {
		this(4001);
	} 

	/**
	 * Passes a null context, which is safe only because state events fall through to the default
	 * case in onEventWithData.
	 */
	private void setState (ServerState newState) {
		this.state = newState;
		onEventWithData (null, ProxyEvent.PROXY_STATE_CHANGE, this.state.name());
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void shutdown() {
		try {
			// Interrupting does not unblock a blocking accept, but closing the socket does. CLOSED
			// is set first so that run treats the resulting IOException as a stop. Every exception
			// here is swallowed.
			this.interrupt();
			this.setState(ServerState.CLOSED);
			serverSocket.close();
			sessionManager.closeAll();
		} catch (Exception ex) {
			// ignored
		}

	}

	@Override
	public String buildUrl(String mode, String entrypoint, boolean playable, boolean remote, int minBitrate, int maxBitrate) {

		ClientSession session = sessionManager.createSession(playable, remote, minBitrate, maxBitrate);			
		// Uses the port that was actually bound, which can be above the one requested when that
		// port was busy.
		String baseUrl = mode + ":" + this.port;

		ChunkUrl chunkUrl = ChunkUrl.fromParts(entrypoint, baseUrl, session.sessionId);
		return chunkUrl.getUrl();
	}

	@Override
	public void run() {

		// An IOException from accept outside shutdown is dropped, and the loop goes on accepting.
		while (this.state != ServerState.CLOSED) {

			try {
				Socket playerSocket = serverSocket.accept();				
				onEventWithData (null, ProxyEvent.PROXY_INCOMING_PLAYER_CONNECTION, "New incoming Player connection on " + port);
				ConnectionHandler handler = new ConnectionHandler(sessionManager, playerSocket, this);
				handler.start();
			} catch (IOException ex) {
				if (this.state == ServerState.CLOSED) { 
					// ignore exception
					break;
				}
			}
		}

	}

	/**
	 * Only one listener is kept. removeListener clears it whatever argument it is given.
	 */
	@Override
	public void addListener(ProxyListener listener) {
		this.listener = listener;
	}

	@Override
	public void removeListener(ProxyListener listener) {
		this.listener = null;
	}

	/**
	 * Only the cases that touch the session dereference context, so server-level events may pass
	 * null. For LAYER_DESCRIPTION the tracker is first advanced by applyLayerDescription. If
	 * shouldSwitch then agrees, a BANDWIDTH_CHANGED event with the current bandwidth is fired
	 * recursively, and the listener receives the description text in place of the SegmentInfo.
	 * HTTP_ERROR_CODE data must be a String, so "404" becomes "HTTP error 404".
	 */
	@Override
	public void onEventWithData (ClientContext context, ProxyEvent ev, Object data) {
		VariantTracker pl = null;
		SegmentInfo desc;
		switch (ev) {

		case GLOBAL_PLAYLIST_DESCRIPTION:
			updateGlobalPlaylist (context, (String)data);
			break;
		case LAYER_DESCRIPTION:
		if (data instanceof SegmentInfo)
		{
			desc = (SegmentInfo) data;
			String msg = applyLayerDescription (context, desc);
			data = msg;
			try {
				pl = context.getSession().getPlaylist();
				if (pl.shouldSwitch(desc))
				{
					onEventWithData(context, ProxyEvent.BANDWIDTH_CHANGED, Integer.valueOf(pl.getCurrentBandwidth()));
				}
			} catch (SessionNotFoundException noSession) {
				// session already closed, inform nobody
			}
		}
			break;
		case URL_REQUEST:
			try {
				pl = context.getSession().getPlaylist();
				pl.selectByPath((String)data);
			} catch (SessionNotFoundException noSession) {
				// session already closed, inform nobody
			}
			break;
		case HTTP_ERROR_CODE:
			data = String.format("HTTP error %s", (String)data);
			break;

			default:
				;
		}

		// Every event starts its own thread, so listeners can receive events out of order and from
		// several threads at once. listener is read again inside run, so a removal in between
		// drops the event.
		if (this.listener != null) {
			final ProxyEvent event = ev;
			final Object eventData = data;
			Thread fireOnHLSProxyEvent = new Thread("fireOnHLSProxyEvent_" + event.name()) {
				public void run() {
					if (listener != null)
						listener.onEvent(event, eventData);
				}
			};
			fireOnHLSProxyEvent .start();
		}

	}

	/**
	 * A RESPONSE event asks the tracker for a switch index based on response.updated. Other events
	 * keep it at -1, so those only move cookies.
	 */
	@Override
	public void onEventWithResponse(ClientContext context, ProxyEvent ev, HlsResponse response) {

		try {

			ClientSession session = context.getSession();

			int newStartIndex = -1;

			switch (ev) {

			case RESPONSE:

				VariantTracker pl = session.getPlaylist();
				newStartIndex =  pl.computeSwitchIndex (response.updated);

				break;

				default:
					;
			}

			// Save remote cookie in session, or give session cookie if exists
			String[] c = response.getHeaderValues("Set-Cookie");
			// Upstream Set-Cookie values replace the session's cookies. Without them, the
			// session's cookies are added to the response, which needs getMode to be non-null in
			// that branch.
			if (c != null)
				session.setCookies(c);
			else { 
				List<HttpCookie> cookies = session.getCookies(context.getMode().getPath());
				if (cookies != null && cookies.size() > 0)
				{	 
					for (HttpCookie cookie: cookies)
						response.setHeader("Set-Cookie", cookie.toString());
				}
			}	

			// The media sequence and the tracker's segment info change only for playable sessions,
			// and only when a switch index was found.
			if (session.isPlayable() && newStartIndex != -1) {

				response.setMediaSequence(newStartIndex);


				// 2. Store new layer infos

				session.getPlaylist().updateSegmentInfo(response.layerDescription);

				String.format("%s > newStartIndex=%d", session.getPlaylist().describePrevious("LAYER UPDATED    :"), Integer.valueOf(newStartIndex));

				onEventWithData (context, ProxyEvent.PROVIDED_LAYER_DESCRIPTION, session.getPlaylist().getCurrentDescription());

			}

		} catch (SessionNotFoundException noSession) {
			// session already closed, inform no one
		}

	}

	/**
	 * data is a semicolon-separated list of variant attribute strings, and blank entries are
	 * skipped, so "A;;B" yields two variants. A missing session discards the parsed list.
	 */
	private void updateGlobalPlaylist (ClientContext context, String data) {
		
		StreamVariant  global = new StreamVariant();
		String[] lines = data.split(";");
		Collection<StreamVariant> allLayers = new ArrayList<StreamVariant>(lines.length);
		for (String line: lines) {
			
			if (TextUtils2.isBlank(line))
				continue;
			
			StreamVariant layer = StreamVariant.parseAttributes(line);
			allLayers.add(layer);
		} 
		
		try {
			VariantTracker tracker = context.getSession().getPlaylist();
			tracker.setVariants(allLayers);
			
		} catch (SessionNotFoundException noSession) {
			// session already closed, inform no one
		}
		
	}

	/**
	 * Always returns the description text, even when the session is gone and the tracker was not
	 * advanced.
	 */
	private String applyLayerDescription (ClientContext context, SegmentInfo desc) {

		try {
			
			ClientSession session = context.getSession();
			VariantTracker tracker = session.getPlaylist();
			String oldDescDebug = tracker.describeChange("LAYER_DESCRIPTION:", desc);
			if (!TextUtils2.isBlank(oldDescDebug)) {
			}
			// 1. Update playlist bandwidth if necessary

			tracker.advance(desc);

		} catch (SessionNotFoundException noSession) {
			// session already closed, inform no one
		}

		
		return desc.describe();
	}


	/**
	 * Returns null when the entry point is not a well-formed URL.
	 */
	@Override
	public int[] getLayerIndexes(String entryPoint) {
		int[] indexes = null;
		try {
			indexes = sessionManager.getSessionForUrl(entryPoint).getPlaylist().getBandwidths();
		} catch (MalformedURLException e) {		
		}
		return indexes;
	}

}
