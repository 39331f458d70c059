/*
 * Exposes the cast service's volume, a fractional double, as the integer steps of a ModeStore:
 * getMode gives 15 steps, getFallbackMode scales the current volume up to a step, and setMode
 * scales a step back down.
 */
package com.welvelia.android.tv.root.helpers;

import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.util.AppLogger;

public class AppVolumeController implements ModeStore {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AppVolumeController.class);

    private SFRTvApplication app;

    public AppVolumeController(SFRTvApplication app) {
        this.app = app;
    }

    @Override
    public int getMode() {
        return 15;
    }

    @Override
    public int getFallbackMode() {
        // The cast truncates toward zero, so a volume of 0.5 gives (int) 7.5 = 7.
        final int volume = (int) (app.getServiceProvider().getCastService().getVolume() * getMode());
        AppLogger.debug(LOG, "getVolume() : " + volume);
        return volume;
    }

    @Override
    public void setMode(int mode) {
        // Both operands are doubles, so step 7 becomes 7/15 ≈ 0.467 rather than the integer
        // division result 0.
        final double newVolume = ((double) mode) / ((double) getMode());
        app.getServiceProvider().getCastService().setVolume(newVolume);
    }
}
