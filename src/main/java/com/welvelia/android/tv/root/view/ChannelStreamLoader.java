/*
 * Extends VideoPlayer with two channel loads. loadStream returns the running AsyncTask, and
 * loadEpgStream returns a Refreshable handle. StreamCallback adds per-channel loaded, stream-error
 * and EPG-error callbacks to PlayerListener.
 */
package com.welvelia.android.tv.root.view;

import android.os.AsyncTask;

import com.welvelia.android.tv.model.common.Refreshable;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;

public interface ChannelStreamLoader extends VideoPlayer {

    interface StreamCallback extends PlayerListener {

        void onStreamLoaded(SFRChannel channel, SFREpgProgram program, SFRStream stream);

        void onStreamError(SFRChannel channel, Exception error);

        void onEpgError(SFRChannel channel, Exception error);
    }

    AsyncTask loadStream(SFRChannel channel);

    Refreshable loadEpgStream(SFRChannel channel);
}
