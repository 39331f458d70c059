package com.welvelia.android.hls.proxy.core;

/**
 * The local HLS proxy as its users see it: started and shut down, it hands out proxy urls for a
 * stream and tells its listener what it sees.
 */
public interface ProxyServer {

	void start();

	void shutdown();

	void addListener(ProxyListener listener);

	void removeListener(ProxyListener listener);

	/**
	 * Opens a session for the stream and returns the proxy url the player should open.
	 */
	String buildUrl(String mode, String entrypoint, boolean playable, boolean remote, int minBitrate, int maxBitrate);

	/**
	 * The bandwidths of the variants found for the session of the given proxy url.
	 */
	int[] getLayerIndexes(String entryPoint);
}
