/*
 * Shows the alert settings page and persists the alert advance the user picks. createScreen
 * records a view event, builds the AlertSettingsScreen once with this controller as its listener,
 * sets the title and loads the stored advance, passing the feature config's advance as the
 * default. Changes come back through onAlertAdvanceChanged, which writes them to SettingsStore.
 * onTitleChanged releases the screen so the next createScreen builds a new one.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.root.view.screen.AlertSettingsScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controlleur de la vue paramétrage alerte.
 *
 */
public class SettingsAlertController extends BaseTvScreen implements AlertSettingsScreen.AlertAdvanceListener {

    /** Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(SettingsAlertController.class);

    /**
     * Constructeur.
     *
     * @param host  hote
     * @param data  etat des donnees
     */
    public SettingsAlertController(final ActivityHost host, final Bundle data) {
        super(host, data);
    }

    @Override
    public ViewProvider inflateScreen(final LayoutInflater layoutInflater, final ViewGroup root,
                                      final String path, final Bundle extras) {
        return createScreen(layoutInflater, root, path, extras);
    }

    public AlertSettingsScreen createScreen(final LayoutInflater layoutInflater, final ViewGroup root,
                                            final String path, final Bundle extras) {
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(
                Report.builder().setType(Report.ReportType.VIEW).setKey(Report.ReportKey.VIEW_SETTINGS_ALERT)
                        .build());

        super.inflateScreen(layoutInflater, root, path, extras);

        // Registering the listener only at creation suffices because the screen and this
        // controller stay paired until onTitleChanged drops it.
        if (screen == null) {
            screen = new AlertSettingsScreen(activity, layoutInflater, root);
            ((AlertSettingsScreen) screen).setListener(this);
        }

        // With the toolbar hidden the title is drawn inside the page; otherwise the toolbar is
        // shown and given the title.
        if (toolbarHidden) {
            ((AlertSettingsScreen) screen).showPage(R.string.tv_settings_alert_title);
        } else {
            getToolbarController().show();
            getToolbarController().setTitle(R.string.tv_settings_alert_title);
        }

        ((AlertSettingsScreen) screen).setAlertAdvance(
                SettingsStore.getAlertAdvance(app,
                        ((SFRTvApplication) app).getServiceProvider().getFeatureConfig().getAlertAdvance()));

        return (AlertSettingsScreen) screen;
    }


    @Override
    public void onTitleChanged(final String titleText) {
        super.onTitleChanged(titleText);
        // The null check keeps a second title change from releasing twice; clearing the field
        // makes createScreen rebuild the screen and register the listener again.
        if (screen != null) {
            ((AlertSettingsScreen) screen).release();
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/settings/alert"};
    }

    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(final String key, final Bundle args) {
        // Unlike search, alert settings open in the outer panel.
        return KeyHandlingScreen.PanelPosition.OUTER;
    }

    @Override
    public void onAlertAdvanceChanged(final int advance) {
        // The configured default advance replaces a negative value, as createScreen reads it.
        SettingsStore.setAlertAdvance(app, advance,
                ((SFRTvApplication) app).getServiceProvider().getFeatureConfig().getAlertAdvance());
    }
}
