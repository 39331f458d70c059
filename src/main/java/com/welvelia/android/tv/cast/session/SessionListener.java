/*
 * Callbacks for a session's owner: the session stopped, a ServiceException occurred, or a new
 * SharecastSession arrived along with a force flag.
 */
package com.welvelia.android.tv.cast.session;

import com.welvelia.android.tv.remote.ncbox.data.session.SharecastSession;
import com.welvelia.android.tv.service.ServiceException;

public interface SessionListener {
    void onStop();

    void onError(ServiceException error);

    void onNotification(SharecastSession newSharecastSession, boolean force);
}
