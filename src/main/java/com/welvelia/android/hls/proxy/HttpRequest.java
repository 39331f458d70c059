/*
 * Reads an HTTP request head from a stream: the constructor parses the request line and then lets
 * HttpHeaders read the header lines. Only a request line of exactly three space-separated tokens
 * is accepted. Its method token is discarded, and toString always rebuilds the line as GET.
 */
package com.welvelia.android.hls.proxy;

import com.welvelia.android.hls.playlist.HttpHeaders;
import com.welvelia.android.hls.playlist.LineReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class HttpRequest {

	public String path;
	public String protocol;
	private HttpHeaders headers;
	private static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(HttpRequest.class);

	public HttpRequest(InputStream is) throws IOException {
		headers = new HttpHeaders();
		parseRequestLine(null, is);
	}

	@Override
	public String toString() {

		String output = "GET " + this.path + " " + this.protocol + "\r\n";
		output += headers.getHeaderLine("\r\n");
		return output;
	}
	
	/**
	 * Any failure is an IOException: a null stream or end of stream gives "Socket closed".
	 * seedLine is prepended without a separator, and the constructor passes null.
	 */
	private void parseRequestLine (String seedLine, InputStream input) throws IOException {
		
		String requestLine;		
		// Disconnected socket
		if (input == null) {
			throw new IOException("Socket closed");
		}
		
		requestLine = LineReader.readLine(input);
		
		// Disconnected socket
		if (requestLine == null) {
			throw new IOException("Socket closed");
		}
		else {
			// re-attach to previous line if necessary
			String line = (seedLine != null) ? seedLine + requestLine : requestLine;
			StringTokenizer st = new StringTokenizer(line, " ");

			// "GET /1/index.m3u8 HTTP/1.1" yields path "/1/index.m3u8" and protocol "HTTP/1.1". A
			// path containing a space makes four tokens and is rejected.
			switch (st.countTokens()) {
			
			case 3:
				st.nextToken();
				this.path = st.nextToken();
				this.protocol = st.nextToken();
				break;
			default:
				throw new IOException("Invalid HLS request: requestLine is incorrect");
			}
			
		}

		headers.parse(input);
	}


}
