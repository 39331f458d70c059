/*
 * Drives a TV screen that lists PVR recordings of one kind, either completed or scheduled, and
 * acts on the user's choices for them. On inflation it reads the kind from the argument bundle,
 * builds the view once, registers a remote-connection listener and itself as source consumer, then
 * loads the subscription and, inside that callback, the filtered and sorted records. Actions from
 * the view lead to playback in the media player, playback on the TV box through the remote
 * control, or a confirmed deletion that reloads the list. Every list display also recomputes on a
 * background thread whether the watch-on-device and watch-on-TV actions are shown.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.pvr.SFRRecord;
import com.welvelia.android.tv.model.pvr.StreamSession;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.PlayTarget;
import com.welvelia.android.tv.model.report.PlaybackAnalytics;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.pvr.impl.evo.model.EvoRecord;
import com.welvelia.android.tv.pvr.impl.labox.model.LaBoxFibreRecord;
import com.welvelia.android.tv.remote.connection.ConnectionManager;
import com.welvelia.android.tv.remote.callback.RemoteListener;
import com.welvelia.android.tv.remote.service.RCServiceAbs;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.PvrSource;
import com.welvelia.android.tv.root.data.account.PvrRecordRepository;
import com.welvelia.android.tv.root.view.widget.ConfirmContentActionView;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.RecordService;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.util.executor.Executors2;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Serves both as consumer of the PvrSource and as action listener for the view class of the same
 * simple name. The inherited screen field holds that view; it is null before inflation and after
 * onTitleChanged, which is why every view call first checks it.
 */
public class PvrRecordsScreen extends BaseTvScreen implements PvrSource.PvrSourceConsumer, com.welvelia.android.tv.root.view.screen.PvrRecordsScreen.OnRecordActionListener {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(PvrRecordsScreen.class);

    /**

     * Liste des arguments possible pour cet écran
     */
    public enum ArgumentKey {
        /**
         * type d'enregistrement à afficher : {@link RecordsType}
         */
        DISPLAY_RECORDS_TYPE("drt");

        /**
         * Short key under which the value is stored in the bundle; toString returns it too, so a
         * constant can be used wherever a string key is expected.
         */
        String key;

        ArgumentKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /**
     * Both services come from the application's service provider in the constructor and stay fixed
     * for the controller's life.
     */
    private final AccountService2 accountService;
    private final RemoteControl remoteControl;

    /** paramètres de la vue */
    private Bundle arguments;
    /**
     * Kind of records to show, read from the arguments in createScreen; it stays null when the
     * bundle is null or lacks the key, and onSource then loads nothing.
     */
    private RecordsType recordsType;
    /**
     * Repository created once in the constructor and reused across inflations; it loads the
     * subscription and records asynchronously and answers through callbacks.
     */
    private PvrSource pvrSource;
    /**
     * Connection listener currently registered with RCServiceAbs; registerRemoteListener removes
     * any earlier one before creating the next.
     */
    private RemoteListener remoteListener;
    /**
     * Null until the first loadSubscription callback; the remote-control reachability checks read
     * it, so they see null if they run before that load ends.
     */
    private Subscription subscription;

    /**
     * The inherited app must be an SFRTvApplication, since it is cast here to build the repository
     * and fetch both services.
     */
    public PvrRecordsScreen(final ActivityHost host, final Bundle args) {
        super(host, args);

        pvrSource = new PvrRecordRepository((SFRTvApplication) app);
        this.accountService = ((SFRTvApplication)app).getServiceProvider().getAccountService();
        this.remoteControl = ((SFRTvApplication)app).getServiceProvider().getRemoteControl();
    }

    /**
     * Delegates to createScreen, which returns the typed view instead of the plain ViewProvider.
     */
    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String action, Bundle args) {
        return createScreen(inflater, container, action, args);
    }

    /**
     * Cancels any pending source request, then, if the view still exists, reloads from scratch:
     * the list is cleared and the progress indicator shown before the subscription and records are
     * fetched again.
     */
    @Override
    public void onBackPressed() {
        pvrSource.cancel();
        if (screen != null) {
            refreshRecords();
        }
    }

    /**
     * Arguments are read before the first refresh because the filter built during loading depends
     * on recordsType. The view is created only on the first call; later calls reuse it but still
     * re-register both listeners and reload the list.
     */
    public com.welvelia.android.tv.root.view.screen.PvrRecordsScreen createScreen(LayoutInflater inflater, ViewGroup container, String action, Bundle args) {
        super.inflateScreen(inflater, container, action, args);
        arguments = args;

        // Récupération des paramètres
        if (arguments != null) {
            // getSerializable gives null when the key is absent, which leaves recordsType null.
            recordsType = (RecordsType)arguments.getSerializable(ArgumentKey.DISPLAY_RECORDS_TYPE.getKey());
        }

        // Creation de la vue
        if (screen == null) {
            // The view is given this controller as its action listener, so user actions come back
            // through onAction.
            screen = new com.welvelia.android.tv.root.view.screen.PvrRecordsScreen(inflater, container, this);
        }

        // Register listeners
        registerRemoteListener();
        // Makes this controller the source's consumer so it receives onSource calls.
        registerListener();

        // Affichage initial
        refreshRecords();

        return (com.welvelia.android.tv.root.view.screen.PvrRecordsScreen)screen;
    }

    /**
     * Two-step load: the subscription is fetched and stored first, then the records with a filter
     * built from recordsType; a failure at either step goes to showError. Calling
     * showRecords(null) first clears the list, and because null is not an empty list no
     * empty-state message appears while loading.
     */
    private void refreshRecords() {
        if (screen != null) {
            // RAZ
            showRecords(null);
            // Progress
            ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).showProgress();

            pvrSource.loadSubscription(new PvrSource.ResultCallback2<Subscription>() {
                @Override
                public void onResult(Subscription s) {
                    // Stored before the records are requested, so the watch checks that
                    // showRecords starts can use it.
                    subscription = s;
                    // Charge les enregistrements
                    pvrSource.getRecordsAsync(true, new PvrSource.RecordsCallback<List<SFRRecord>>() {
                        @Override
                        public void onResult(List<SFRRecord> records) {
                            // Besides displaying the list, showRecords restarts the
                            // watch-availability check.
                            showRecords(records);
                        }

                        @Override
                        public void onError(RecordService.RecordException e) {
                            showError(e);
                        }

                        @Override
                        public PvrSource.RecordFilter getFilter() {
                            // Built from the current recordsType each time it is asked for: the
                            // statuses come from recordStatusesFor and the order from
                            // comparatorFor.
                            return PvrSource.RecordFilter.builder()
                                    .setRecords(recordStatusesFor(recordsType))
                                    .setComparator(comparatorFor(recordsType))
                                    .build();
                        }
                    });
                }

                @Override
                public void onError(RecordService.RecordException e) {
                    showError(e);
                }
            });
        }
    }

    /**
     * Handled as leaving the screen: the view is released and dropped so later callbacks, which
     * all test screen, stop touching it, and both listeners are detached; createScreen rebuilds
     * the view and registers them again.
     */
    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);

        if (screen != null) {
            ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).release();
            screen = null;
        }

        unregisterRemoteListener();
        removeListener();
    }

    @Override
    public String[] requiredPermissions() {
        // The same path is passed as the origin of every error message this controller shows.
        return new String[] { "/pvr/records" };
    }

    /**
     * WATCH_ON_DEVICE marks the record in the view and starts playback, WATCH_ON_TV hands playback
     * to the box, and DELETE asks for confirmation first. The confirmation text is the
     * completed-record one only for COMPLETED status; any other status gets the scheduled-record
     * text. Other actions are ignored.
     */
    @Override
    public void onAction(com.welvelia.android.tv.root.view.screen.PvrRecordsScreen.RecordAction action, SFRRecord record) {
        switch (action) {
            case WATCH_ON_DEVICE:
                if (screen != null) {
                    ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).applyAction(action, record);
                }
                // Playback is started even when the view is already gone.
                playRecord(record);
                break;
            case WATCH_ON_TV:
                final SFRRecord fRecord = record;
                watchOnTv(fRecord);
                break;
            case DELETE:
                if (screen != null) {
                    // Final copy so the anonymous confirmation listener can capture the record.
                    final SFRRecord fRecord1 = record;
                    ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).showConfirmation(record,
                            (record.getStatus() == SFRRecord.RecordStatus.COMPLETED)
                                    ? ((SFRTvApplication) app).getString(R.string.tv_pvr_record_completed_record_delete_confirmation)
                                    : ((SFRTvApplication) app).getString(R.string.tv_pvr_record_scheduled_record_delete_confirmation),
                            new ConfirmContentActionView.ConfirmActionListener() {
                                @Override
                                public void onConfirm() {
                                    // Deletion happens only after the user confirms.
                                    deleteRecord(fRecord1);
                                }

                                @Override
                                public void onCancel() {
                                    // Cancelling only redraws the record so any pending mark on it
                                    // is cleared.
                                    if (screen != null) {
                                        ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).refreshRecord(fRecord1);
                                    }
                                }
                            });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides status and progress, hands the list to the view and restarts the watch-availability
     * check. Only a non-null empty list shows an empty-state message: COMPLETED_RECORD gets the
     * no-record text, any other kind, null included, gets the no-scheduled-record text.
     */
    private void showRecords(List<SFRRecord> records) {
        if (screen != null) {
            ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).hideStatus();
            ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).hideProgress();
            // Affichage des enregistrements
            ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).showRecords(records);
            // Recomputes the watch actions with no connection state known.
            resetWatchState();

            if (records != null && records.isEmpty()) {
                // Affichage du status
                ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).showStatus((recordsType == RecordsType.COMPLETED_RECORD)
                        ? R.string.tv_pvr_no_record
                        : R.string.tv_pvr_no_scheduled_record);
            }

            ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).hideProgress();
        }
    }

    /**
     * Completed maps to COMPLETED, scheduled to NOT_STARTED and IN_PROGRESS; the default branch,
     * with all three statuses, is reached by neither of the two current constants. type must not
     * be null, since a switch on a null enum throws NullPointerException.
     */
    private static List<SFRRecord.RecordStatus> recordStatusesFor(RecordsType type) {
        List<SFRRecord.RecordStatus> status;
        switch (type) {
            case COMPLETED_RECORD:
                status = Arrays.asList(new SFRRecord.RecordStatus[]{SFRRecord.RecordStatus.COMPLETED});
                break;
            case SCHEDULED_RECORD:
                status = Arrays.asList(new SFRRecord.RecordStatus[]{SFRRecord.RecordStatus.NOT_STARTED, SFRRecord.RecordStatus.IN_PROGRESS});
                break;
            default:
                status = Arrays.asList(new SFRRecord.RecordStatus[]{SFRRecord.RecordStatus.NOT_STARTED, SFRRecord.RecordStatus.IN_PROGRESS, SFRRecord.RecordStatus.COMPLETED});
        }
        return status;
    }

    /**
     * Scheduled records sort by ascending startTime, soonest first; every other kind sorts
     * descending, newest first. For start times 100 and 200, scheduled order gives 100 then 200
     * and completed order gives 200 then 100. Comparing with < and > rather than subtracting keeps
     * the sign right for widely separated long values. A null type throws NullPointerException at
     * the switch.
     */
    private static Comparator<SFRRecord> comparatorFor(RecordsType type) {
        Comparator<SFRRecord> comparator;
        switch (type) {
            case SCHEDULED_RECORD:
                comparator = new Comparator<SFRRecord>() {
                    @Override
                    public int compare(SFRRecord recordLeft, SFRRecord recordRight) {
                        return compareRecords(recordLeft, recordRight);
                    }

                    public int compareRecords(SFRRecord recordLeft, SFRRecord recordRight) {
                        if (recordLeft.startTime < recordRight.startTime) {
                            return -1;
                        } else if (recordLeft.startTime > recordRight.startTime) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                };
                break;
            default:
                comparator = new Comparator<SFRRecord>() {
                    @Override
                    public int compare(SFRRecord recordLeft, SFRRecord recordRight) {
                        return compareRecords(recordLeft, recordRight);
                    }

                    // Inverser l'ordre du tri
                    public int compareRecords(SFRRecord recordLeft, SFRRecord recordRight) {
                        // Signs are reversed against the scheduled comparator, so a later start
                        // sorts first; equal start times give 0.
                        if (recordLeft.startTime < recordRight.startTime) {
                            return 1;
                        } else if (recordLeft.startTime > recordRight.startTime) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                };
        }

        return comparator;
    }

    /**
     * Hides the list and progress, then picks the message: a RecordException supplies its own
     * string resource id, any other exception uses a fixed resource id. When the arguments hold
     * either back-from-error flag the message is shown inline as status; otherwise it goes to the
     * menu helper's error display.
     */
    private void showError(Exception e) {
        if (screen != null) {

            ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).hideRecords();
            ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).hideProgress();
            // Error
            String errMessage;
            if (e instanceof RecordService.RecordException) {
                RecordService.RecordException ex = (RecordService.RecordException) e;
                // The exception's error code is used directly as a string resource id.
                errMessage = activity.getResources().getString(ex.getRecordErrorCode());
            } else {
                errMessage = activity.getResources().getString(2131296671);
            }
            if (arguments != null && (arguments.containsKey("back_from_error_screen") || arguments.containsKey("back_from_error_account"))) {
                ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).showStatus(errMessage);
            }
            else {
                getMenuHelper().showErrorMessage("/pvr/records", activity.getResources().getString(R.string.tv_menu_pvr), errMessage);
            }
        }
    }

    /**
     * Two paths by record class: a LaBoxFibreRecord waits for the remote control to report the
     * decoder and plays only on a fibre box that passes the subscription check, while an EvoRecord
     * first asks the source for a stream session. Records of any other class are ignored.
     */
    private void playRecord(final SFRRecord record) {
        if (record instanceof LaBoxFibreRecord) {

            // Test joignabilité box
            final SFRRecord fRecord = record;
            // The check runs when the remote control reports a decoder; any decoder other than the
            // fibre box, a failed subscription check or an exception all show the same another-box
            // error.
            remoteControl.addListener(new RemoteControl.RemoteControlListener() {
                @Override
                public void onDecoderChanged(DecoderType decoder) {
                    if (decoder == DecoderType.DECODEUR_FIBRE_ONE_BOX) {
                        try {
                            if ("prod".contains("LaboxLanOpen") || remoteControl.isSubscribed(subscription)) {

                                // The stream names the recording by its PVR id and carries a
                                // duration computed as endTime minus startTime, as a decimal
                                // string: start 1000 and end 61000 give "60000".
                                Bundle data = new Bundle();

                                // Construction du flux à jouer
                                SFRStream pvrStream = SFRStream.builder()
                                        .setOfferType(ServiceInfo2.Kind.FIXE)
                                        .setDrmType(SFRStream.DrmType.DORSAFEN_PRM)
                                        .setProtocol(SFRStream.Protocol.DORSAFEN)
                                        .setContentType(SFRStream.ContentType.SHARECAST_PVR)
                                        .putExtra(SFRStream.StreamParams.requestedContentIdKey, fRecord.getPvrId())
                                        .putExtra("PVR_RECORD_ID", fRecord.getPvrId())
                                        .putExtra("DURATION_MS", Long.valueOf(fRecord.endTime - fRecord.startTime).toString())
                                        .putExtra("FILENAME", fRecord.getTitle())
                                        .build();
                                data.putBoolean("BZS.SA", true);
                                data.putString("title", fRecord.getTitle());
                                // The record's photo may be null, in which case the image key maps
                                // to null.
                                data.putString("image",
                                               (((LaBoxFibreRecord) fRecord).photo != null) ? ((LaBoxFibreRecord) fRecord).photo : null);
                                data.putString("type", SFRStream.ContentType.SHARECAST_PVR.name());
                                data.putParcelable("sfr-stream", pvrStream);
                                // Navigation is requested before the play action is tracked.
                                getRouter().navigate("/mediaplayer", data);

                                // Tracking action utilisateur
                                ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder()
                                                                                                        .setType(Report.ReportType.USER_ACTION)
                                                                                                        .setKey(Report.ReportKey.USER_ACTION_PVR_PLAY)
                                                                                                        .setMessage(fRecord.getContentKey())
                                                                                                        .build());
                            } else {
                                // Message d'erreur
                                getMenuHelper().showErrorMessage("/pvr/records",
                                                          activity.getResources().getString(R.string.tv_pvr_watch_records_error_title),
                                                          activity.getResources().getString(R.string.tv_pvr_watch_records_error_description_on_another_box));
                            }
                        } catch (Exception e1) {
                            // Message d'erreur
                            getMenuHelper().showErrorMessage("/pvr/records",
                                                      activity.getResources().getString(R.string.tv_pvr_watch_records_error_title),
                                                      activity.getResources().getString(R.string.tv_pvr_watch_records_error_description_on_another_box));
                        }
                    } else {
                        // Message d'erreur
                        getMenuHelper().showErrorMessage("/pvr/records",
                                                  activity.getResources().getString(R.string.tv_pvr_watch_records_error_title),
                                                  activity.getResources().getString(R.string.tv_pvr_watch_records_error_description_on_another_box));
                    }
                }
            });

        } else if (record instanceof EvoRecord){
            // Les données nécessaires au lancement ne sont pas portées par l'objet case
            // il faut en faire la demande au service plateforme
            PlaybackAnalytics.stopSession(((SFRTvApplication) app).getServiceProvider().getService(AppContext.class).getApplication(),
                    ((SFRTvApplication) app).getServiceProvider().getEventDispatcher(),
                    SFRStream.ContentType.LEAD,
                    record.getContentKey());

            final SFRRecord fRecord = record;
            // Before this request, any analytics session for the content key is stopped. On
            // success the play action is tracked and the media player opens with the stream built
            // from the session; on failure the menu helper handles the exception.
            pvrSource.getRecordStream(record.id, true, new PvrSource.ResultCallback2<StreamSession>() {
                @Override
                public void onResult(StreamSession streamSession) {
                    // Tracking action utilisateur
                    ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder()
                            .setType(Report.ReportType.USER_ACTION)
                            .setKey(Report.ReportKey.USER_ACTION_PVR_PLAY)
                            .setMessage(fRecord.getContentKey())
                            .build());

                    Bundle data = new Bundle();
                    data.putBoolean("BZS.SA", true);
                    data.putString("title", fRecord.getTitle());
                    // A constant default image is used on this path rather than a record picture.
                    data.putString("image", "http://i.imgur.com/DvpvklR.png");       // Image par défaut
                    data.putParcelable("sfr-stream", streamSession.toStream());
                    getRouter().navigate("/mediaplayer", data);
                }

                @Override
                public void onError(RecordService.RecordException e) {
                    getMenuHelper().handleError("/pvr/records", e);
                }
            });
        }
    }

    /**
     * Sends playback to the TV box instead of the device. A LaBoxFibreRecord plays only on a fibre
     * decoder passing the subscription check, with the PVR id under the fibre key; an EvoRecord
     * plays only on a DSL Evolution decoder, with the id under the DSL key. Any other decoder, a
     * failed check or a remote-control exception shows the same error, and other record classes
     * are ignored.
     */
    private void watchOnTv(final SFRRecord record) {
        if (record instanceof LaBoxFibreRecord) {
            // Test joignabilité box
            remoteControl.addListener(new RemoteControl.RemoteControlListener() {
                @Override
                public void onDecoderChanged(DecoderType decoder) {
                    if (decoder == DecoderType.DECODEUR_FIBRE_ONE_BOX) {
                        try {
                            if (remoteControl.isSubscribed(subscription)) {
                                Bundle data = new Bundle();
                                data.putString("BUNDLE_KEY_FTTB_PLAY_PVR", record.getPvrId());
                                remoteControl.play(PlayTarget.PLAY_PVR, data);
                            }
                            else {
                                // Message d'erreur
                                getMenuHelper().showErrorMessage("/pvr/records",
                                                          activity.getResources().getString(R.string.tv_pvr_watch_records_error_title),
                                                          activity.getResources().getString(R.string.tv_pvr_watch_records_error_description_on_another_box));
                            }
                        }
                        catch (Exception e) {
                            // Message d'erreur
                            getMenuHelper().showErrorMessage("/pvr/records",
                                                      activity.getResources().getString(R.string.tv_pvr_watch_records_error_title),
                                                      activity.getResources().getString(R.string.tv_pvr_watch_records_error_description_on_another_box));
                        }
                    } else {
                        // Message d'erreur
                        getMenuHelper().showErrorMessage("/pvr/records",
                                                  activity.getResources().getString(R.string.tv_pvr_watch_records_error_title),
                                                  activity.getResources().getString(R.string.tv_pvr_watch_records_error_description_on_another_box));
                    }
                }
            });
        }
        else if (record instanceof EvoRecord) {
            // Test joignabilité box
            remoteControl.addListener(new RemoteControl.RemoteControlListener() {
                @Override
                public void onDecoderChanged(DecoderType decoder) {
                    switch (decoder) {
                        case DECODEUR_DSL_EVOLUTION:
                            Bundle data = new Bundle();
                            data.putString("BUNDLE_KEY_DSL_REMOTE_UC_PARAM", record.getPvrId());
                            try {
                                remoteControl.play(PlayTarget.PLAY_PVR, data);
                            } catch (RemoteControl.RemoteControlException e) {
                                getMenuHelper().showErrorMessage("/pvr/records",
                                                          activity.getResources().getString(R.string.tv_pvr_watch_records_error_title),
                                                          activity.getResources().getString(R.string.tv_pvr_watch_records_error_description_on_another_box));
                            }
                            break;
                        default:
                            // Message d'erreur
                            getMenuHelper().showErrorMessage("/pvr/records",
                                                      activity.getResources().getString(R.string.tv_pvr_watch_records_error_title),
                                                      activity.getResources().getString(R.string.tv_pvr_watch_records_error_description_on_another_box));
                    }
                }
            });
        }
    }

    /**
     * Marks the record as being deleted in the view, then asks the source to update it with the
     * same filter as the list. On success the mark is cleared, the record redrawn, progress hidden
     * and the list replaced by the returned records; on failure showError runs.
     */
    private void deleteRecord(final SFRRecord record) {
        if (screen != null) {
            ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).applyAction(com.welvelia.android.tv.root.view.screen.PvrRecordsScreen.RecordAction.DELETE, record);
        }

        pvrSource.updateRecord(record, new PvrSource.RecordsCallback<List<SFRRecord>>() {
            @Override
            public void onResult(List<SFRRecord> records) {
                if (screen != null) {
                    ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).clearAction(com.welvelia.android.tv.root.view.screen.PvrRecordsScreen.RecordAction.DELETE, record);
                    ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).refreshRecord(record);
                    ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).hideProgress();
                    // The returned list is already filtered and sorted by getFilter below, and
                    // showing it restarts the watch check.
                    showRecords(records);
                }
            }

            @Override
            public void onError(RecordService.RecordException e) {
                showError(e);
            }

            @Override
            public PvrSource.RecordFilter getFilter() {
                return PvrSource.RecordFilter.builder()
                        .setRecords(recordStatusesFor(recordsType))
                        .setComparator(comparatorFor(recordsType))
                        .build();
            }

        });
    }

    /**
     * A null state means no fresh connection event, so the fibre offers ask the remote control for
     * the decoder instead.
     */
    private void resetWatchState() {
        checkWatchAvailability(null);
    }

    /**
     * computeState runs on Executors2.defaultExecutor and applyState on the main thread after it
     * returns. applyState reads the WatchState once; fields the remote-control listeners set after
     * computeState has returned are not pushed to the view by this task.
     */
    private void checkWatchAvailability(final ConnectionManager.ConnectionState state) {
        (new AsyncTask<ConnectionManager.ConnectionState, Void, WatchState>() {

            @Override
            protected WatchState doInBackground(ConnectionManager.ConnectionState... states) {
                return computeState(states);
            }

            @Override
            protected void onPostExecute(WatchState watchState) {
                applyState(watchState);
            }

            protected WatchState computeState(ConnectionManager.ConnectionState... states) {

                // Both flags start false.
                WatchState watchState = new WatchState(PvrRecordsScreen.this);

                // By offer type: ADSL always allows device playback and lets the decoder decide TV
                // playback (Evolution or Netgem yes, anything else no); the two FTTB offers allow
                // both only for a connected, reachable box; any other offer allows neither.
                switch (((SFRTvApplication) app).getServiceProvider().getOfferType()) {
                    case BOX_ADSL:
                        watchState.watchOnDevice = true;

                        // Test du type de box
                        remoteControl.addListener(new RemoteControl.RemoteControlListener() {
                            @Override
                            public void onDecoderChanged(DecoderType decoder) {
                                if (screen != null) {
                                    switch (decoder) {
                                        case DECODEUR_DSL_EVOLUTION:
                                        case DECODEUR_DSL_NETGEM:
                                            watchState.watchOnTv = true;
                                            break;
                                        default:
                                            watchState.watchOnTv = false;
                                    }
                                }
                            }
                        });

                        break;
                    case BOX_FTTB_SFR:
                    case BOX_FTTB_NUMERICABLE:
                        boolean connected = false;
                        boolean joignable = false;

                        // A non-null first state comes from the remote listener; the null passed
                        // by resetWatchState takes the else branch.
                        if (states != null && states.length > 0 && states[0] != null) {
                            switch (states[0]) {
                                case CONNECTED:
                                    connected = true;
                                    try {
                                        // Courte attente avant le test de joignabilité
                                        synchronized (this) {
                                            // wait must hold the monitor, hence the synchronized
                                            // block, or it throws IllegalMonitorStateException;
                                            // nothing in this code notifies it, so it acts as a
                                            // two-second pause on the background thread.
                                            this.wait(2000L);
                                        }

                                        joignable = "prod".contains("LaboxLanOpen") || remoteControl.isSubscribed(subscription);
                                    } catch (Exception e1) {
                                        joignable = false;
                                    }
                                    break;
                                // From the remote listener this branch receives DISCONNECTED or
                                // CONNECTION_ERROR_STB.
                                default:
                                    connected = false;
                                    joignable = false;
                                    break;
                            }
                            // Both actions need the box to be connected and reachable; otherwise
                            // both are hidden.
                            if (connected && joignable) {
                                watchState.watchOnDevice = true;
                                watchState.watchOnTv = true;
                            } else {
                                watchState.watchOnDevice = false;
                                watchState.watchOnTv = false;
                            }
                        } else {
                            // With no state, the decoder report decides: a fibre box passing the
                            // subscription check enables both actions, anything else disables
                            // both, and exceptions from the check are swallowed, leaving it
                            // unreachable.
                            remoteControl.addListener(new RemoteControl.RemoteControlListener() {
                                @Override
                                public void onDecoderChanged(DecoderType decoder) {
                                    boolean joignable = false;

                                    if (decoder == DecoderType.DECODEUR_FIBRE_ONE_BOX) {
                                        try {
                                            joignable = "prod".contains("LaboxLanOpen") || remoteControl.isSubscribed(subscription);
                                        } catch (Exception e) {
                                        }
                                    }

                                    if (screen != null) {
                                        if (joignable) {
                                            watchState.watchOnDevice = true;
                                            watchState.watchOnTv = true;
                                        } else {
                                            watchState.watchOnDevice = false;
                                            watchState.watchOnTv = false;
                                        }
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        // Offers other than ADSL and the two FTTB ones show no watch action.
                        watchState.watchOnDevice = false;
                        watchState.watchOnTv = false;
                }

                return watchState;
            }

            // Shows or hides each action independently, and does nothing once the view is gone.
            protected void applyState(WatchState watchState) {
                if (screen != null) {
                    if (watchState.watchOnDevice) {
                        ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).showPlaybackState(com.welvelia.android.tv.root.view.screen.PvrRecordsScreen.RecordAction.WATCH_ON_DEVICE);
                    } else {
                        ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).hidePlaybackState(com.welvelia.android.tv.root.view.screen.PvrRecordsScreen.RecordAction.WATCH_ON_DEVICE);
                    }
                    if (watchState.watchOnTv) {
                        ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).showPlaybackState(com.welvelia.android.tv.root.view.screen.PvrRecordsScreen.RecordAction.WATCH_ON_TV);
                    } else {
                        ((com.welvelia.android.tv.root.view.screen.PvrRecordsScreen) screen).hidePlaybackState(com.welvelia.android.tv.root.view.screen.PvrRecordsScreen.RecordAction.WATCH_ON_TV);
                    }
                }
            }

        }).executeOnExecutor(Executors2.defaultExecutor, state);

    }

    private void registerListener() {
        if (pvrSource != null) {
            pvrSource.setConsumer(this);
        }
    }

    /**
     * Releases the source itself rather than only clearing the consumer.
     */
    private void removeListener() {
        if (pvrSource != null) {
            pvrSource.release();
        }
    }

    /**
     * Reloads only when a record kind is set and the notified source differs from the held one.
     * The reload queries the held pvrSource with the same filter and callbacks as refreshRecords,
     * but without clearing the list or showing progress first.
     */
    @Override
    public void onSource(PvrSource source) {
        if (recordsType != null) {
            if (pvrSource != source) {

                // Charge les enregistrements
                pvrSource.getRecordsAsync(true, new PvrSource.RecordsCallback<List<SFRRecord>>() {
                    @Override
                    public void onResult(List<SFRRecord> records) {
                        showRecords(records);
                    }

                    @Override
                    public void onError(RecordService.RecordException e) {
                        showError(e);
                    }

                    @Override
                    public PvrSource.RecordFilter getFilter() {
                        return PvrSource.RecordFilter.builder()
                                .setRecords(recordStatusesFor(recordsType))
                                .setComparator(comparatorFor(recordsType))
                                .build();
                    }
                });
            }
        }
    }

    /**
     * Type d'enregistrements à afficher
     */
    public enum RecordsType {
        /**
         * Enregistrements terminés
         */
        COMPLETED_RECORD,
        /**
         * Enregistrements programmés
         */
        SCHEDULED_RECORD;
    }

    /**
     * Removes any earlier listener before adding a new one, so repeated createScreen calls keep a
     * single registration. Only CONNECTED, DISCONNECTED and CONNECTION_ERROR_STB trigger a
     * watch-availability recomputation with that state; device callbacks are ignored. Exceptions
     * from the service are swallowed so screen setup continues.
     */
    private void registerRemoteListener() {
        try {
            if (remoteListener != null) {
                RCServiceAbs.removeListeners(remoteListener, null);
                remoteListener = null;
            }
            remoteListener = new RemoteListener() {
                @Override
                public void onStateChanged(ConnectionManager.ConnectionState state) {
                    if (state == ConnectionManager.ConnectionState.CONNECTED || state == ConnectionManager.ConnectionState.DISCONNECTED || state == ConnectionManager.ConnectionState.CONNECTION_ERROR_STB) {
                        checkWatchAvailability(state);
                    }
                }

                @Override
                public void onDeviceFound(String deviceId, DecoderType type) {
                }

                @Override
                public void onDeviceLost(String deviceId, DecoderType type) {
                }

                @Override
                public void onDeviceError(String deviceId, DecoderType type) {
                }
            };
            RCServiceAbs.addListeners(remoteListener, null);

        }
        catch (Exception e) {;
        }
    }

    /**
     * The reference is kept after removal; the next registerRemoteListener removes it again before
     * replacing it.
     */
    private void unregisterRemoteListener() {
        try {
            if (remoteListener != null) {
                RCServiceAbs.removeListeners(remoteListener, null);
            }
        }
        catch (Exception e) {;
        }
    }

}
