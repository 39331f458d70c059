/*
 * Shows the video mode settings screen and saves the mode the user picks. buildScreen sends a view
 * event, creates the VideoModeScreen once with this controller as its listener, sets the title
 * either on the page or on the toolbar, and selects the mode read from SettingsStore. A selection
 * from the screen comes back through onVideoModeSelected and is written straight to SettingsStore.
 * onTitleChanged releases the screen so the next build creates a new one.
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
import com.welvelia.android.tv.root.view.screen.VideoModeScreen;

/**
 * Classe de controleur Video Mode
 *
 */
public class VideoModeController extends BaseTvScreen<VideoModeScreen> implements VideoModeScreen.VideoModeListener {

    /** LOG_TAG */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(VideoModeController.class);

    /**
     * Instancie un nouveau controleur du mode video
     *
     * @param host Room d'activité
     * @param bundle Bundle d'initialisation
     */
    public VideoModeController(final ActivityHost host, final Bundle bundle) {
        super(host, bundle);
    }

    /** {@inheritDoc} */
    @Override
    public VideoModeScreen inflateScreen(final LayoutInflater inflater, final ViewGroup container, final String path, final Bundle p) {
        return this.buildScreen(inflater, container, path, p);
    }

    public VideoModeScreen buildScreen(final LayoutInflater inflater, final ViewGroup container, final String path, final Bundle p) {

        // Envoi du report
        this.app.getServiceProvider().getEventDispatcher().trackEvent(Report.builder()//
            .setType(Report.ReportType.VIEW)//
            .setKey(Report.ReportKey.VIEW_SETTINGS_VIDEO_MODE) //
            .build());

        super.inflateScreen(inflater, container, path, p);

        // Cree la vue si necessaire
        if (this.screen == null) {
            this.screen = new VideoModeScreen(this.activity, inflater, container);
            this.screen.setVideoModeListener(this);
        }

        // Titre
        if (this.toolbarHidden) {
            this.screen.showPage(R.string.tv_settings_video_mode_title);
        } else {
            // Cache toolbar and set title
            this.getToolbarController().hide();
            this.getToolbarController().setTitle(R.string.tv_settings_video_mode_title);
        }

        // Selectionne l'entree courante
        this.screen.selectVideoMode(SettingsStore.getVideoMode(this.app));

        return this.screen;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTitleChanged(final String title) {
        super.onTitleChanged(title);
        if (this.screen != null) {
            this.screen.release();
            this.screen = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String[] requiredPermissions() {
        return new String[] { "/settings/videomode" };
    }

    /** {@inheritDoc} */
    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(final String path, final Bundle p) {
        return KeyHandlingScreen.PanelPosition.OUTER;
    }

    /** {@inheritDoc} */
    @Override
    public void onVideoModeSelected(VideoModeScreen.VideoMode videoMode) {
        // The choice is saved as soon as it is made, with no confirmation step.
        SettingsStore.setVideoMode(this.app, videoMode);
    }
}
