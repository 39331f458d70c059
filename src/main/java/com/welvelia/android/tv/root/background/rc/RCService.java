/*
 * Gives the remote-control service base a connection context backed by the application. It creates
 * a RemoteHostAdapter on the first request and returns that same instance afterwards.
 */
package com.welvelia.android.tv.root.background.rc;

import com.welvelia.android.tv.remote.connection.ConnectionContext;
import com.welvelia.android.tv.remote.service.RCServiceAbs;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.remote.RemoteHostAdapter;

public class RCService extends RCServiceAbs {
	ConnectionContext remote;
	@Override
	public ConnectionContext createManager() {
		if(remote==null)
			remote = new RemoteHostAdapter((SFRTvApplication) getApplication());
		return remote;
	}
}
