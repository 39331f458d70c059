/*
 * Drives the screen for scheduling a recording. On inflation the box offer type decides between
 * three outcomes: leaving with an incompatibility message, routing to an account screen, or
 * building the schedule screen once repeat types arrive from the PVR source. The channel selector
 * and thematic listener load EPG thematics, channels and programs, caching them in a LiveState and
 * pushing them onto the screen. A schedule request is stored in ScheduleState, validated and sent
 * to createRecord. Success, and one sleep-warning error, go back to the previous route with a flag
 * saying whether a record was created; onTitleChanged releases the screen so the next inflation
 * rebuilds it.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.favorite.SFRPassportItem;
import com.welvelia.android.tv.model.pvr.RepeatType;
import com.welvelia.android.tv.model.pvr.SFRRecord;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.pvr.PvrException;
import com.welvelia.android.tv.pvr.impl.evo.PvrEvoException;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.EpgService;
import com.welvelia.android.tv.root.data.source.PvrSource;
import com.welvelia.android.tv.root.data.account.ChannelDataLoader;
import com.welvelia.android.tv.root.data.account.PvrRecordRepository;
import com.welvelia.android.tv.root.view.screen.AccountScreen;
import com.welvelia.android.tv.root.view.screen.TvPvrScheduleRecordScreen;
import com.welvelia.android.tv.root.view.widget.TvGenericChannelSelectorView;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.EpgService.ProgramTimeSlot;
import com.welvelia.android.tv.service.RecordService;
import com.welvelia.android.tv.service.ServiceException;

import java.util.Date;
import java.util.List;

/**
 * This controller exploits data from the PVR data source.
 */
public class PvrScheduleRecordController extends BaseTvScreen<TvPvrScheduleRecordScreen> implements TvPvrScheduleRecordScreen.OnScheduleListener {

    private final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(PvrScheduleRecordController.class);
    // State
    private LiveTvFragment.LiveState channelState;
    /**
     * Holds the last requested channel, dates and periodicity plus whether a record was created;
     * it is created in the constructor, so it outlives screen releases and lets a return with
     * loading_view_back restore the form.
     */
    private ScheduleState scheduleState;
    /**
     * Forwards the channel selector's events: picking a thematic starts a thematic load whose
     * results come back through thematicListener, and picking a channel puts it on the schedule
     * form; the other two events are ignored.
     */
    private TvGenericChannelSelectorView.TvGenericChannelSelectorListener channelSelectorListener = new TvGenericChannelSelectorView.TvGenericChannelSelectorListener() {
        @Override
        public void onThematicSelected(SFRChannelThematic sfrThematic) {
            epgDataSource.loadThematic(sfrThematic, thematicListener);
        }

        @Override
        public void onChannelSelected(SFRChannel channel) {
            // The screen is built asynchronously in loadScreen and set to null in onTitleChanged,
            // so it can be absent when the selector calls back.
            if (channel != null && screen != null) {
                screen.setChannel(channel);
            }
        }

        @Override
        public void onDetailVisibilityChanged(boolean isVisible) {
        }

        @Override
        public void onChannelFavoriteToggled(SFRChannel channel) {

        }
    };
    // EPG
    private EpgService epgDataSource;

    /**
     * Receives EPG results in a chain: loadThematics leads to onThematicsLoaded, which calls
     * loadThematic, leading to onThematicChannels, which requests NNTT2 programs, ending in
     * onThematicPrograms; each step writes into channelState, which only loadScreen creates.
     */
    private EpgService.ThematicListener thematicListener = new EpgService.ThematicListener() {

        @Override
        public void onThematicChannelsFailed(SFRChannelThematic sfrChannelThematic) {
            // A failed channel load only re-selects that thematic on the screen; nothing is
            // cached.
            if (screen != null) {
                screen.selectThematic(sfrChannelThematic);
            }
        }

        @Override
        public void onThematicPrograms(ProgramTimeSlot progSlot, List<EpgChannelPrograms> channelsPrograms) {
            // Only the NOW and NNTT2 slots are cached with a timestamp; programs for any other
            // slot are shown on the screen but not kept.
            switch (progSlot) {
                case NOW:
                    channelState.nowUpdateTime = DateUtils.now();
                    channelState.nowPrograms = channelsPrograms;
                    break;
                case NNTT2:
                    channelState.nnttUpdateTime = DateUtils.now();
                    channelState.nnttPrograms = channelsPrograms;
                    break;
                default:
                    break;
            }
            if (screen != null) {
                screen.setEpgPrograms(progSlot, channelsPrograms);
            }
        }

        @Override
        public void onChannelsFiltered(ProgramTimeSlot progSlot, List<SFRChannel> channels) {
            if (screen != null) {
                screen.setChannels(progSlot, channels);
            }
        }

        @Override
        public void onThematicsLoaded(List<SFRChannelThematic> sfrChannelThematics) {
            // The selected thematic id was set from the passport in loadScreen before
            // loadThematics, so the lookup just below can find the current thematic in this
            // freshly stored list.
            channelState.thematicsUpdateTime = DateUtils.now();
            channelState.thematics = sfrChannelThematics;

            // Load EPG data
            SFRChannelThematic currentThematic = channelState.getSelectedThematic();

            if (screen != null) {
                screen.setThematicList(currentThematic, sfrChannelThematics);
            }
            // The chain continues even without a screen, so channelState keeps filling while the
            // screen is released.
            epgDataSource.loadThematic(currentThematic, thematicListener);
        }

        @Override
        public void onThematicChannels(SFRChannelThematic sfrChannelThematic, List<SFRChannel> sfrChannels) {
            // The previous label is captured before it is overwritten so a change of thematic can
            // be detected: going from "Sport" to "Cinema" clears the EPG cache, while the first
            // load (old id null) or "sport" versus "Sport" keeps it.
            String oldThematicId = channelState.thematicId;
            channelState.thematicUpdateTime = DateUtils.now();
            channelState.thematicId = sfrChannelThematic.getLabel();
            channelState.thematicChannels = sfrChannels;
            if ((oldThematicId != null) && (!oldThematicId.equalsIgnoreCase(channelState.thematicId))) {
                channelState.clearEpgCache();
            }
            if (screen != null) {
                screen.setThematicChannels(sfrChannelThematic, sfrChannels);
                // Passing this listener routes the NNTT2 results back to onThematicPrograms; the
                // request is made only while a screen exists.
                epgDataSource.loadChannelThematics(null, ProgramTimeSlot.NNTT2, sfrChannels, this);
            }
        }

        @Override
        public void onDone() {
            // Clear the selector
            if (screen != null) {
                // Called when the loader signals it has finished, and resets the selector on the
                // screen.
                screen.clearChannelSelector();
            }
        }
    };
    // Services and sources
    private final PvrSource recordingService;
    private final com.welvelia.android.tv.service.EpgService channelsRepo;

    /**
     * The app field comes from the base screen; the PVR repository and EPG loader are built from
     * it here, and a fresh ScheduleState starts unscheduled.
     */
    public PvrScheduleRecordController(ActivityHost host, Bundle bundle) {
        super(host, bundle);
        this.recordingService = new PvrRecordRepository(app);
        this.channelsRepo = app.getServiceProvider().getEpgService();
        epgDataSource = new ChannelDataLoader((ConfigProvider) app);
        scheduleState = new ScheduleState();
    }

    @Override
    public TvPvrScheduleRecordScreen inflateScreen(LayoutInflater inflater, ViewGroup container, String sourceId, Bundle inParams) {
        // A view report is sent on every inflation, before the offer check, so it is counted even
        // when the screen is never shown.
        app.getServiceProvider().getEventDispatcher().trackEvent(Report.builder()
                        .setType(Report.ReportType.VIEW)
                        .setKey(Report.ReportKey.VIEW_PVR_SCHEDULE)
                        .build()
        );

        // Three groups: these 2P/fibre offers cannot schedule and get an error; the ADSL/FTTB
        // offers listed next load the screen; any other offer leaves and opens the account screen
        // to fix the account.
        switch (app.getServiceProvider().getOfferType()) {
            case BOX_2P_SFR:
            case BOX_2P_STARBUCK_SFR:
            case BOX_FTTB_RED_FIBRE_SFR:
                // Going back first returns the current scheduled flag to the caller; the error
                // message is shown afterwards over the previous route.
                finishWithResult();
                String title = activity.getString(R.string.tv_pvr_watch_records_error_title);
                // A caller-provided BUNDLE_KEY_TITLE replaces the default error title.
                if(inParams != null && inParams.getString("BUNDLE_KEY_TITLE") !=null){
                    title = inParams.getString("BUNDLE_KEY_TITLE");
                }
                getMenuHelper().showErrorMessage("/pvr/records/schedule",title,activity.getString(R
                        .string.tv_pvr_schedule_not_compatible_with_profile));
                break;

            case BOX_ADSL_MB:
            case BOX_FTTB_MB:

                // Both this group and the next one take the same path into loadScreen.
                this.loadScreen(inflater, container,inParams);
                break;

            case BOX_ADSL:
            case BOX_FTTB_SFR:
            case BOX_FTTB_NUMERICABLE:
                this.loadScreen(inflater, container,inParams);
                break;

            default:
                finishWithResult();

                // These keys configure the account screen opened below, shown in an overlay in
                // FIX_ALL_ONLY mode with a title and a PVR-specific description.
                Bundle dataSelParams = new Bundle();
                dataSelParams.putBoolean("BZS.SA", true);

                dataSelParams.putBoolean("in_overlay", true);
                dataSelParams.putBoolean("tca_bkb_dtu", true);

                dataSelParams.putString("account_screen_type", AccountScreen.Mode.FIX_ALL_ONLY.name());

                if (inParams != null && inParams.getString("BUNDLE_KEY_TITLE") !=null) {
                    String feature_title = inParams.getString("BUNDLE_KEY_TITLE");
                    dataSelParams.putString("account_screen_title",feature_title);
                }else{
                    dataSelParams.putString("account_screen_title", activity.getResources().getString(R.string.tv_pvr_watch_records_error_title));
                }
                dataSelParams.putString("account_screen_description",
                            activity.getResources().getString(R.string.account_header_description_pvr_schedule));

                getRouter().navigate("/account",dataSelParams);

                break;
        }
        // The screen is created inside the repeat-type callback, so this can still be null if that
        // callback has not run yet; in the two leaving branches it stays null unless an earlier
        // one exists.
        return this.screen;
    }

    /**
     * Rebuilds the channel cache, then, if no screen exists, asks the PVR source for repeat types
     * and builds and fills the screen in the callback.
     */
    private void loadScreen(LayoutInflater inflater, ViewGroup container,Bundle inParams){
        // The fragment is created only because LiveState is an inner class and needs an enclosing
        // instance.
        LiveTvFragment helperFragment = new LiveTvFragment((ActivityHost)activity,null);
        channelState = helperFragment.new LiveState();

        if (screen == null) {
            this.recordingService.loadRepeatTypes(new PvrSource.ResultCallback2<RepeatType[]>() {
                @Override
                public void onResult(RepeatType[] repeatTypes) {
                    // A null repeat-type array falls back to every RepeatType value, so the
                    // periodicity picker is never empty.
                    screen = new TvPvrScheduleRecordScreen(
                            inflater,
                            container,
                            (repeatTypes == null ? RepeatType.values() : repeatTypes),
                            app.getServiceProvider().getRecordService().getRecordCapabilities());
                    screen.setScheduleListener(PvrScheduleRecordController.this);
                    screen.setChannelSelectorListener(channelSelectorListener);
                    // Set before loadThematics so onThematicsLoaded can resolve the current
                    // thematic from the passport's channel-thematic item.
                    channelState.setSelectedThematicId(app.getServiceProvider().getPassportService().findPassportItem(SFRPassportItem.ItemType.CHANNEL_THEMATIC).getId());

                    epgDataSource.loadThematics(thematicListener);
                    // Show the tool bar
                    getToolbar().setVisibility(View.VISIBLE);
                    if(inParams != null && inParams.getString("BUNDLE_KEY_TITLE") !=null){
                        getToolbar().setTitle(inParams.getString("BUNDLE_KEY_TITLE"));
                    } else {
                        getToolbar().setTitle(R.string.tv_pvr_schedule_records_title);
                    }
                    // Three starting forms: restore the stored state when returning from the
                    // program list, prefill from a passed channel and program, or start a blank
                    // one-hour slot.
                    if (inParams != null && inParams.getBoolean("loading_view_back")) {
                        // Check if the user is coming back from the program list and if yes show back what has been set
                        screen.setSchedule(scheduleState.getChannel(), scheduleState.getStartDate(), scheduleState.getEndDate(), scheduleState.getPeriodicity());
                    } else if (inParams != null && inParams.containsKey("BUNDLE_KEY_SFR_CHANNEL") && inParams.containsKey("BUNDLE_KEY_SFR_EPG_PROGRAM")) {
                        // Check if we received parameters for a program to schedule
                        SFRChannel channel = inParams.getParcelable("BUNDLE_KEY_SFR_CHANNEL");
                        SFREpgProgram program = inParams.getParcelable("BUNDLE_KEY_SFR_EPG_PROGRAM");
                        try {
                            // Checked before display so a null channel or a program starting after
                            // it ends shows an error instead of filling the form.
                            validateScheduleParams(channel, new Date(program.getStartDateMs()), new Date(program.getEndDateMs()), RepeatType.NONE);
                            // Refresh the display
                            screen.setSchedule(channel, new Date(program.getStartDateMs()), new Date(program.getEndDateMs()), RepeatType.NONE);
                        } catch (ServiceException se) {
                            showError(se);
                        }
                    } else {
                        // Request new schedule, one hour from now
                        clearScheduleState();
                        // Example: opened at 20:00, the form proposes 20:00 to 21:00, since
                        // 3,600,000 ms is one hour; the channel is left empty for the user to
                        // pick.
                        Date startDate = new Date();
                        Date endDate = new Date(startDate.getTime() + 3600000L);
                        screen.setSchedule(null, startDate, endDate, RepeatType.NONE);
                    }
                }

                @Override
                public void onError(RecordService.RecordException e) {
                    // If repeat types cannot be loaded the controller leaves before reporting, so
                    // no screen is built.
                    finishWithResult();
                    showError(e);
                }
            });
        }

    }
    /**
     * Releasing and nulling the screen makes the screen == null check in loadScreen true again, so
     * the next display rebuilds it with the new title.
     */
    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);
        if (screen != null) {
            // release the screen so that it is rebuilt on next display
            screen.release();
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        // Same path as the one used when reporting errors from this controller.
        return new String[]{"/pvr/records/schedule"};
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Only the back key is consumed; other keys return false so they can be handled elsewhere.
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.finishWithResult();
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Goes back with the current scheduled flag, which is false unless a record was created or the
     * sleep warning was accepted.
     */
    private void finishWithResult() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("BUNDLE_KEY_IS_SCHEDULED_RESULT", scheduleState.isScheduled());
        // Return the current state of the schedule
        this.getRouter().goBack(bundle);
    }

    /**
     * Called before validation, so even rejected values are kept and reappear when returning with
     * loading_view_back.
     */
    private void storeScheduleParams(SFRChannel sfrChannel, Date beginDate, Date endDate, RepeatType periodicity) {
        this.scheduleState.setChannel(sfrChannel);
        this.scheduleState.setStartDate(beginDate);
        this.scheduleState.setEndDate(endDate);
        this.scheduleState.setPeriodicity(periodicity);
    }

    /**
     * Rejects a null channel, a start after the end, and a null periodicity; equal start and end
     * pass because compareTo returns 0. Both dates are dereferenced, so they must not be null.
     */
    private void validateScheduleParams(SFRChannel sfrChannel, Date beginDate, Date endDate, RepeatType periodicity) throws ServiceException {
        if (sfrChannel == null) {
            throw new PvrException(PvrException.WRONG_PARAMETERS, "Wrong parameter: sfrChannel is null");
        }
        if (beginDate.compareTo(endDate) > 0) {
            throw new PvrException(PvrException.ERROR_SCHEDULED_END_DATE_BEFORE_NOW, "Error scheduled end date before now");
        }
        if (periodicity == null) {
            throw new PvrException(PvrException.WRONG_PARAMETERS, "Wrong parameter: periodicity is null");
        }
    }

    /**
     * Resets every field including the scheduled flag, so a new blank form never reports an
     * earlier success.
     */
    private void clearScheduleState() {
        this.scheduleState.setChannel((SFRChannel) null);
        this.scheduleState.setStartDate((Date) null);
        this.scheduleState.setEndDate((Date) null);
        this.scheduleState.setPeriodicity((RepeatType) null);
        this.scheduleState.setScheduled(false);
    }

    @Override
    public void onScheduleRequested(final SFRChannel sfrChannel, Date beginDate, Date endDate, RepeatType periodicity) {
        // Inform the view of the schedule being in action
        if (this.screen != null) {
            // The progress indicator is shown before storing and validating the request.
            this.screen.showScheduleAction(TvPvrScheduleRecordScreen.ScreenAction.SCHEDULE);
        }

        try {
            // Save the parameters for later on
            this.storeScheduleParams(sfrChannel, beginDate, endDate, periodicity);
            // Check them
            this.validateScheduleParams(sfrChannel, beginDate, endDate, periodicity);

            // Dates are passed as epoch milliseconds; the callback runs later, so the controller
            // may have a null screen by then.
            this.recordingService.createRecord(sfrChannel, beginDate.getTime(), endDate.getTime(), periodicity, new PvrSource.RecordsCallback<List<SFRRecord>>() {


                @Override
                public void onResult(List< SFRRecord > iSFRRecords) {
                    if (PvrScheduleRecordController.this.screen != null) {
                        PvrScheduleRecordController.this.screen.hideScheduleAction(TvPvrScheduleRecordScreen.ScreenAction.SCHEDULE);
                    }
                    // Set before building the result bundle, so the caller receives true.
                    scheduleState.setScheduled(true);

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("BUNDLE_KEY_IS_SCHEDULED_RESULT", PvrScheduleRecordController.this.scheduleState.isScheduled());
                    // Goes back first, then reports; the channel cannot be null here because
                    // validation passed.
                    PvrScheduleRecordController.this.getRouter().goBack(bundle);
                    // rapport mise en enregistrement
                    app.getServiceProvider().getEventDispatcher().trackEvent(Report.builder()
                                    .setType(Report.ReportType.USER_ACTION)
                                    .setKey(Report.ReportKey.USER_ACTION_PVR_RECORD)
                                    .setMessage(sfrChannel.getId())
                                    .build()
                    );
                }

                @Override
                public void onError(RecordService.RecordException exception) {
                    // Error 4100, a sleep warning, is treated as a created record: the flag is set
                    // and the controller goes back, and the warning is still shown below.
                    if (exception instanceof PvrEvoException && ((PvrEvoException)exception).getErrorType().equals(PvrEvoException.PVR_EVO_ERROR_4100_SLEEP_WARNING_ON_RECORD)){
                        scheduleState.setScheduled(true);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("BUNDLE_KEY_IS_SCHEDULED_RESULT", PvrScheduleRecordController.this.scheduleState.isScheduled());
                        PvrScheduleRecordController.this.getRouter().goBack(bundle);

                    }
                    showError(exception);
                    if (PvrScheduleRecordController.this.screen != null) {
                        PvrScheduleRecordController.this.screen.hideScheduleAction(TvPvrScheduleRecordScreen.ScreenAction.SCHEDULE);
                    }
                }

                @Override
                public PvrSource.RecordFilter getFilter() {
                    // A null filter is returned to createRecord.
                    return null;
                }
            });
        } catch (ServiceException se) {
            this.showError(se);
        }
    }

    /**
     * All errors go through the menu helper with this screen's permission path.
     */
    private void showError(Exception e) {
        this.getMenuHelper().handleError("/pvr/records/schedule",e);
    }

    /**
     * Plain holder for the schedule form and its outcome; it does no checking of its own.
     */
    class ScheduleState {
        private SFRChannel channel;
        private Date startDate;
        private Date endDate;
        private RepeatType periodicity;
        private boolean scheduled;

        public SFRChannel getChannel() {
            return channel;
        }

        public void setChannel(SFRChannel channel) {
            this.channel = channel;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }

        public RepeatType getPeriodicity() {
            return periodicity;
        }

        public void setPeriodicity(RepeatType periodicity) {
            this.periodicity = periodicity;
        }

        public boolean isScheduled() {
            return scheduled;
        }

        public void setScheduled(boolean scheduled) {
            this.scheduled = scheduled;
        }

    }
}
