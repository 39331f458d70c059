/*
 * Holds one client's playback state: a VariantTracker created with every session, its cookies,
 * status flags and a bitrate window. The five-argument constructor delegates to the id-only one so
 * the tracker always exists, then replaces the defaults (playable, not remote, 800000 to 2000000
 * bps). Cookies taken from upstream Set-Cookie headers are parsed here and handed to
 * SessionManager.saveCookies. When none have been set, getCookies loads them from SessionManager
 * by path and keeps that result for later calls.
 */
package com.welvelia.android.hls.proxy;

import com.welvelia.android.hls.playlist.VariantTracker;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

public class ClientSession {

	public int sessionId = -1;
	private VariantTracker playlist;
	private List<HttpCookie> cookies = null;
	private boolean playable = true;
	private boolean ended = false;
	private boolean blocked = false;
	private boolean remote = false;
	/**
	 * The window is in bits per second. HlsResponse.buildPlaylist applies it only to remote
	 * sessions and includes both ends, so 1500000 is kept and 2500000 is dropped.
	 */
	private int minBitrate = 800 * 1000;
	private int maxBitrate = 2000 * 1000;
	private static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ClientSession.class);

	public ClientSession(int sessionId)
	{
		this.sessionId = sessionId;
		this.playlist = new VariantTracker();
	}

	public ClientSession(boolean playable, boolean remote, int minBitrate, int maxBitrate, int sessionId) {
		this(sessionId);
		
		this.playable = playable;
		this.remote = remote;
		this.minBitrate = minBitrate;
		this.maxBitrate = maxBitrate;

	}

	@Override
	public String toString() {
		
		return ClientSession.class.getSimpleName() + "={id" + this.sessionId + "}";
	}

	public  VariantTracker getPlaylist () {
		
		return this.playlist;		
	}

	public void setCookies (String[] value) {

		// Earlier cookies are replaced, not merged. Lines that do not parse are skipped, so the
		// stored list can be empty.
		cookies = new ArrayList<HttpCookie>();

		for (int i = 0; i < value.length; i++)
		{
			HttpCookie cookie = parseCookie (value[i]);	
			if (cookie != null)
				cookies.add(cookie);
		}

		SessionManager.saveCookies (this.cookies);

	}	

	/**
	 * Returns null for a null line, for a line that yields no cookie, or when HttpCookie.parse
	 * throws a runtime exception. When a line holds several cookies, only the first is kept.
	 */
	private static HttpCookie parseCookie(String line)  {
		HttpCookie outputCookie = null;
		try {
			if (line == null)
				return null;

			List<HttpCookie> cookies =  HttpCookie.parse(line);
			
			if (cookies.size() == 0) {
				return null;
			}
			else
				outputCookie = (cookies.size() == 1) ? cookies.get(0) : cookies.get(0);
		} catch (RuntimeException e) {
			outputCookie = null;
		}

		return outputCookie;

	}
	public List<HttpCookie> getCookies (String path) {
		// A stored list, even an empty one, is returned as it is, and path is then ignored.
		if (cookies != null) 
			return this.cookies;



		cookies = SessionManager.getCookies(path);
		return cookies;
	}

	public boolean isPlayable() {
		return this.playable;
	}
	public boolean isEnded() {
		
		return this.ended;
	}

	public boolean isBlocked() {
		return this.blocked;
	}
	
	public boolean isRemote() {
		return this.remote;
	}
	public int getMinBitrate() {
		return this.minBitrate;
	}

	public int getMaxBitrate() {
		return this.maxBitrate;
	}

}
