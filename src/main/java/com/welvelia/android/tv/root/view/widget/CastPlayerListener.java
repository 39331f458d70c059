/*
 * Callbacks a cast player raises for play, pause, stop and channel changes, plus a query for the
 * live tv control state.
 */
package com.welvelia.android.tv.root.view.widget;

import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.root.view.controller.LiveTvFragment;

public interface CastPlayerListener {
    void onPlay();
    void onPause();
    void onStop();
    void onChannelChanged(SFRChannel channel);

    LiveTvFragment.LiveState getControlState();
}
