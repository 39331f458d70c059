/*
 * Declares one asynchronous browse operation that delivers a ServiceSession for a service and
 * object id to a callback.
 */
package com.welvelia.android.upnp.didl;

import com.welvelia.android.upnp.ResultCallback2;
import com.welvelia.android.upnp.service.ServiceSession;
import com.welvelia.android.upnp.service.UpnpServiceBase;

public interface BrowseCallback {

	void browse(final UpnpServiceBase item, final String objectId, ResultCallback2<ServiceSession> callback);
}
