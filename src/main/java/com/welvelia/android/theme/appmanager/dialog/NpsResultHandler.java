package com.welvelia.android.theme.appmanager.dialog;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.events.listener.NetPromoterScoreListener;
import com.welvelia.android.sea.common.SeaEnums;
import com.welvelia.android.theme.alerts.AlertDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestion de l'affichage de l'alerte de demande de donnée d'audience
 */
public class NpsResultHandler extends NetPromoterScoreListener {

    private static final Logger log = LoggerFactory.getLogger(NpsResultHandler.class);

    /**
     * Hôte de visualisation.
     */
    protected final AlertDisplay host;

    /**
     * Gestionnaire d'application.
     */
    protected final ApplicationManager tracker;

    /**
     * Constructor.
     *
     * @param host    Hôte de visualisation.
     * @param tracker Gestionnaire d'applications.
     * @param delay   Délai.
     */
    public NpsResultHandler(AlertDisplay host, ApplicationManager tracker, long delay) {
        super(delay);
        this.host = host;
        this.tracker = tracker;
    }

    @Override
    public void onSurveyDue(com.welvelia.android.sea.common.SeaEnums.NpsPosition position) {
        // parseBoolean("false") is false, so this condition is always true and the branch always
        // runs.
        if (!Boolean.parseBoolean("false")) {
            // Only NPS_Y accepts. A null position or any other value dismisses.
            if (position != null && position == SeaEnums.NpsPosition.NPS_Y) {
                host.onAlertAccepted();
            } else {
                host.onAlertDismissed();
            }
        }
    }
}
