/*
 * Shows the storage settings screen and lets the user choose whether the app should use the SD
 * card. buildScreen reports a view event, creates the StorageScreen once with this controller as
 * its listener, shows the title and refreshes the card state. When the user flips the choice,
 * onSdcardToggled applies it on a background executor between a loading indicator and a new state
 * refresh. refreshStorageState works out whether a removable, mounted media directory exists and
 * passes the result to the screen.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.screen.StorageScreen;
import com.welvelia.android.util.executor.Executors2;

import java.io.File;

/**
 * Classe de controleur Storage
 *
 */
public class SettingsStorageController extends BaseTvScreen<StorageScreen> implements StorageScreen.SdcardListener {

    /** LOG_TAG */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SettingsStorageController.class);

    /**
     * Instancie un nouveau controleur de stockage
     *
     * @param host Room d'activité
     * @param bundle Bundle d'initialisation
     */
    public SettingsStorageController(final ActivityHost host, final Bundle bundle) {
        super(host, bundle);
    }

    /** {@inheritDoc} */
    @Override
    public StorageScreen inflateScreen(final LayoutInflater inflater, final ViewGroup container, final String path, final Bundle p) {
        return this.buildScreen(inflater, container, path, p);
    }

    public StorageScreen buildScreen(final LayoutInflater inflater, final ViewGroup container, final String path, final Bundle p) {

        // Envoi du report
        this.app.getServiceProvider().getEventDispatcher().trackEvent(Report.builder()//
            .setType(Report.ReportType.VIEW) //
            .setKey(Report.ReportKey.VIEW_SETTINGS_STORAGE) //
            .build());

        super.inflateScreen(inflater, container, path, p);

        StorageScreen settingsStorageScreen;
        // An existing screen is reused; only a new one gets its listener set here.
        if (this.screen != null) {
            settingsStorageScreen = this.screen;
        } else {
            // Initialisation de l'&eacute;cran
            settingsStorageScreen = new StorageScreen(this.activity, inflater, container);
            settingsStorageScreen.setListener(this);
            this.screen = settingsStorageScreen;
        }

        // Titre
        settingsStorageScreen.showPage(R.string.tv_settings_storage_title);

        // Refreshes state
        this.refreshStorageState();

        return settingsStorageScreen;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTitleChanged(final String title) {
        // The screen is released and cleared, so the next build creates a new StorageScreen.
        super.onTitleChanged(title);
        if (this.screen != null) {
            this.screen.release();
            this.screen = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String[] requiredPermissions() {
        return new String[] { "/settings/storage" };
    }

    /** {@inheritDoc} */
    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(final String path, final Bundle p) {
        return KeyHandlingScreen.PanelPosition.OUTER;
    }

    /** {@inheritDoc} */
    @Override
    public void onSdcardToggled(final boolean useSdcard) {

        // Applique le choix de stockage en tache de fond
        AsyncTask<Void, Void, Boolean> ts = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                if (screen != null) {
                    screen.setLoading(true);
                }
            }
            /** {@inheritDoc} */
            @Override protected Boolean doInBackground(final Void... params) {
                // Any exception is logged, and the result is always useSdcard. The screen state
                // therefore comes from refreshStorageState, not from this value.
                try {
                    app.getTaskExecutor().clear();
                    // Using the SD card is applied by calling setBackgrounded with the opposite
                    // value, after the task executor has been cleared.
                    SettingsStorageController.this.app.setBackgrounded(!useSdcard);
                } catch (Exception ex) {
                    /* ERREUR SDCARD */
                    LOG.error("Unable to apply storage choice", ex);
                }
                return useSdcard;
            }
            /** {@inheritDoc} */
            @Override protected void onPostExecute(final Boolean result) {
                // The state is read again after the change, whatever doInBackground did, and only
                // then is the loading indicator hidden.
                refreshStorageState();
                if (screen != null) {
                    screen.setLoading(false);
                }
            }
        };
        // The task runs on Executors2.defaultExecutor rather than the default AsyncTask executor.
        ts.executeOnExecutor(Executors2.defaultExecutor);
    }

    /** Refreshes storage state */
    private void refreshStorageState() {
        try {
            // getExternalMediaDirs and the per-directory Environment checks need API 21, so older
            // devices are always given INSUFFICIENT_ANDROID_VERSION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Checks storage state
                File[] mediaDirs = this.app.getExternalMediaDirs();
                // A single media directory is treated as no card. For example, with two entries
                // the loop checks both, and only a removable one that is mounted counts.
                if (mediaDirs != null && mediaDirs.length > 1) {
                    StorageScreen.SdcardState sdcardState = StorageScreen.SdcardState.MEDIA_REMOVED;
                    for (File mediaDir : mediaDirs) {
                        // The first directory that is both removable and mounted sets
                        // MEDIA_MOUNTED and ends the search.
                        if (Environment.isExternalStorageRemovable(mediaDir)
                            && Environment.getExternalStorageState(mediaDir).equals(Environment.MEDIA_MOUNTED)) {
                            sdcardState = StorageScreen.SdcardState.MEDIA_MOUNTED;
                            break;
                        }
                    }
                    if (this.screen != null) {
                        // The first argument is true only when the app is not running on a TV
                        // device; the second is always true.
                        this.screen.setSdcardState(!this.app.isTvDevice(), true, sdcardState);
                    }
                } else {
                    if (this.screen != null) {
                        this.screen.setSdcardState(!this.app.isTvDevice(), true, StorageScreen.SdcardState.MEDIA_REMOVED);
                    }
                }
            } else {
                if (this.screen != null) {
                    this.screen.setSdcardState(!this.app.isTvDevice(), true, StorageScreen.SdcardState.INSUFFICIENT_ANDROID_VERSION);
                }
            }
        } catch (Exception ex) {
            // Any exception while checking is shown as MEDIA_REMOVED rather than being passed on.
            if (this.screen != null) {
                this.screen.setSdcardState(!this.app.isTvDevice(), true, StorageScreen.SdcardState.MEDIA_REMOVED);
            }
        }
    }
}
