/*
 * Shows the version settings screen with the app name, its version name and a way to report an
 * issue. buildScreen sends a view event, gets a toolbar manager, creates the screen once with that
 * manager, and sets the title and version text on every call. onTitleChanged releases the screen
 * so the next build creates a new one. onBackPressed turns the report button back on, and
 * onReportIssue passes the request to IssueReporter.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.helpers.IssueReporter;
import com.welvelia.android.tv.root.view.screen.VersionSettingsScreen;

/**
 * Classe de controleur Version
 *
 */
public class VersionController extends BaseTvScreen<VersionSettingsScreen> implements VersionSettingsScreen.ReportIssueListener {

    /** LOG_TAG */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(VersionController.class);

    /**
     * Instancie un nouveau controleur de version
     *
     * @param host Room d'activité
     * @param bundle Bundle d'initialisation
     */
    public VersionController(final ActivityHost host, final Bundle bundle) {
        super(host, bundle);
    }

    /** {@inheritDoc} */
    @Override
    public VersionSettingsScreen inflateScreen(final LayoutInflater inflater, final ViewGroup container, final String path, final Bundle p) {
        return this.buildScreen(inflater, container, path, p);
    }

    /**
     * Construction de l'&eacute;cran de parametres
     *
     * @param inflater Inflater Android (contexte d'activit&eacute;)
     * @param container Conteneur de vue
     * @return Vue inflat&eacute;e
     */
    public VersionSettingsScreen buildScreen(final LayoutInflater inflater, final ViewGroup container, final String path, final Bundle p) {

        // Envoi du report
        this.app.getServiceProvider().getEventDispatcher().trackEvent(Report.builder()//
            .setType(Report.ReportType.VIEW) //
            .setKey(Report.ReportKey.VIEW_SETTINGS_VERSION) //
            .build());

        // The parent's inflateScreen is called first, and its return value is not used; this
        // screen is built below.
        super.inflateScreen(inflater, container, path, p);

        // The toolbar manager is fetched on every build, but only a newly created screen is given
        // it; the title is always set on it.
        BaseToolbarManager toolbarManager = this.getPresenter(path, p);

        if (this.screen == null) {
            this.screen = new VersionSettingsScreen(this.activity, inflater, container, toolbarManager);
            this.screen.setReportIssueListener(this);
        }
        toolbarManager.setTitle(R.string.tv_settings_version_title);
        // The version text is refreshed on every build, from the app name resource and
        // getVersionName.
        this.screen.setVersionText(this.activity.getString(R.string.app_name), this.getVersionName());

        return this.screen;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTitleChanged(final String title) {
        // Releasing and clearing the screen means the next build creates a new
        // VersionSettingsScreen with a fresh toolbar manager.
        super.onTitleChanged(title);
        if (this.screen != null) {
            this.screen.release();
            this.screen = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String[] requiredPermissions() {
        return new String[] { "/settings/version" };
    }

    /** {@inheritDoc} */
    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(final String path, final Bundle p) {
        return KeyHandlingScreen.PanelPosition.OUTER;
    }

    /** R&eacute;cup&egrave;re le nom de version de l'app
     *
     * @return Version de l'app
     */
    protected String getVersionName() {
        // Starts empty, so if the package lookup fails the screen shows an empty version name
        // instead of an error.
        String versionName = "";
        try {
            PackageInfo pInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
            versionName += pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            /* IGNORED */
        }
        return versionName;
    }

    /** {@inheritDoc} */
    @Override public void onReportIssue() {
        // The report is handled entirely by IssueReporter, using the application and the current
        // activity.
        IssueReporter.reportIssue(this.app, activity);
    }

    /** {@inheritDoc} */
    @Override public void onBackPressed() {
        super.onBackPressed();

        // Resets report issue button status
        if (this.screen != null) {
            // Going back re-enables the report button in case it was disabled while a report was
            // in progress.
            this.screen.setReportIssueEnabled(true);
        }
    }
}
