/*
 * Presents the download settings page: where downloaded videos are stored, how much space is free,
 * and the mobile-data, auto quality and SD-card options. Each refresh first lists downloaded
 * contents, then computes a StorageState off the main thread and pushes it to the DownloadsScreen.
 * A media broadcast receiver, registered at construction and unregistered in onHide, runs the same
 * refresh when storage is mounted or unmounted. Screen actions write a setting to SettingsStore,
 * delete all downloads, open the downloads list, or switch storage and restart the download
 * service.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.OtgContentSource;
import com.welvelia.android.tv.root.data.account.OtgRepositoryImpl;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.root.helpers.StorageHelper;
import com.welvelia.android.tv.root.view.screen.DownloadsScreen;
import com.welvelia.android.util.executor.Executors2;
import com.welvelia.android.util.network.NetworkUtils;

import java.util.List;

public class DownloadSettingsPresenter
        extends BaseTvScreen {

    private final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(DownloadSettingsPresenter.class);

    /**
     * Registered on the application object in the constructor and unregistered in onHide.
     */
    private BroadcastReceiver mediaReceiver;
    private final OtgContentSource otgRepository;

    public DownloadSettingsPresenter(ActivityHost activity, Bundle data) {
        super(activity, data);
        otgRepository = new OtgRepositoryImpl((SFRTvApplication) app);
        registerMediaReceiver();
    }

    @Override
    public void onHide() {
        super.onHide();
        unregisterMediaReceiver();
    }

    /**
     * A view report is sent on each inflation, including when the screen is reused.
     */
    @Override
    public DownloadsScreen inflateScreen(LayoutInflater layoutInflater, ViewGroup root, String layout, Bundle data) {
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(
                Report.builder()
                        .setType(Report.ReportType.VIEW)
                        .setKey(Report.ReportKey.VIEW_SETTINGS_DOWNLOAD)
                        .build()
        );
        super.inflateScreen(layoutInflater, root, layout, data);

        DownloadsScreen page;
        // The screen and its listener are created once and kept until a title change; storage data
        // is refreshed on every inflation.
        if (screen != null) {
            page = (DownloadsScreen) screen;
        } else {
            page = new DownloadsScreen(activity, layoutInflater, root);
            screen = page;
            page.setListener(settingsListener);
        }

        page.showPage(R.string.tv_settings_downloads_title);
        refreshOtgContent(SettingsStore.isDownloadStorageSetting(app));

        return page;
    }

    @Override
    public void onTitleChanged(String newTitle) {
        super.onTitleChanged(newTitle);
        if (screen != null) {
            ((DownloadsScreen) screen).release();
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/settings/download"};
    }

    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(String layoutName, Bundle data) {
        return KeyHandlingScreen.PanelPosition.OUTER;
    }

    DownloadsScreen.DownloadsListener settingsListener = new DownloadsScreen.DownloadsListener() {

        @Override
        public void onDeleteAllClicked() {

            // On success the page is refreshed; on error the delete-all button is shown again and
            // then the page is refreshed.
            otgRepository.performAction(new OtgContentSource.OtgActionCallback() {
                @Override
                public void onSuccess() {
                    if (screen != null) {
                        refreshOtgContent(SettingsStore.isDownloadStorageSetting(app));
                    }
                }

                @Override
                public void onError(Exception exception) {

                    if (screen != null) {
                        ((DownloadsScreen) screen).setDeleteAllVisible(true);
                        refreshOtgContent(SettingsStore.isDownloadStorageSetting(app));
                    }
                }
            });
        }

        @Override
        public void onMyDownloadsClicked() {

            Bundle info = new Bundle();
            info.putBoolean("BZS.SA", true);
            // The string resource id itself is passed as a long under bkuse, while the label under
            // tvptdc_bkspt is resolved to text first.
            info.putLong("bkuse", R.string.tv_menu_vod);
            info.putString("displayRootItems", "0");
            info.putString("tvptdc_bkspt", activity.getString(R.string.tv_menu_my_videos));

            getRouter().navigate("/content/tab", info);
        }

        @Override
        public void on3g4gChanged(boolean enabled) {
            SettingsStore.set3g4gDownloadAllowed(app, enabled);
        }

        @Override
        public void onAutoHqChanged(boolean enabled) {
            SettingsStore.setAutoHighQualityDownloadEnabled(app, enabled);
        }

        @Override
        public void onSdcardConfirmed(final boolean confirmed) {
            // The choice is saved and the download service is reset and re-initialised off the
            // main thread. Errors there are logged, and the confirmed value is still shown.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {

                    try {
                        SettingsStore.setDownloadStorageSetting(app, confirmed);

                        ((SFRTvApplication) app).getServiceProvider().getOtgService().release();
                        ((SFRTvApplication) app).getServiceProvider().getOtgService().init();
                    } catch (Exception ex) {
                        logger.error("Unable to apply storage choice", ex);
                    }

                    return confirmed;
                }

                @Override
                protected void onPostExecute(Boolean storageSetting) {
                    refreshOtgContent(storageSetting);
                    if (screen != null) {
                        ((DownloadsScreen) screen).setConfirmLoading(false);
                    }
                }

                // Runs on the main thread before the background work, showing the loading state
                // until onPostExecute clears it.
                @Override
                protected void onPreExecute() {
                    ((DownloadsScreen) screen).setConfirmLoading(true);
                }

            }.executeOnExecutor(Executors2.defaultExecutor);
        }
    };

    /**
     * Arguments go to loadStorageState in the opposite order, migrate first; the result is shown
     * only if a screen still exists.
     */
    private void refreshStorage(final boolean customPath, final boolean migrate) {
        new AsyncTask<Void, Void, StorageState>() {

            @Override
            protected StorageState doInBackground(Void... params) {
                return loadState(params);
            }

            @Override
            protected void onPostExecute(StorageState e) {
                showState(e);
            }

            protected StorageState loadState(Void... params) {
                return loadStorageState(migrate, customPath);
            }

            protected void showState(StorageState state) {
                if (screen != null) {
                    ((DownloadsScreen) screen).setDownloadState(
                            StorageHelper.formatAvailableSize(state.path),
                            StorageHelper.formatTotalSize(state.path),
                            StorageHelper.getUsedPercent(state.path),
                            SettingsStore.is3g4gDownloadAllowed(app),
                            SettingsStore.isAutoHighQualityDownloadEnabled(app),
                            migrate,
                            state.customPath,
                            state.needsMigration, state.storageStatus, state.hasSerial
                    );
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    private StorageState loadStorageState(boolean migrate, boolean useCustomPath) {
        StorageState state = new StorageState();
        state.customPath = useCustomPath;
        // Example: with a custom path and no existing downloads this is false; when the app's own
        // storage is used it is true whatever migrate is.
        state.needsMigration = migrate || !useCustomPath;
        if (useCustomPath) {
            // verifier si un nouveau fichier videos doit etre sélectionne
            state.path = StorageHelper.findRemovableStorage(app);
            // With no removable storage, the choice is switched back to internal storage and
            // saved. The download service is then restarted with errors ignored, and the app files
            // location is used.
            if (state.path == null) {
                // no custom store to be found
                state.customPath = false;
                SettingsStore.setDownloadStorageSetting(app, false);
                try {
                    ((SFRTvApplication) app).getServiceProvider().getOtgService().release();
                    ((SFRTvApplication) app).getServiceProvider().getOtgService().init();
                } catch (Exception ex) {
                }
                state.path = StorageHelper.getAppFilesUri(app);
            }
        } else {
            state.path = StorageHelper.getAppFilesUri(app);
        }

        // Status is worked out apart from the chosen path, so a card can be reported as mounted
        // while internal storage is still in use.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            state.storageStatus = DownloadsScreen.SdcardState.INSUFFICIENT_ANDROID_VERSION;
        } else if (StorageHelper.findRemovableStorage(app) != null) {
            state.storageStatus = DownloadsScreen.SdcardState.MEDIA_MOUNTED;
        } else {
            state.storageStatus = DownloadsScreen.SdcardState.MEDIA_REMOVED;
        }

        // True unless the SIM operator code equals this fixed value.
        state.hasSerial = !NetworkUtils.getSimOperator(app).equals("00000");

        return state;
    }

    /**
     * Whether any downloads exist decides the migrate flag: one or more items give true, while an
     * empty list, null or a listing error gives false.
     */
    private void refreshOtgContent(final boolean customPath) {

        // detect if some otg videos already exist ?!
        new OtgRepositoryImpl((SFRTvApplication) app).listContents(new OtgContentSource.OtgContentListCallback() {
            @Override
            public void onContents(List<OTGContent> data) {
                refreshStorage(customPath, data != null && data.size() > 0);
            }

            @Override
            public void onError(Exception exception) {
                refreshStorage(customPath, false);
            }
        });
    }

    private void registerMediaReceiver() {
        // The null check keeps a second call from registering a duplicate receiver.
        if (mediaReceiver == null) {
            mediaReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshOtgContent(SettingsStore.isDownloadStorageSetting(app));
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media mount broadcasts carry a file data URI, so without this scheme the filter
            // would match none of them.
            filter.addDataScheme("file");
            ((SFRTvApplication) app).registerReceiver(mediaReceiver, filter);
        }
    }

    private void unregisterMediaReceiver() {
        if (mediaReceiver != null) {
            ((SFRTvApplication) app).unregisterReceiver(mediaReceiver);
        }
    }

    /**
     * Result of one storage check, filled by loadStorageState on a background thread and read by
     * showState on the main thread.
     */
    private class StorageState {
        Uri path;
        Boolean customPath;
        Boolean needsMigration;
        Boolean hasSerial;
        DownloadsScreen.SdcardState storageStatus;
    }
}
