/*
 * Exposes a player controller built from three collaborators that the constructor creates once: a
 * video view returned as the payload, a content session manager returned as both the current item
 * and the player, and a wake lock manager that receives every owner-lock and wake-lock call.
 * Playing state and stop go through static PIPService calls, not through the held session manager.
 * The player type is read from PlatformModeStore on each call, so a change to the stored mode is
 * seen without rebuilding the object.
 */
package com.welvelia.android.mobiletv;

import com.welvelia.android.tv.exoplayer.ContentSessionManager;
import com.welvelia.android.tv.root.WakeLockManager;
import com.welvelia.android.tv.root.background.pip.PIPService;
import com.welvelia.android.tv.root.view.VideoView;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.PlayerController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Platform player services.
 *
 */
public class PlatformServices implements PlayerController {

    /** Logger */
    private static final Logger log = LoggerFactory.getLogger(PlatformServices.class);

    private AppContext  environment;
    private VideoView overlayView;
    private com.welvelia.android.tv.exoplayer.ContentSessionManager player;
    private WakeLockManager rootController;

    @Override
    public Object getCurrentItem() {
        // Returns the same session manager instance as getPlayer, typed as Object.
        return getPlayer();
    }

    /**
     * PlatformServices Constructor
     * @param envEventRegistry event listener registry
     * @param environment application context
     */
    public PlatformServices(final AppEventListenerRegistry envEventRegistry, final AppContext environment) {
        this.environment = environment;
        // The view and the wake lock manager are built from the Application taken from the
        // context, while the session manager gets the context itself.
        this.overlayView = new VideoView(environment.getApplication());
        this.player = new ContentSessionManager(envEventRegistry, environment);
        this.rootController = new WakeLockManager(environment.getApplication());
    }

    @Override
    public PlayerType getPlayerType() {
        PlayerType type;
        // Switch playback mode.
        switch (PlatformModeStore.getVideoMode(environment.getApplication())) {
        case NATIVE:
            type = PlayerType.NATIVE;
            break;
        default:
            type = PlayerType.DEFAULT;
            break;
        }
        return type;
    }

    /**
     * Return platform services payload artefact
     * @return payload
     */
    @Override
    public Object getPayload() {
        return overlayView;
    }

    /**
     * Return platform services player
     * @return player
     */
    public com.welvelia.android.tv.exoplayer.ContentSessionManager getPlayer() {
        return player;
    }

    @Override
    public boolean isPlaying() {
        // Reports whether the picture-in-picture service is running, not the state of the held
        // session manager.
        return PIPService.isRunning();
    }

    @Override
    public void stop() {
        PIPService.requestStop(environment.getApplication());
    }

    /**
     * Forward the owner lock state to the root controller
     * @param userAuth lock state
     * @param payload lock owner
     */
    @Override
    public void setStateWithPayload(boolean userAuth, Object payload) {
        rootController.setOwnerLock(userAuth, payload);
    }

    @Override
    public void setFlags(boolean status, boolean appOnTop) {
        rootController.setWakeLockHeld(status, appOnTop);
    }

    @Override
    public boolean isReady() {
        // The answer depends on the wake lock state last set through setFlags.
        return rootController.isKeptAwake();
    }

    @Override
    public void release() {
        // Only clears owner locks on the wake lock manager; the view and session manager are not
        // touched here.
        rootController.clearOwnerLocks();
    }
}
