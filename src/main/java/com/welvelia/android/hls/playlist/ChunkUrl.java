package com.welvelia.android.hls.playlist;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A proxy url is "/<programId>/<scheme>_<host>/<path>" for a chunk or "/<programId>/leadcypherkey"
 * for the key. For a chunk, path holds the rebuilt absolute url.
 */
public class ChunkUrl {
	
	private static Logger LOG = LoggerFactory.getLogger(ChunkUrl.class);
	
	/**
	 * Group 1 is the program id; group 2 starts at the slash before "http".
	 */
	private static final Pattern TS_URL_PATTERN = Pattern.compile("/(\\d+)(/http.*$)");
	private static final Pattern KEY_PATTERN = Pattern.compile("/(\\d+)/leadcypherkey");
	
	protected int programId;
	protected String url;
	protected String path;
	
	
	public int getProgramId() {
		return this.programId;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public String getPath() {
		return this.path;
	}
	
	
	public ChunkUrl(int programId, String url, String path) {
		this.programId = programId;
		this.url = url;
		this.path = path;
	}
	
	/**
	 * build a new ChunkUrl pointing to the given domain from an absolute chunk url
	 *
	 * @param path: absolute chunk url (eg: http://host/video/xxx.ts)
	 * @param domain: domain of the rebuilt url
	 * @param programId: program id inserted in the rebuilt url
	 * @return ChunkUrl or null if the url can't be parsed
	 */
	public static ChunkUrl fromParts(String path, String domain, int programId) {
		ChunkUrl u = null;
		try {
			int delimPoint = path.indexOf("://");
			int slashPos = path.indexOf("/", delimPoint+3);
			String url = "http://"+domain+"/"+programId+"/"+path.substring(0, delimPoint)+"_"+path.substring(delimPoint+3, slashPos)+path.substring(slashPos);
			u = new ChunkUrl(programId, url, path);
		} catch(Exception ex) {
			// malformed url: null is returned
		}
		return u;
	}
	
	public boolean isLeadCypherKey() {
		return path.equals("leadcypherkey");
	}
	
	/**
	 * parse URL to build new ChunkUrl instance
	 * 
	 * @param url: url holding the program id and the encoded chunk url
	 * @return ChunkUrl
	 * @throws MalformedURLException if the url is null or doesn't match the expected forms
	 */
	public static ChunkUrl parse(String url) throws MalformedURLException {
		if(url == null) throw new MalformedURLException(url + " is null ");

		ChunkUrl result;
		
		Matcher keyMatcher = KEY_PATTERN.matcher(url);
		Matcher tsMatcher;
		
		// The key form is tested first, so a url fitting both forms is read as the key.
		if (keyMatcher.find()) {
			int programId = Integer.parseInt(keyMatcher.group(1));
			String path = "leadcypherkey";
			result = new ChunkUrl(programId, url, path);
		} else {
			tsMatcher = TS_URL_PATTERN.matcher(url);		
			if (!tsMatcher.find()) {
				throw new MalformedURLException(url + " does not match " + TS_URL_PATTERN.pattern());
			}		
			// The digits are not bounded, so more than an int holds makes parseInt throw
			// NumberFormatException rather than MalformedURLException.
			int programId = Integer.parseInt(tsMatcher.group(1));
			
			String chunkUrl = tsMatcher.group(2);
			int slash1, uscore1, slash2, protocolSeperator, domainSeperator;
			protocolSeperator =(slash1 = chunkUrl.indexOf("/", 0)+1);
			domainSeperator = uscore1 = chunkUrl.indexOf("_", slash1);
			slash2 = chunkUrl.indexOf("/", uscore1);
			if (uscore1 < 0 || slash2 < 0) throw new MalformedURLException(url + " does not match " + TS_URL_PATTERN.pattern());
			
			String actualUrl = chunkUrl.substring(protocolSeperator, domainSeperator)+"://"+chunkUrl.substring(domainSeperator+1, slash2)+chunkUrl.substring(slash2);
			result = new ChunkUrl(programId, url, actualUrl);
		}
		return result;
	}
	
	/**
	 * A relative uri is resolved against the referer's directory. For example, "b.ts" with referer
	 * "/live/x/index.m3u8" gives "/live/x/b.ts". Returns null if any step throws.
	 */
	public static String buildUrl(String uri, String protocol, String refererPath, String domain){
		String u = null;
		try{
			// relative uri: prefix it with the referer's directory
			if(!uri.startsWith("/")){
				String basePath = basePath(refererPath);
				uri = basePath+"/"+uri;

			}
			u = protocol+"://"+domain+uri;
		}catch(Exception ex){
		}
		return u;
	}
	
	/**
	 * Drops the last segment and empty parts: "//a//b/c" gives "/a/b", and a one-segment path
	 * gives "".
	 */
	private static String basePath(String rpath){
		String path = "";
		String[] parts = rpath.split("/");
		parts[parts.length-1] = null;
		for(String part:parts){
			if(TextUtils2.isBlank(part)) continue;
			path += "/"+part;
		}
		return path;
	}
	
	/**
	 * Extract segment number from chunk url 
	 *
	 * @param url: url string 
	 * @return segment number
	 */
	public static int parseSegmentNumber(String url) {
		// Widens backwards up to 9 characters before the first ".ts" and keeps the last value that
		// parsed. For example, "seg_00123.ts" gives 123. Returns -1 if there is no ".ts" or no
		// digit right before it.
		int segment = -1;
		int chunkExtPos = url.indexOf(".ts");
		if (chunkExtPos != -1) {
			for (int i = 1; i < 10 && i <= chunkExtPos; i++) {
				try {
					segment = Integer.valueOf(url.substring(chunkExtPos - i, chunkExtPos));								
				} catch (NumberFormatException e) {
					break;
				}
			}
		}
		return segment;
	}
}
