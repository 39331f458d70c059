/*
 * Header map that parses an HTTP header block from a stream and writes it back as text. The first
 * value for each name lives in the map itself. A differing second value goes in setCookieHeaders,
 * which keeps one extra value per name; in parse, only repeated Set-Cookie names get there.
 * Removal clears a name from both maps.
 */
package com.welvelia.android.hls.playlist;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class HttpHeaders extends HashMap<String, String> {
	
	private static final long serialVersionUID = 1L;
	
	private static Logger LOG = LoggerFactory.getLogger(HttpHeaders.class);
	
	/**
	 * Second values belong to this instance only.
	 */
	private HashMap<String, String> setCookieHeaders;
	
	{
		setCookieHeaders = new HashMap<String, String>();
	}

	public HttpHeaders() {
		super();
	}
	
	@Override
	public String remove(Object key) {
		return removeHeader(key);
	}
	
	/**
	 * A first value, or a repeat with the same value, goes in the map. A different repeat replaces
	 * any earlier extra value, so a third value overwrites the second.
	 */
	public void addHeader(String key, String value) {
		if (getHeaderValue(key) != null && !getHeaderValue(key).equals(value)) {
			setCookieHeaders.put(key, value);
		} else {
			put(key, value);
		}
	}
	
	public String removeHeader(Object key) {
		String value = super.remove(key);
		setCookieHeaders.remove(key);
		return value;
	}
	
	public String getHeaderValue(String key) {
		return get(key);
	}
	
	public String getSetCookie(String key) {
		return setCookieHeaders.get(key);
	}
	
	/**
	 * Stops at the blank line ending the headers or at end of stream. Lines without a colon are
	 * skipped, and repeats of names other than Set-Cookie are dropped.
	 */
	public void parse(InputStream inStream) throws IOException {
		String headerLine = null;
		while ((headerLine = LineReader.readLine(inStream)) != null) {
			if (headerLine.length() == 0) {
				break; // Last header just before headers ending
			}
			int posValue = headerLine.indexOf(':');
			if(posValue!=-1){
				String key = headerLine.substring(0, posValue).trim();
				String value = headerLine.substring(posValue + 1, headerLine.length()).trim();
				if (get(key) != null) {
					if (key.contains("Set-Cookie")) {
						setCookieHeaders.put(key, value);
					}
				} else {
					put(key, value);
				}
			}
		}
	}
	
	public String getHeaderLine(String sep) {
		return serializeExcluding(sep, (String[])null);
	}
	
	/**
	 * Each entry is prepended, so output runs in reverse map order. It ends with the initial sep,
	 * which leaves a blank line after the last header. The extra value is emitted right after its
	 * primary one. Exclusion matches names exactly, case included.
	 */
	public String serializeExcluding(String sep, String[] excludedHeaderFields) {
		String headerStr = sep;
		for (Map.Entry<String, String> entry : this.entrySet()) {
			if (excludedHeaderFields != null) {
				boolean isExcluded = false;
				for (String excludedHF : excludedHeaderFields) {
					if(excludedHF.equals(entry.getKey())) {
						isExcluded = true;
					}
				}
				if(isExcluded) {
					continue;
				}
			}
			
			if ( !setCookieHeaders.isEmpty() && setCookieHeaders.containsKey(entry.getKey()) ) {
				headerStr = entry.getKey() + ": " + setCookieHeaders.get(entry.getKey()) + sep + headerStr;
			}
			headerStr = entry.getKey() + ": " + entry.getValue() + sep + headerStr;
		}
		return headerStr;
	}
}
