/*
 * Controls a set-top box: start and stop drive it, and registered listeners receive each StbState
 * change with the decoder type. Live and VOD sessions are exposed through getters.
 */
package com.welvelia.android.tv.root.data.source;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.remote.session.LiveSession;
import com.welvelia.android.tv.remote.session.VodSession;

public interface StbController {
    /**
     * States run from discovery through power and session states to no-response and error states.
     */
    enum StbState {
        SEARCHING_STB(),
        NO_STB (),
        STB_OFF(),
        STB_ON(),
        STB_ON_NO_SESSION(),
        STB_ON_LIVE_SESSION(),
        STB_ON_VOD_SESSION(),
        STB_NOT_RESPONDING(),
        STB_IN_ERROR_STATE();
    }

    void start();

    void stop();

    LiveSession getLiveSession();

    VodSession getVodSession();

    interface StateListener {
        void onStateChanged(StbState stbState, DecoderType decoderType);
    }

    void addStateListener(StateListener stateListener);
}
