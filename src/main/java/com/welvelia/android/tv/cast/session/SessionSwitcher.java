/*
 * Builds the new SessionState from a session pull response while keeping the super-user flag of
 * the previous sharecast session.
 */
package com.welvelia.android.tv.cast.session;

import com.welvelia.android.tv.remote.ncbox.data.session.SharecastSession;

public class SessionSwitcher {
    public SessionSwitcher() {
    }

    /**
     * The flag is false when there was no old state or no old sharecast session, and it overwrites
     * whatever the parsed new session holds; a null or empty response returns null.
     */
    public static SessionState switchSession(SessionState iOldSessionState, String iSessionpullResponse) {
        SharecastSession oldSharecastSession = null;
        boolean oldSuperUser = false;
        if (iOldSessionState != null) {
            oldSharecastSession = iOldSessionState.getSharecastSession();
            if (oldSharecastSession != null) {
                oldSuperUser = oldSharecastSession.isSuperUser();
            }
        }

        SessionState newSession = SessionState.fromJson(iSessionpullResponse);
        if (newSession != null) {
            SharecastSession newSharecastSession = newSession.getSharecastSession();
            if (newSharecastSession != null) {
                newSharecastSession.setSuperUser(oldSuperUser);
            }
        }

        return newSession;
    }
}
