package com.welvelia.android.tv.remote.connection;

import android.os.Handler;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.service.DeviceDiscovery.DiscoveryMethod;

import logging.api.AppLogger;
import logging.api.AppLoggerFactory;

public class DslEvolutionV3Remote extends FibreOneRemoteSession
{
    private static final AppLogger logger = AppLoggerFactory.getLogger(DslEvolutionV3Remote.class);

    public DslEvolutionV3Remote(final ConnectionContext device,
                                final String ip,
                                final DiscoveryMethod discoveryMethod,
                                final Handler handler)
    {
        super(device, ip, discoveryMethod, handler);
    }

    @Override
    public DecoderType getDeviceModel()
    {
        // Only the reported decoder model differs from FibreOneRemoteSession.
        return DecoderType.DECODEUR_DSL_EVOLUTION_V3;
    }

    @Override
    public boolean isAvailable()
    {
        // This always reports unavailable, whatever the device or discovery method.
        return false;
    }
}
