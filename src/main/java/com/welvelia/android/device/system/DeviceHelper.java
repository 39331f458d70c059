package com.welvelia.android.device.system;

import com.welvelia.android.core.AndroidVersion;

public class DeviceHelper {

    /**
     * Resets system state where the platform supports it.
     */
    public static void resetSystemState() {
        // Does nothing when the flag is false. Callers get no signal that nothing was reset.
        if (AndroidVersion.hasSystemStateResetApi) {
            SystemStateResetter.reset();
        }
    }
}
