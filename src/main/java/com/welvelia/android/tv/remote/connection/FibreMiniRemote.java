/*
 * Reuses the FibreOneRemoteSession behaviour through its constructor and overrides only
 * getDeviceModel, so this session reports DECODEUR_FIBRE_MINI as its model.
 */
package com.welvelia.android.tv.remote.connection;

import android.os.Handler;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.service.DeviceDiscovery.DiscoveryMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FibreMiniRemote extends FibreOneRemoteSession
{
    private static final Logger logger = LoggerFactory.getLogger(FibreMiniRemote.class);

    public FibreMiniRemote(final ConnectionContext device,
                           final String ip,
                           final DiscoveryMethod discoveryMethod,
                           final Handler handler)
    {
        // Passes all four arguments straight to the parent; this class stores nothing itself.
        super(device, ip, discoveryMethod, handler);
    }

    @Override
    public DecoderType getDeviceModel()
    {
        return DecoderType.DECODEUR_FIBRE_MINI;
    }
}
