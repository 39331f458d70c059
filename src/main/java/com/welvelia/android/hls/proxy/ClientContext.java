/*
 * Holds the per-request state of one player connection: the session id it was built with, the
 * request's ChunkUrl (its mode) and timestamps for creation, access, write and close. It finds its
 * ClientSession through the SessionManager given to its constructor. getSessionId returns the id
 * of that session when the lookup succeeds, and otherwise the program id of the mode, so setMode
 * should run before a fallback is needed.
 */
package com.welvelia.android.hls.proxy;

import com.welvelia.android.hls.playlist.ChunkUrl;

public class ClientContext {

	private ChunkUrl mode;
	public int sessionId = -1;
	private long createdAt;
	private long accessedAt;
	private long writtenAt;
	private long closedAt;

	public ClientSession getSession() throws SessionNotFoundException {
		return manager.getSessionForRequest(this);
	}

	private SessionManager manager;

	private static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ClientContext.class);

	public ClientContext(SessionManager manager, int sessionId) {
		this.sessionId = sessionId;
		this.manager = manager;
	}

	/**
	 * Returns 0 when the lookup fails and no mode has been set. toString prints the constructor's
	 * sessionId field, which can differ from the value returned here.
	 */
	public int getSessionId() {

		int id = 0;

		try {
			id = this.getSession().sessionId;

		} catch (SessionNotFoundException exception) {
			LOG.warn("Session lookup failed for " + this, exception);
			if (mode != null) {
				// The session id is the program id the request's url carries.
				id = mode.getProgramId();
			}
		}

		return id;
	}

	public void setMode(ChunkUrl newMode) {
		this.mode = newMode;		
	}
	
	public ChunkUrl getMode() {
		return this.mode;
	}
	
	@Override
	public String toString() {
		
		return ClientContext.class.getSimpleName() + "={id" + this.sessionId + "}";
	}

	public void markCreated() {
		createdAt = System.currentTimeMillis();
	}

	public void markAccessed() {
		// HlsResponse stamps EXT-X-MEDIA-SEQUENCE readings with getAccessedAt, so that stamp reads
		// 0 until this has been called.
		accessedAt = System.currentTimeMillis();
	}

	public long getAccessedAt() {
		return accessedAt;
	}

	public void markWritten() {
		writtenAt = System.currentTimeMillis();
	}
	public void markClosed() {
		closedAt = System.currentTimeMillis();
	}
	

}
