package com.welvelia.android.hls.proxy;

import com.welvelia.android.hls.proxy.core.ProxyListener.ProxyEvent;

/**
 * What a connection handler reports to the server while serving one request.
 */
public interface ProxyEventListener {

	void onEventWithData(ClientContext context, ProxyEvent ev, Object data);

	void onEventWithResponse(ClientContext context, ProxyEvent ev, HlsResponse response);
}
