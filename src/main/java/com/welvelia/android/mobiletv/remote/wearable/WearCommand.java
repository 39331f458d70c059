/*
 * Holds a wearable key together with the channel id it targets, in public fields set by the
 * constructor.
 */
package com.welvelia.android.mobiletv.remote.wearable;

import com.welvelia.android.tv.model.remote.WearRemote;

/*
 * Wear key command with its target channel
 *
 */
public class WearCommand {
    public WearRemote.WearKey command;
    public int channelId;

    public WearCommand(WearRemote.WearKey command, int channelId) {
        this.command = command;
        this.channelId = channelId;
    }
}
