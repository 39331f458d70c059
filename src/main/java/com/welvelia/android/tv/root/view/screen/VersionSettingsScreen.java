/*
 * Shows the application version and a report-issue button whose visibility depends on the feature
 * config read from the application context, which must be a ConfigProvider. A click disables the
 * button and notifies the ReportIssueListener, so another report cannot start until the caller
 * re-enables the button with setReportIssueEnabled. release clears the click listener after the
 * base release.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionSettingsScreen extends BaseScreen {

    private static final Logger logger = LoggerFactory.getLogger(VersionSettingsScreen.class);

    private ReportIssueListener listener = null;
    private final TextView versionDescription;
    private final TextView reportIssueButton;

    /**
     * Constructeur pour wrapper la vue.
     */
    public VersionSettingsScreen(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager toolbarManager) {
        super(activity, inflater, container, R.layout.tv_settings_version_screen, toolbarManager);

        this.versionDescription = (TextView) view.findViewById(R.id.tv_settings_version_description);
        this.reportIssueButton = (TextView) view.findViewById(R.id.tv_settings_version_report_issue);

        final ConfigProvider appConfig = (ConfigProvider) this.activity.getApplicationContext();

        // Visibility is decided once, at construction; later config changes are not reflected.
        if (appConfig.getServiceProvider().getFeatureConfig().isAvailable()) {
            this.reportIssueButton.setVisibility(View.VISIBLE);
        } else {
            this.reportIssueButton.setVisibility(View.GONE);
        }

        this.reportIssueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a click does nothing and the button stays enabled.
                // Otherwise the button is disabled before the callback, so a quick second tap is
                // not handled.
                if (listener != null) {
                    reportIssueButton.setEnabled(false);
                    listener.onReportIssue();
                }
            }
        });
    }

    /**
     * Met à jour le texte descriptif de la version de l'application.
     */
    public void setVersionText(String version, String build) {
        // version and build are the first and second format arguments of
        // tv_settings_version_description.
        final String description = activity.getString(R.string.tv_settings_version_description, version, build);
        this.versionDescription.setText(description);
    }

    /**
     * Ajoute un listener appelé lors d'un clic sur le bouton de demande de report.
     */
    public void setReportIssueListener(ReportIssueListener listener) {
        this.listener = listener;
    }

    /**
     * Active ou non le bouton de report d'anomalie.
     */
    public void setReportIssueEnabled(boolean enabled) {
        // Outside the click handler, this is the only place the button's enabled state changes, so
        // it is how the button is re-enabled after a click.
        reportIssueButton.setEnabled(enabled);
    }

    @Override
    public void release() {
        super.release();
        reportIssueButton.setOnClickListener(null);
    }

    /**
     * Listener pour le report d'anomalie.
     */
    public interface ReportIssueListener {
        void onReportIssue();
    }
}
