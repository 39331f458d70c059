/*
 * Declares a session for the DSL STB7 decoder that takes all behaviour from FibreOneRemoteSession
 * except its decoder type and its availability.
 */
package com.welvelia.android.tv.remote.connection;

import android.os.Handler;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.service.DeviceDiscovery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DslStb7Remote extends FibreOneRemoteSession {

    private static final Logger LOG = LoggerFactory.getLogger(DslStb7Remote.class);

    public DslStb7Remote(ConnectionContext connectionContext, String deviceName, DeviceDiscovery.DiscoveryMethod discoveryMethod, Handler handler) {
        super(connectionContext, deviceName, discoveryMethod, handler);
    }

    @Override
    public DecoderType getDeviceModel() {
        return DecoderType.DECODEUR_DSL_STB7;
    }

    @Override
    public boolean isAvailable() {
        // Hard-coded false, so this decoder reports itself unavailable whatever the network or
        // connection state.
        return false;
    }
}
