/*
 * Keeps client sessions keyed by program id and tracks client requests. A request is created with
 * its connection and stays in requests until bindRequest moves it under a session; later it is
 * released or cancelled. A static cookie store, shared by every instance, holds each batch of
 * server cookies under the millisecond it was saved. Batches are dropped when their cookies expire
 * or are received again.
 */
package com.welvelia.android.hls.proxy;

import android.net.Uri;

import com.welvelia.android.hls.playlist.ChunkUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class SessionManager {
	
	private static Logger LOG = LoggerFactory.getLogger(SessionManager.class);
	
	private long startTime;
	
	private HashMap<Integer, ClientSession> sessionsById;
	private Vector<ClientContext> requests;
	private HashMap<ClientContext, ClientSession> requestSessions;
	private HashMap<ClientContext, ConnectionHandler> requestUrls;
	
	private static HashMap<Long, List<HttpCookie>> cookieStore = new HashMap<Long, List<HttpCookie>>();
	
	private Object lock = new Object();
	
	public SessionManager() {
		startTime = System.currentTimeMillis();
		
		sessionsById = new HashMap<Integer, ClientSession>();
		requests = new Vector<ClientContext>();
		requestSessions = new HashMap<ClientContext, ClientSession>();
		requestUrls = new HashMap<ClientContext, ConnectionHandler>();
	}
	
	public ClientSession createSession(boolean cypherMode, boolean proxyMode, int startPlaying, int startBuffering) {
		// The program id is the millisecond count since construction, cast to int. Sessions
		// created in the same millisecond share an id, and the later one replaces the earlier in
		// sessionsById.
		int programId = elapsedTime();
		
		// prepare HLS session
		ClientSession session = new ClientSession(cypherMode, proxyMode, startPlaying, startBuffering, programId);
			
		sessionsById.put(programId, session);

		return session;
	}
	
	private synchronized int elapsedTime() {
		return (int)(System.currentTimeMillis() - startTime);
	}
	
	public ClientContext createRequest(ConnectionHandler connexion) {
		int requestId = elapsedTime();
		ClientContext context = new ClientContext(this, requestId);
		requests.add(context);
		requestUrls.put(context, connexion);
		return context;
	}
	
	public static void saveCookies(List<HttpCookie> serverCookies) {
		List<Long> idsToDelete = new ArrayList<Long>();
		// Ids are only collected here and removed after the loop, so keySet is not changed while
		// it is iterated.
		storeLoop:
		for (Long storeId : cookieStore.keySet()) {
			long age = (System.currentTimeMillis()-storeId)/1000;
			for (HttpCookie storeCookie : cookieStore.get(storeId)) {
				// Max-age -1 means no limit. Otherwise a cookie older, in whole seconds, than its
				// max-age marks its whole batch for deletion, possibly more than once, which
				// removal tolerates.
				if ( storeCookie.getMaxAge() != -1 && storeCookie.getMaxAge() < age ) {
					idsToDelete.add(storeId);
					continue;
				}
				for (HttpCookie serverCookie : serverCookies) {
					// Name, domain and path must each be equal ignoring case, or both be null.
					if ( ( (serverCookie.getName() != null && serverCookie.getName().equalsIgnoreCase(storeCookie.getName()))
							|| (serverCookie.getName() == null && storeCookie.getName() == null) )
							&& ( (serverCookie.getDomain() != null && serverCookie.getDomain().equalsIgnoreCase(storeCookie.getDomain()))
							|| (serverCookie.getDomain() == null && storeCookie.getDomain() == null) )
							&& ( (serverCookie.getPath() != null && serverCookie.getPath().equalsIgnoreCase(storeCookie.getPath()))
							|| (serverCookie.getPath() == null && storeCookie.getPath() == null) ) ) {
						// same cookie received again: drop the stored entry
						idsToDelete.add(storeId);
						continue storeLoop;
					}
				}
			}
		}
		for (Long idToDelete : idsToDelete) {
			cookieStore.remove(idToDelete);
		}
		// The new batch is keyed by the current time, so two saves in the same millisecond keep
		// only the second.
		cookieStore.put(System.currentTimeMillis(), serverCookies);
	}
	
	public static List<HttpCookie> getCookies(String chunkUrl) {
		Uri uri = Uri.parse(chunkUrl);
		List<HttpCookie> cookiesToSend = new ArrayList<HttpCookie>();
		List<Long> idsToDelete = new ArrayList<Long>();
		for (Long id : cookieStore.keySet()) {
			long age = (System.currentTimeMillis()-id)/1000;
			for (HttpCookie cookie : cookieStore.get(id)) {
				if ( cookie.getMaxAge() != -1 && cookie.getMaxAge() < age ) {
					idsToDelete.add(id);
					continue;
				}
				// A cookie is sent when its domain is null or matches the host, and its path is
				// null or a prefix of the URL path. An expired cookie is skipped, though others
				// from its batch may already be in the list.
				if ( (cookie.getDomain() == null || hostMatchesDomain(uri.getHost(), cookie.getDomain())) 
						&& (cookie.getPath() == null || uri.getPath().startsWith(cookie.getPath())) ){
					cookiesToSend.add(cookie);
				}
			}
		}
		for (Long idToDelete : idsToDelete) {
			cookieStore.remove(idToDelete);
		}
		return cookiesToSend;
	}
	
	private static boolean hostMatchesDomain(String host, String domain) {
		if (host == null) {
			return false;
		}
		// One leading dot is dropped, so ".d" and "d" behave alike. Host d or any host ending in
		// ".d" matches; a host merely ending in the letters of d does not.
		String d = (domain.startsWith(".") ? domain.substring(1) : domain).toLowerCase(Locale.ROOT);
		if (d.length() == 0) {
			return false;
		}
		String h = host.toLowerCase(Locale.ROOT);
		return h.equals(d) || h.endsWith("." + d);
	}
	
	/**
	 * A request still in requests was never bound, so only a bound request is removed from
	 * requestSessions. The connection entry is dropped in both cases.
	 */
	public void releaseRequest(ClientContext context) {
		if(requests.contains(context)) {
			requests.remove(context);
		} else {
			if(requestSessions.containsKey(context)) {
				requestSessions.remove(context);
			}
		}
		requestUrls.remove(context);
	}
	
	public void bindRequest(ClientContext request, int programId) {
		// Shares lock with getSessionForRequest. If programId names no session, the request ends
		// up in neither requests nor requestSessions.
		synchronized (lock) {
			requests.remove(request);
			ClientSession session = sessionsById.get(programId);
			if(session != null) {
				requestSessions.put(request, session);
			}
		}
	}
	
	public ClientSession getSessionForUrl(String url) throws MalformedURLException {
		ChunkUrl chunkUrl = ChunkUrl.parse(url); 
		return sessionsById.get(chunkUrl.getProgramId());
	}
	
	public ClientSession getSessionForRequest(ClientContext request) throws SessionNotFoundException {
		synchronized (lock) {
			
			if(!requestSessions.containsKey(request)) {
				throw new SessionNotFoundException("Unable to find associated session context for (requestId="+request.sessionId+")");
			}
			return requestSessions.get(request);
		}
	}
	
	private void cancelRequest(ClientContext request) {
		if(request != null) {
			try {
				ConnectionHandler conn = requestUrls.get(request);
				if(conn != null) {
					conn.close();
				}
			} catch(Exception ex) {

			}
			this.releaseRequest(request);
		}
	}
	
	private void closeSession(ClientSession session) {
		if(session != null) {
			// Iterates over a copy because cancelRequest removes entries from requestSessions.
			for(ClientContext context : new ArrayList<ClientContext>(requestSessions.keySet())) {
				if(requestSessions.get(context) == session) {
					this.cancelRequest(context);
				}
			}
			sessionsById.remove(session);
		}
	}
	
	public void closeAll() {
		for(Integer sessionId : sessionsById.keySet()) {
			this.closeSession(sessionsById.get(sessionId));
		}
		sessionsById.clear();
		for(ClientContext request : new ArrayList<ClientContext>(requests)) {
			this.cancelRequest(request);
		}
		this.requests.clear();
	}
	
	
}
