package com.welvelia.android.hls.proxy;

/**
 * Status line of a response and the parts of the request it answers.
 */
public class RequestHeaders {
	public String statusLine;
	public String queryString;
	public String hostString;
	public String protocolString;
	public String localProxyString;
}
