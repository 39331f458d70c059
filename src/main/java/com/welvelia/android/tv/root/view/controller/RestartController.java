/*
 * Controls the restart-margin settings page. Inflation reports a view event, reuses or builds a
 * RestartScreen with this controller as its margin listener, titles the page in the screen or on
 * the toolbar, and loads the stored start and end margins into it. Each margin change from the
 * screen is written to SettingsStore and then copied into the SurcoufParams service fetched from
 * the app context, so the stored value and the live one match. Nothing in this controller waits on
 * an asynchronous answer.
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
import com.welvelia.android.tv.root.view.screen.RestartScreen;
import com.welvelia.android.tv.surcouf.SurcoufParams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Controleur pour l'écran de préférences d'intervalle de rediffusion.</p>
 *
 *
 */
public class RestartController extends BaseTvScreen
        implements RestartScreen.MarginListener {

    private static final Logger logger = LoggerFactory.getLogger(RestartController.class);

    public RestartController(ActivityHost host, Bundle arguments) {
        super(host, arguments);
    }

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String topScreenPath, Bundle parentBundle) {
        return createRestartScreen(inflater, container, topScreenPath, parentBundle);
    }

    /**
     * Margins are pushed on every inflation, including when the screen is reused, so the view
     * always shows what SettingsStore holds at that moment.
     */
    public RestartScreen createRestartScreen(LayoutInflater inflater, ViewGroup container, String topScreenPath, Bundle parentBundle) {

        // TCA
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(
                Report.builder()
                        .setType(Report.ReportType.VIEW)
                        .setKey(Report.ReportKey.VIEW_SETTINGS_RESTART)
                        .build());

        super.inflateScreen(inflater, container, topScreenPath, parentBundle);

        final RestartScreen new_screen;
        if (screen != null) {
            new_screen = (RestartScreen) screen;
        } else {
            new_screen = new RestartScreen(activity, inflater, container);
            new_screen.setListener(this);
            screen = new_screen;
        }

        // Hidden toolbar puts the title in the screen's page header; otherwise the toolbar is
        // shown and carries it.
        if (toolbarHidden){
            // Title directement dans l'écran si toolbar cachée
            ((RestartScreen) screen).showPage(R.string.tv_settings_restart_title);
        } else {
            // La toolbar existe, on la met à jour
            getToolbarController().show();
            getToolbarController().setTitle(R.string.tv_settings_restart_title);
        }

        // Préférences de time-shifting
        new_screen.setMargins(SettingsStore.getRestartMarginStart(app), SettingsStore.getRestartMarginEnd(app));

        return new_screen;
    }

    @Override
    public void onTitleChanged(String newTitle) {
        super.onTitleChanged(newTitle);
        // Releasing and nulling the screen means the next inflation builds a new RestartScreen and
        // registers this controller again.
        if (screen != null){
            ((RestartScreen) screen).release();
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[] {
                "/settings/restart"
        };
    }

    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(String topScreenPaths, Bundle parentBundle) {
        // Outer panel regardless of the arguments.
        return KeyHandlingScreen.PanelPosition.OUTER;
    }

    /**
     *
     * @param minutes
     */
    @Override
    public void onStartMarginChanged(int minutes) {
        // Persists first, then sets offsetStartMinutes on SurcoufParams to the same minutes. The
        // service is looked up again on each change rather than kept in a field.
        SettingsStore.setRestartMarginStart(app, minutes);

        // Mise à jour de la configuration Surcouf
        SurcoufParams surcouf = ((SFRTvApplication) app).getServiceProvider().getAppContext().getService(SurcoufParams.class);
        surcouf.offsetStartMinutes = minutes;
    }

    /**
     *
     * @param minutes
     */
    @Override
    public void onEndMarginChanged(int minutes) {
        // Same order as the start handler, for the end margin and offsetEndMinutes.
        SettingsStore.setRestartMarginEnd(app, minutes);

        // Mise à jour de la configuration Surcouf
        SurcoufParams surcouf = ((SFRTvApplication) app).getServiceProvider().getAppContext().getService(SurcoufParams.class);
        surcouf.offsetEndMinutes = minutes;
    }
}
