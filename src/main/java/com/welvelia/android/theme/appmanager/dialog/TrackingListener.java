/*
 * A progress listener that turns every event it gets into the same module event on the
 * ApplicationManager, so startup goes on whatever happens. Error, completion, each progress step
 * and cancellation all post IP_PUSH_REGISTRATION_FAILED_BUT_DON_T_CARE_AND_CONTINUE through
 * tracker. The class holds the host and the tracker given to its constructor.
 */
package com.welvelia.android.theme.appmanager.dialog;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.appmanager.init.IpPushModule;
import com.welvelia.android.events.listener.ProgressListener;
import com.welvelia.android.theme.alerts.AlertDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Écouteur de progression : poursuit le démarrage quel que soit l'évènement reçu.
 *
 */
public class TrackingListener extends ProgressListener {

    /* ----------------------------------------------------------------------
     * Journalisation
     * ---------------------------------------------------------------------- */

    /**
     * Journal applicatif.
     */
    private static final Logger log = LoggerFactory.getLogger(TrackingListener.class);

    /* ----------------------------------------------------------------------
     * Membres
     * ---------------------------------------------------------------------- */

    /**
     * Hôte de visualisation.
     */
    protected final AlertDisplay host;

    /**
     * Gestionnaire d'applications.
     */
    protected final ApplicationManager tracker;

    /* ----------------------------------------------------------------------
     * Constructeurs
     * ---------------------------------------------------------------------- */

    /**
     * Constructeur.
     * @param host hôte d'affichage.
     * @param tracker gestionnaire d'applications.
     */
    public TrackingListener(AlertDisplay host, ApplicationManager tracker) {
        this.host = host;
        this.tracker = tracker;
    }

    /* ----------------------------------------------------------------------
     * Interface ProgressListener
     * ---------------------------------------------------------------------- */

    @Override
    public void onError(IpPushModule.IpPushError error) {
        // The error value is not read: a failed registration posts the same continue event as a
        // success.
        tracker.postModuleEvent(IpPushModule.IP_PUSH_REGISTRATION_FAILED_BUT_DON_T_CARE_AND_CONTINUE);
    }

    @Override
    public void onCompleted() {
        // Completion posts the same event as an error, so the receiver cannot tell the two apart.
        tracker.postModuleEvent(IpPushModule.IP_PUSH_REGISTRATION_FAILED_BUT_DON_T_CARE_AND_CONTINUE);
    }

    @Override
    public void onProgress(int percent) {
        // The event is posted on every progress update and percent is ignored, so one run can post
        // it many times, for example once at 10, 50 and 100.
        tracker.postModuleEvent(IpPushModule.IP_PUSH_REGISTRATION_FAILED_BUT_DON_T_CARE_AND_CONTINUE);
    }

    @Override
    public void onCancelled() {
        // Cancellation also posts the continue event rather than stopping startup.
        tracker.postModuleEvent(IpPushModule.IP_PUSH_REGISTRATION_FAILED_BUT_DON_T_CARE_AND_CONTINUE);
    }
}
