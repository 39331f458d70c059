package com.welvelia.android.hls.proxy.core;

/**
 * Told of what the proxy sees while serving a player.
 */
public interface ProxyListener {

	enum ProxyEvent {
		PROXY_STATE_CHANGE,
		PROXY_INCOMING_PLAYER_CONNECTION,
		URL_REQUEST,
		GLOBAL_PLAYLIST_DESCRIPTION,
		NO_LAYER_IN_GLOBAL_PLAYLIST,
		LAYER_DESCRIPTION,
		PROVIDED_LAYER_DESCRIPTION,
		BANDWIDTH_CHANGED,
		RESPONSE,
		HTTP_ERROR_CODE
	}

	void onEvent(ProxyEvent event, Object data);
}
