/*
 * Common state for SessionApi implementations: the connection context and id fixed at
 * construction, plus mutable flags, volume, state, listeners and the last ApplicationSession that
 * subclasses fill in. Only plain getters and target matching are implemented here; device model,
 * commands and the rest of SessionApi are left to subclasses.
 */
package com.welvelia.android.tv.remote.session;

import com.welvelia.android.tv.model.remote.HomeSection;
import com.welvelia.android.tv.model.remote.PlayTarget;
import com.welvelia.android.tv.model.remote.RcKey;
import com.welvelia.android.tv.remote.connection.ConnectionContext;
import com.welvelia.android.tv.remote.connection.ConnectionManager;
import com.welvelia.android.tv.remote.callback.RemoteListener;
import com.welvelia.android.tv.remote.callback.ScanListener;
import com.welvelia.android.tv.remote.callback.SettingsListener;

public abstract class SessionBase implements SessionApi {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SessionBase.class);

    protected final String id;
    protected final ConnectionContext device;

    protected boolean restricted = false;
    protected boolean shared = false;
    protected boolean active = false;
    protected String sessionName;
    protected int state;
    protected int volume;
    protected int stbNumber;
    protected HomeSection homeSection;

    protected RemoteListener controller = null;
    protected SettingsListener navigator = null;
    protected ScanListener notifier = null;

    protected RcKey info = null;
    /**
     * status starts as HomeSection.UNKNOWN rather than null, while info stays null until a
     * subclass sets it, so getInfo() can return null.
     */
    protected HomeSection status = HomeSection.UNKNOWN;

    protected ApplicationSession session;

    protected ConnectionManager.ConnectionState callback;

    public SessionBase(ConnectionContext listener, String uid) {
        device = listener;
        id = uid;
    }

    @Override
    public RcKey getInfo() {
        return info;
    }

    public String getSessionName() {
        return sessionName;
    }

    @Override
    public int getState() {
        return state;
    }

    /**
     * Delegates to PlayTarget.supportsDecoder with the subclass's getDeviceModel(), so the answer
     * depends on the decoder type the subclass reports.
     */
    public boolean matches(PlayTarget target) {
        return PlayTarget.supportsDecoder(target, getDeviceModel());
    }
}
