package com.welvelia.android.hls.proxy;

import com.welvelia.android.hls.playlist.HttpHeaders;

import java.io.IOException;
import java.net.URL;

/**
 * A response whose body is bytes (a key), kept one char per byte so it is written back unchanged
 * through a Latin-1 writer.
 */
public class BinaryResponse extends HlsResponse {

	public BinaryResponse(byte[] body, int bodyLength, int responseCode, String responseMessage, HttpHeaders headers,
			URL requestUrl, String localProxyAddress, ClientContext session) throws IOException {
		super(body, bodyLength, responseCode, responseMessage, headers, requestUrl, localProxyAddress, session);
	}

	@Override
	protected String decodeBody(byte[] body, int offset, int len) {
		return new String(body, offset, len, java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
