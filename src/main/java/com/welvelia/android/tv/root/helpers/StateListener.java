/*
 * Callback told the DecoderType on a channel change, and asked whether it is ready.
 */
package com.welvelia.android.tv.root.helpers;

import com.welvelia.android.tv.model.remote.DecoderType;

public interface StateListener {

    void onChannelChanged(DecoderType decoderType);

    boolean isReady();
}
