/*
 * Callbacks through which NcBoxConnection reports a matched response, a failure or the expiry of
 * its timer.
 */
package com.welvelia.android.tv.remote.ncbox;

import com.welvelia.android.tv.service.RemoteControl.RemoteControlException;

public interface NcBoxListener {
	void onSuccess(RemoteResponse response);

	void onFailure(RemoteControlException remoteControlException);

	void onTimeout();
}
