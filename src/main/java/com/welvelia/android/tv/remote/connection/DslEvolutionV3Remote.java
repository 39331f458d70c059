/*
 * Reuses the FibreOneRemoteSession connection behaviour unchanged. It differs only in reporting
 * DECODEUR_DSL_EVOLUTION_V3 as its model and in answering false from isAvailable.
 */
package com.welvelia.android.tv.remote.connection;

import android.os.Handler;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.service.DeviceDiscovery.DiscoveryMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DslEvolutionV3Remote extends FibreOneRemoteSession
{
    private static final Logger logger = LoggerFactory.getLogger(DslEvolutionV3Remote.class);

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
        return DecoderType.DECODEUR_DSL_EVOLUTION_V3;
    }

    @Override
    public boolean isAvailable()
    {
        // Returns false unconditionally, whatever state the inherited session is in.
        return false;
    }
}
