/*
 * Turns an upstream HTTP response into the text replayed to the player through the proxy. The
 * constructor records the status line and the request URL's parts in RequestHeaders, copies the
 * headers and decodes the body to a String. parsePlaylist then passes every body line through
 * rewriteLine. That method points URLs at the local proxy with the session id, resolves relative
 * paths against the request, and fills layerDescription with segment indexes, target duration and
 * media sequence. Master playlists are then rebuilt by buildPlaylist using the session's filters.
 * serialize recomputes Content-Length and joins the status line, headers and body.
 */
package com.welvelia.android.hls.proxy;

import com.welvelia.android.hls.playlist.ChunkUrl;
import com.welvelia.android.hls.playlist.HttpFetcher;
import com.welvelia.android.hls.playlist.HttpHeaders;
import com.welvelia.android.hls.playlist.MediaRenditionTag;
import com.welvelia.android.hls.playlist.PlaylistException;
import com.welvelia.android.hls.playlist.SegmentInfo;
import com.welvelia.android.hls.playlist.StreamVariant;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.StringTokenizer;

public class HlsResponse {

	protected RequestHeaders requestInfo;
	/**
	 * Shared by every response and session. It is only written inside the HlsResponse.class lock,
	 * together with cachedKeyContext, so each distinct key URI is fetched once until another URI
	 * replaces it.
	 */
	public static String cachedKeyUri = null;
	public static HlsResponse cachedKeyContext = null;
	public int mediaSequence = -1;
	private static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(HlsResponse.class);
	protected String body = null;
	protected HttpHeaders headers;
	protected ClientContext session;
	/**
	 * HlsProxyServer reads this to compute the switch index for a RESPONSE event.
	 */
	public boolean updated = false;
	public SegmentInfo layerDescription;
	/**
	 * False until the first relative segment line: that line's number becomes startIndex, and each
	 * later one overwrites endIndex.
	 */
	private boolean startIndexSet = false;

	protected Collection<StreamVariant> segments = null;
	protected Collection<MediaRenditionTag> mediaTags = null;

	public HlsResponse(byte[] body, int bodyLength, int responseCode, String responseMessage, HttpHeaders headers,
			URL requestUrl, String localProxyAddress, ClientContext session) throws IOException {

		this.session = session;
		if (requestInfo == null)
			requestInfo = new RequestHeaders();
		this.setStatusLine(responseCode, responseMessage);

		this.setRequestInfo(requestUrl, localProxyAddress);

		if (this.headers == null)
			this.headers = (HttpHeaders) headers.clone();

		this.setBody(null, body, bodyLength);
	}

	protected void setStatusLine(int code, String message) {

		final int HTTP_MAJOR_VERSION = 1;
		final int HTTP_MINOR_VERSION = 1;
		// For example, code 200 with message OK gives "HTTP/1.1 200 OK".
		requestInfo.statusLine = String.format("HTTP/%d.%d %s %s", HTTP_MAJOR_VERSION, HTTP_MINOR_VERSION, Integer.valueOf(code),
				message);

	}

	protected void setRequestInfo(URL request, String localProxyAddress) {

		String query = (request.getQuery() != null) ? request.getPath() + "?" + request.getQuery() : request.getPath();
		requestInfo.queryString = query;
		String host = request.getHost();
		if (request.getPort() != -1)
			host += ":" + request.getPort();

		requestInfo.hostString = host;
		requestInfo.protocolString = request.getProtocol();
		requestInfo.localProxyString = localProxyAddress;

	}

	public void setHeader(String key, String value) {
		this.headers.addHeader(key, value);
	}

	/*
	 * String[] is returned, even if only one value is needed (cookies: 0..n)
	 */
	public String[] getHeaderValues(String headerKey) {
		String[] headers = null;
		String content1, content2;
		content1 = this.headers.getHeaderValue(headerKey);
		content2 = this.headers.getSetCookie(headerKey);
		// A getSetCookie value is counted only when getHeaderValue also found one, so with
		// content1 null the result is null even if content2 is set.
		int count = (content1 != null) ? (content2 != null) ? 2 : 1 : 0;

		headers = (count == 0) ? null : new String[count];
		if (count > 0) {
			headers[0] = content1;
			if (count > 1)
				headers[1] = content2;
		}
		return headers;
	}

	public String toString() {
		return this.serialize();
	}

	public String serialize() {

		// Called first so that Content-Length matches the current body.
		this.updateHeaders();

		String response = this.requestInfo.statusLine + "\r\n";

		response += this.headers.getHeaderLine("\r\n");

		if (this.body != null) {
			if (this.headers.getHeaderValue("Transfer-Encoding") != null) {
				if (this.headers.getHeaderValue("Transfer-Encoding").contains("chunked")) {
					// The body goes out as one chunk: its byte length in hex, CRLF, the body,
					// CRLF, "0", and two CRLFs. A 26-byte body starts "1a". BinaryResponse bodies
					// are measured in ISO-8859-1 bytes, all others in UTF-8. With a
					// Transfer-Encoding that is not chunked, no body is appended.
					response += Integer.toHexString(this.body.getBytes(this instanceof BinaryResponse ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8).length) + "\r\n" + this.getBody()
							+ String.format("%s0%s%s", "\r\n", "\r\n", "\r\n");
				}
			} else {
				response += this.getBody();
			}
		}

		return response;
	}

	protected String getBody() {
		return this.body;
	}

	protected void updateHeaders() {

		// Set Content-Length unless the response is chunked
		if (this.headers.getHeaderValue("Transfer-Encoding") == null) {
			// The old Content-Length is removed before the recomputed byte count is put. body must
			// be non-null here.
			this.headers.removeHeader((Object) "Content-Length");
			this.headers.put("Content-Length", String.valueOf(this.body.getBytes(this instanceof BinaryResponse ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8).length));
		}

		if (this.headers.getHeaderValue("Connection") != null) {
		}
	}

	/**
	 * A null writer writes nothing.
	 */
	public void writeTo(BufferedWriter out) throws IOException {
		if (out != null) {
			out.write(this.serialize());
			out.flush();
		}
	}

	protected void setBody(String toAppend, byte[] body, int end) throws IOException {
		if (toAppend != null)
			this.body = toAppend + this.decodeBody(body, 0, end);
		else
			this.body = this.decodeBody(body, 0, end);

	}

	/**
	 * new String without a charset uses the platform default, and subclasses may override this.
	 */
	protected String decodeBody(byte[] body, int offset, int len) {
		return new String(body, offset, len);
	}

	/**
	 * Rewrites a playlist line by line. StringTokenizer skips empty lines, and every kept line is
	 * joined with '\n', so CRLF endings and blank lines are lost. For a master playlist, each
	 * variant's clone (its original path and rewritten URI) goes to segments and each EXT-X-MEDIA
	 * clone goes to mediaTags. A media playlist never sees a stream tag, keeps currentURIs at -1
	 * and remains only the rewritten lines.
	 */
	protected void parsePlaylist() throws EmptyPlaylistException {

		int initialLength = body.length();

		StringTokenizer lines = new StringTokenizer(body, "\r\n");
		this.segments = new ArrayList<StreamVariant>();
		this.mediaTags = new ArrayList<MediaRenditionTag>();
		
		StreamVariant pl = new StreamVariant();
		MediaRenditionTag mediaTag = new MediaRenditionTag();
		StringBuilder newBody = new StringBuilder();
		int currentURIs = -1;
		int diff = 0;

		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();

			// 1. Read layer URI for language filtering or bandwidth
			if (line.startsWith("#EXT-X-STREAM-INF:")) {
				
				// Every later line that is neither a stream nor a media tag becomes pl.path until
				// the next stream tag. So "#EXT-X-STREAM-INF:BANDWIDTH=800000" followed by
				// "low/index.m3u8" gives a variant with that path.
				pl = StreamVariant.parseStreamInf(line);
				currentURIs++;

			}

			else

				if (line.startsWith("#EXT-X-MEDIA:")) {
					mediaTag = MediaRenditionTag.parse(line);
					if (mediaTag != null && mediaTag.uri != null)
						mediaTag.uriFull = this.rewriteLine(mediaTag.uri);
					if (mediaTag != null)
						mediaTags.add((MediaRenditionTag)mediaTag.clone());
				}
				else 
					if (currentURIs != -1) 
						pl.path = line;

			// Runs on tag lines as well, since rewriteLine also collects the target duration,
			// media sequence and key data.
			String newLine = this.rewriteLine(line);

			// 3. ...then write new line of playlist ...
			
			if (currentURIs != -1 && pl.path != null && pl.path.equals(line))
			{

				// Stores the variant only on the line that set its path, so later lines sharing
				// that path text are the only way it is added twice.
				pl.uri = newLine;
				this.segments.add((StreamVariant) pl.clone());

			}

			diff += newLine.length() - line.length();

			newBody.append(newLine + '\n');

		}
		this.body = newBody.toString();

		// Master playlists are replaced by the filtered build. A missing session keeps the
		// rewritten body, while an empty result throws EmptyPlaylistException to the caller.
		if (currentURIs != -1)
		{
			try {

				// Perform filtering and session existence checking
				this.body = buildPlaylist(this.session.getSession());
			} catch (SessionNotFoundException noSession) {
				// Do not alter original resource
			}
		} 
		int finalLength = this.body.length();

		String.format("initial=%d(0x%02x)", initialLength, initialLength);
		String.format("final=%d(0x%02x)", finalLength, finalLength);
		String.format("diff=%d(0x%02x)", finalLength - initialLength, finalLength - initialLength);
	}

	/**
	 * Writes the header, then the media tags, then the variants. Ended sessions get variants by
	 * descending bandwidth, and others keep the upstream order. Blocked sessions get each
	 * variant's original path instead of the proxied URI. Remote sessions keep only variants
	 * inside their inclusive bitrate window.
	 */
	protected String buildPlaylist(ClientSession session) throws EmptyPlaylistException {
		int count = 0;
		StringBuilder newBody = new StringBuilder();
		StreamVariant[] list;
		// Sort final list by descending bandwidth
		if (session.isEnded())
			list = sortLayers(this.getSegments());
		else
			list = this.getSegments().toArray(new StreamVariant[0]);
		newBody.append("#EXTM3U\n");

		for (MediaRenditionTag t: this.getMediaTags())
			newBody.append(t.toPlaylistLine()).append("\n");

		for (StreamVariant pl : list) {
			// Use the original path instead of the rewritten URI
			if (session.isBlocked()) {

				if (pl.uri.contains("?session-id")) {

					int pos = pl.uri.indexOf("?session-id");
					pl.uri = pl.uri.substring(0, pos);

				}
				pl.uri = pl.path;
			}

			if (!session.isRemote() ||
					(pl.bandwidth >= session.getMinBitrate()
					&& pl.bandwidth <= session.getMaxBitrate()

					))
			{
				count++;
				newBody.append(pl.toPlaylistEntry());
			}

		}

		if (count <= 0)
			throw new EmptyPlaylistException();

		return newBody.toString();
	}

	/**
	 * Also replaces the contents of segments with clones in the new order, so later getSegments
	 * calls see the sorted order. The returned array holds the original objects, not those clones.
	 */
	private static StreamVariant[] sortLayers (Collection<StreamVariant> segments) {

		StreamVariant[] newOrder = null;
		if (segments.size() == 0)
			return null;

		newOrder = sortLayersBy (segments, false);

		for (StreamVariant s: segments)
		{
		}
		segments.clear();
		for (StreamVariant s: newOrder)
		{
			segments .add((StreamVariant)s.clone());
		}

		for (StreamVariant s: segments)
		{
		}

		return newOrder;
	}


	private static StreamVariant[] sortLayersBy (Collection<StreamVariant> segments, boolean asc) {

		if (segments.size() == 0)
			return null;

		StreamVariant[] seg = segments.toArray(new StreamVariant[0]);

		Arrays.sort(seg, new java.util.Comparator() {
			public int compare(Object o1, Object o2) {
				return compareVariants((StreamVariant) o1, (StreamVariant) o2);
			}

			public int compareVariants (StreamVariant s1, StreamVariant s2) {

				// With asc false, higher bandwidth comes first: 2000000 against 800000 gives -1.
				// Arrays.sort is stable for objects, so equal bandwidths keep their input order.
				return (s1.bandwidth == s2.bandwidth)? 0 :
					(asc) ? (s1.bandwidth >= s2.bandwidth) ? 1 : -1:
						(s1.bandwidth >= s2.bandwidth) ? -1 : 1; 

			}
		}); 
		return seg;
	}

	/**
	 * Returns the line to emit and records playlist facts in layerDescription, creating it on
	 * first use. The checks run in sequence, so a later match overrides the rewrite chosen by an
	 * earlier one.
	 */
	private String rewriteLine(String line) {

		int id = -1;

		if (this.layerDescription == null)
		{
			this.layerDescription = new SegmentInfo();
		}

		String rewriteLine = line;

		// Resolve relative playlist references against the request
		if (line.contains(".m3u8") && !line.startsWith("http"))
		{
			// A relative playlist reference is first made absolute from the request's protocol,
			// path-and-query and host, so the http branch below proxies it.
			line = ChunkUrl.buildUrl (line, this.requestInfo.protocolString, this.requestInfo.queryString, this.requestInfo.hostString);
		}

		if (line.startsWith("http"))
		{
			// Absolute URLs are routed through the local proxy under the session id. A literal
			// HOSTNAME in the result is replaced by the upstream host.
			rewriteLine = ChunkUrl.fromParts(line, this.requestInfo.localProxyString, this.session.getSessionId()).getUrl();
			if (rewriteLine.contains("HOSTNAME"))
			{
				rewriteLine = rewriteLine.replace("HOSTNAME", this.requestInfo.hostString);
			}
		}
		// Resolved against the upstream request but not proxied.
		if (line.startsWith("/getSegment"))
		{
			String newLine = ChunkUrl.buildUrl (line, this.requestInfo.protocolString, this.requestInfo.queryString, this.requestInfo.hostString);
			if (newLine != null)
				rewriteLine = newLine;				
		}

		// Absolute segment URLs are emitted as they came. Relative ones are resolved against the
		// upstream request.
		if (line.contains(".ts") || line.contains(".aac"))

		{
			if (line.startsWith("http"))
				rewriteLine = line;
			else
			{
				// If parseSegmentNumber yields 120, 121 and 122 in turn, startIndex becomes 120
				// and endIndex 122. A playlist with a single segment leaves endIndex unset.
				id = ChunkUrl.parseSegmentNumber(line);
				if (!this.startIndexSet)
				{
					this.startIndexSet = true;
					this.layerDescription.startIndex = id;
					this.layerDescription.playlistId = getSegmentBase();
				}
				else
				{
					this.layerDescription.endIndex = id;
				}
				String newLine = ChunkUrl.buildUrl (line, this.requestInfo.protocolString, this.requestInfo.queryString, this.requestInfo.hostString);
				if (newLine != null)
					rewriteLine = newLine;
			}
		}

		// "#EXT-X-TARGETDURATION:10" gives 10, and a value that is not an integer gives -1.
		if (line.contains("EXT-X-TARGETDURATION"))
		{
			String seg = "0";
			String[] splitted = line.split(":");
			try {
				seg = splitted[1];
				this.layerDescription.targetDuration = Integer.parseInt(seg);
			} catch (NumberFormatException nent) {
				this.layerDescription.targetDuration = -1;
			}
		}
		// The sequence is stamped with the context's last access time, and both values become -1
		// when the number does not parse.
		if (line.contains("EXT-X-MEDIA-SEQUENCE"))
		{
			String[] splitted = line.split(":");
			try {
				this.layerDescription.mediaSequence = Integer.parseInt(splitted[1]);
				this.layerDescription.mediaSequenceTs = this.session.getAccessedAt();
			} catch (NumberFormatException nent) {
				this.layerDescription.mediaSequence = -1;
				this.layerDescription.mediaSequenceTs = -1;
			}
		}

		if (line.contains("EXT-X-KEY"))
		{
			if (line.contains("madkey"))
			{
				// Lines containing madkey take the text between the first =" and the next quote as
				// the key URI and point it at the session's leadcypherkey path on the local proxy.
				// If the fetch throws, the line and the cache stay as they were.
				int idx = line.indexOf("=\"") + 2;
				String keyUri = line.substring(idx, line.indexOf("\"", idx + 1));
				String url = "http://" + this.requestInfo.localProxyString + "/" + this.session.getSessionId()+ "/leadcypherkey";
				synchronized (HlsResponse.class) {
				if (cachedKeyUri == null ||!keyUri.equals(cachedKeyUri))
				{
					try {
						cachedKeyContext = HttpFetcher.fetch(keyUri, null, session);
						cachedKeyUri = keyUri;

						rewriteLine = line.substring(0, idx) + url + "\"";
					} 
					catch (PlaylistException e) {
						
					}
				}
				else
				{
					if (cachedKeyUri!= null && keyUri.equals(cachedKeyUri))
						rewriteLine = line.substring(0, idx) + url + "\"";
				}
				}
			}
			else {
				// rewrite the key URI
			String keyTag = "URI=\"";
			// Other key lines have their URI attribute rewritten through the local proxy under the
			// session id.
			if (line.indexOf(keyTag) != -1) {
			int idx = line.indexOf(keyTag) + keyTag.length();
			String keyUri = line.substring(idx, line.indexOf("\"", idx + 1));
			String keyUriRewritten = ChunkUrl.fromParts(keyUri, this.requestInfo.localProxyString, this.session.getSessionId()).getUrl();
			rewriteLine = line.replace(keyUri, keyUriRewritten);
			}
			
			}
		}
		return rewriteLine;
	}

	/**
	 * Returns the last path element up to its first dot, so "/live/prog_3.m3u8?x=1" gives
	 * "prog_3".
	 */
	private String getSegmentBase() {
		String path = this.requestInfo.queryString;
		String[] tokens = path.split("/");

		String last = tokens[tokens.length - 1];
		String base = last.substring(0, last.indexOf('.'));

		return base;
	}

	public Collection<StreamVariant> getSegments() {
		return this.segments;
	}

	public Collection<MediaRenditionTag> getMediaTags() {
		return this.mediaTags;
	}

	/**
	 * Null means no relative segment line was seen, as with master playlists.
	 */
	public SegmentInfo getLayerDescription() {

		if (this.layerDescription != null && !this.startIndexSet)
			return null;
		else
			return this.layerDescription;
	}

	public void setMediaSequence (int newSequence) {
		this.rewriteMediaSequence(newSequence, -1);
	}

	/**
	 * Replaces every EXT-X-MEDIA-SEQUENCE line and records the value. With 120,
	 * "#EXT-X-MEDIA-SEQUENCE:57" becomes "#EXT-X-MEDIA-SEQUENCE:120". Nothing happens while
	 * layerDescription is null, which is the case until rewriteLine has run. Like parsePlaylist,
	 * it rejoins lines with '\n' and drops empty ones.
	 */
	public void rewriteMediaSequence (int newSequence, int offset) {

		if (layerDescription != null)
		{
			StringBuilder b = new StringBuilder(); 
			StringBuilder segments = new StringBuilder();
			StringTokenizer lines = new StringTokenizer(this.body, "\r\n");

			while (lines != null && lines.hasMoreTokens()) 
			{

				String line = lines.nextToken();
				if (line != null) {
					if (line.contains("EXT-X-MEDIA-SEQUENCE"))
					{
						line = String.format("#EXT-X-MEDIA-SEQUENCE:%d", newSequence);
						layerDescription.mediaSequence = newSequence; 
					}
					else
					{
						String.format("%d.ts", layerDescription.startIndex);
					}
				}
				b.append(line + '\n');	
			}
			if (segments.length() > 0)
				b.append(segments.toString());

			this.body = b.toString();
		} 

	}

}
