/*
 * Extends the detail adapter for one programme guide entry: it chooses which action controls to
 * show and carries out the action the user picks. The constructor stores the program, its channel
 * and the display flags, then hands the program and the channel logo to setContent.
 * bindActionsPanel enables watch, restart, watch-on-TV, remote, record and alert controls from the
 * program's time window, channel availability, feature switches and decoder type. onAction routes
 * each tapped action to navigation, the remote control, passport alert calls, or abstract hooks
 * that subclasses supply for sharing, restarting, watching and snackbars.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.welvelia.android.tv.model.common.LabeledItem;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.root.view.controller.DetailAdapter;
import com.welvelia.android.tv.root.view.controller.Disposable;
import com.welvelia.android.tv.root.view.widget.detail.ContentActionListener;
import com.welvelia.android.tv.root.view.widget.detail.ContentActionsViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.DetailedContentViewHolder;
import com.welvelia.android.tv.service.ChannelService;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.PassportService;
import com.welvelia.android.tv.service.RemoteControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Program actions handling
 */
public abstract class EpgProgramActions extends DetailAdapter<SFREpgProgram> implements Disposable<SFREpgProgram> {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(EpgProgramActions.class);

    private final SFRTvApplication app;
    private final Activity activity;
    private final SFREpgProgram program;
    private final SFRChannel channel;
    /**
     * Passed to showWatch, and it also suppresses the watch-on-TV action when true.
     */
    private final boolean fromCurrentChannel;
    /**
     * Only read in the on-air branch of bindActionsPanel, together with a decoder type other than
     * NONE.
     */
    private final boolean showRemoteControls;
    /**
     * Lets watch and watch-on-TV controls appear for a program that is not currently airing.
     */
    private final boolean showDefaultActions;

    private List<String> getFavoriteChannels() {
        List<String> result = PassportService.PassportChannels.getChannelIds(app.getServiceProvider().getPassportService());
        // A null result becomes an empty list, so the contains check in bindActionsPanel simply
        // yields false instead of failing.
        return result != null ? result : new ArrayList<String>();
    }

    public EpgProgramActions(final SFRTvApplication app_, final Activity activity_,
                             final SFRChannel channel_, final SFREpgProgram program_,
                             final boolean fromCurrentChannel_, final boolean headerClosable_,
                             final boolean showRemoteControls_, final boolean showDefaultActions_) {
        // headerClosable_ is forwarded to the parent; the other two parent flags are fixed to
        // false.
        super(false, false, headerClosable_);
        this.app = app_;
        this.activity = activity_;
        this.channel = channel_;
        this.program = program_;
        this.fromCurrentChannel = fromCurrentChannel_;
        this.showRemoteControls = showRemoteControls_;
        this.showDefaultActions = showDefaultActions_;
        // With no channel, setContent receives a null logo.
        setContent(this.program, channel != null ? channel.getLogo() : null);
    }

    /**
     * Drops the listeners once the detail screen is released.
     */
    @Override
    public void dispose() {
        // Releases the listeners registered through the parent once the detail screen no longer
        // needs them.
        clearListeners();
    }

    protected abstract void onShare(final SFREpgProgram pProgram);

    protected abstract void onRestart();

    /**
     * Subclasses may override; the CLOSE action does nothing otherwise.
     */
    protected void onClose() {
        // no op
    }

    protected abstract void onWatch();

    protected int showShareDialog(final SFREpgProgram pProgram) {
        final Resources res = this.activity.getResources();

        String subject = String.format(res.getString(R.string.tv_social_sharing_subject_guidetv), pProgram.getTitle(), res.getText(R.string.app_name));

        String text;
        // An empty or missing description is replaced by "" before formatting. Passing null to
        // String.format would print the word "null" in the shared text.
        if (pProgram.getDescription() != null && !TextUtils.isEmpty(pProgram.getDescription())) {
            text = String.format(res.getString(R.string.tv_social_sharing_text_guidetv), pProgram.getTitle(), pProgram.getDescription(), res.getText(R.string.app_name));
        } else {
            text = String.format(res.getString(R.string.tv_social_sharing_text_guidetv), pProgram.getTitle(), "", res.getText(R.string.app_name));
        }
        // Whatever toggleCastingDialog returns is passed back to the caller unchanged.
        return this.toggleCastingDialog(this.activity, false, subject, text);
    }

    protected void onShareDone(final SFREpgProgram pProgram) {
        this.dismissCastingDialog();
    }

    @Override
    public void onAction(ContentActionListener.ContentAction pAction, SFREpgProgram pObject, Object... pParams) {
        // Actions for any program other than this adapter's own, compared with equals, are
        // ignored, as are null objects.
        if (pObject == null || !pObject.equals(this.program)) {
            return;
        }

        switch (pAction) {
            case CLOSE:
                onClose();
                break;
            case WATCH:
                onWatch();
                break;

            case RECORD_OR_SCHEDULE:
                // With PVR disabled this path throws. bindActionsPanel only shows
                // RECORD_OR_SCHEDULE under this same flag, so the button cannot normally reach
                // that branch.
                if (this.app.getServiceProvider().getFeatureConfig().isPvrEnabled()) {
                    // open record sheet
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("BUNDLE_KEY_SFR_CHANNEL", channel);
                    bundle.putParcelable("BUNDLE_KEY_SFR_EPG_PROGRAM", program);
                    bundle.putString("BUNDLE_KEY_TITLE", this.app.getString(R.string.tv_guide_schedule_record_title));

                    // The same boolean key is also set on both search navigations further down.
                    bundle.putBoolean("BZS.SA", true);

                    this.app.getNavigator().navigate("/pvr/records/schedule", bundle);
                } else {
                    throw new RuntimeException("RECORD_OR_SCHEDULE - Not available (see " + ChannelService.class.getSimpleName() + ")");
                }
                break;
            case RESTART:
                onRestart();
                break;
            case WATCH_ON_TV:
                try {
                    // A remote-control failure is only reported through the generic error
                    // snackbar; nothing is rethrown to the caller.
                    this.app.getServiceProvider().getRemoteControl().tune(channel);
                } catch (RemoteControl.RemoteControlException ex) {
                    showSnackbar(this.activity.getText(R.string.default_snackbar_error), -1);
                }
                break;
            case CREATE_ALERT:
                createAlert(channel, program);
                break;
            case DELETE_ALERT:
                deleteAlert(channel, program);
                break;
            case SHARE:
                onShare(program);
                break;
            case SHARE_DONE:
                onShareDone(program);
                break;
            case REMOTE_BACKWARD:
                try {
                    // Each remote action sends a single RELEASE press of its key, and the four
                    // cases below differ only in the key code.
                    this.app.getServiceProvider().getRemoteControl().sendCommand(new RcCommand(RcCommand.RcKeyCode.BACKWARD, RcCommand.RcPressType.RELEASE));
                } catch (RemoteControl.RemoteControlException ex) {
                    showSnackbar(this.activity.getText(R.string.default_snackbar_error), -1);
                }
                break;
            case REMOTE_PLAY_PAUSE:
                try {
                    this.app.getServiceProvider().getRemoteControl().sendCommand(new RcCommand(RcCommand.RcKeyCode.PLAY_PAUSE, RcCommand.RcPressType.RELEASE));
                } catch (RemoteControl.RemoteControlException ex) {
                    showSnackbar(this.activity.getText(R.string.default_snackbar_error), -1);
                }
                break;
            case REMOTE_FORWARD:
                try {
                    this.app.getServiceProvider().getRemoteControl().sendCommand(new RcCommand(RcCommand.RcKeyCode.FORWARD, RcCommand.RcPressType.RELEASE));
                } catch (RemoteControl.RemoteControlException ex) {
                    showSnackbar(this.activity.getText(R.string.default_snackbar_error), -1);
                }
                break;
            case REMOTE_STOP:
                try {
                    this.app.getServiceProvider().getRemoteControl().sendCommand(new RcCommand(RcCommand.RcKeyCode.STOP, RcCommand.RcPressType.RELEASE));
                } catch (RemoteControl.RemoteControlException ex) {
                    showSnackbar(this.activity.getText(R.string.default_snackbar_error), -1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Create alert (rappel) on the corresponding channel
     *
     * @param channel the channel
     * @param program the program
     */
    protected void createAlert(SFRChannel channel, SFREpgProgram program) {
        // Subscribed programs get an alert added to the passport and a success message. Otherwise
        // a plural warning shows the alert advance: the stored setting, or the feature config
        // default when none is stored. For example, an advance of 5 selects the plural form for 5
        // and formats 5 into it.
        final PassportService passport = app.getServiceProvider().getPassportService();
        if (passport.isProgramSubscribed(program)) {
            passport.addChannelProgram(channel, program);
            showSnackbar(activity.getString(R.string.tv_detailed_content_action_alert_create_succeed), -1);
        } else {
            int alertAdvance = SettingsStore.getAlertAdvance(app, app.getServiceProvider().getFeatureConfig().getAlertAdvance());
            showSnackbar(activity.getResources().getQuantityString(R.plurals.tv_detailed_content_action_alert_warning, alertAdvance, alertAdvance), -1);
        }
        // Rebinding makes bindActionsPanel run again, so setAlert picks up the passport's new
        // state.
        notifyDataSetChanged();
    }

    /**
     * Delete the alert (rappel) on the corresponding channel
     *
     * @param channel the channel
     * @param program the program
     */
    protected void deleteAlert(SFRChannel channel, SFREpgProgram program) {
        final PassportService passport = app.getServiceProvider().getPassportService();

        // The snackbar text depends on whether the program on this channel is in the passport: the
        // success text if it is, the failure text if not.
        if (passport.isProgramOnChannelInPassport(channel, program)) {
            showSnackbar(activity.getString(R.string.tv_detailed_content_action_alert_delete_succeed), -1);
        } else {
            showSnackbar(activity.getString(R.string.tv_detailed_content_action_alert_delete_failed), -1);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onCastingClick(final String pText) {
        // With search disabled, a tap on a cast entry is ignored. Otherwise the text goes under
        // "sit" to the search screen.
        if (app.getServiceProvider().getFeatureConfig().isSearchEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("BZS.SA", true);
            bundle.putString("sit", pText);

            // search
            app.getNavigator().navigate("/search", bundle);
        }
    }

    @Override
    public void onTagSelected(final LabeledItem pTag) {
        // Same route as onCastingClick, using the tag's label as the search text.
        if (app.getServiceProvider().getFeatureConfig().isSearchEnabled()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("BZS.SA", true);
            bundle.putString("sit", pTag.getLabel());

            // search
            app.getNavigator().navigate("/search", bundle);
        }
    }


    @Override
    protected void bindTopPanel(DetailedContentViewHolder pDetailedContentViewHolderImpl, int pPosition) {
        super.bindTopPanel(pDetailedContentViewHolderImpl, pPosition);
        // The progress display is turned on only for programs starting after five in the morning
        // today; for earlier programs the parent's binding is left as is.
        if (this.program.getStartDateMs() > DateUtils.fiveAmToday()) {
            pDetailedContentViewHolderImpl.setShowProgress(true);
        }
    }

    @Override
    protected void bindActionsPanel(ContentActionsViewHolder pHolder, int pPosition) {
        super.bindActionsPanel(pHolder, pPosition);

        // The program is airing now: watch, restart, watch-on-TV and remote controls are decided
        // in this branch.
        if (DateUtils.isWithin(program.getStartDateMs(), program.getEndDateMs(), DateUtils.now())) {
            // program is on ...
            ChannelService2.ChannelAvailability availability = app.getServiceProvider().getChannelService().getAvailability(channel);
            // Any availability other than NOT_AVAILABLE allows the watch controls, subject to the
            // feature switches below.
            switch (availability) {
                case NOT_AVAILABLE:
                    // no watch
                    break;
                default:
                    // basic watch actions
                    if (app.getServiceProvider().getFeatureConfig().isLiveAllowed()) {
                        pHolder.showWatch(fromCurrentChannel);
                    }

                    if (app.getServiceProvider().getFeatureConfig().isRestartAllowed()) {
                        // Restart is visible only when the channel is non-null and its tech id
                        // extra appears in the passport's channel id list.
                        pHolder.setActionVisible(ContentActionListener.ContentAction.RESTART, channel != null && getFavoriteChannels().contains(channel.getExtra(SFRChannel.ExtraKeys.techIdExtra)));
                    }

                    break;
            }

            if (app.getServiceProvider().getFeatureConfig().isCompanionEnabled()) {
                DecoderType type = app.getServiceProvider().getRemoteControl().getDecoderType();
                // Watch-on-TV is offered only when the screen was not opened from the current
                // channel and the decoder is one of the three listed types.
                if (!fromCurrentChannel) {
                    switch (type) {
                        case DECODEUR_DSL_EVOLUTION:
                        case DECODEUR_DSL_NETGEM:
                        case DECODEUR_FIBRE_ONE_BOX:
                            // can watch on tv
                            pHolder.setActionVisible(ContentActionListener.ContentAction.WATCH_ON_TV, true);
                            break;
                        default:
                            // no action
                            break;
                    }
                }
                // Remote controls are set up only for an airing program, when requested and when a
                // decoder is present.
                if (this.showRemoteControls && type != DecoderType.NONE) {
                    pHolder.setupRemote(type);
                }
            }

        } else if (this.showDefaultActions) {
            // The program is not airing, but default actions were requested. Watch here ignores
            // isLiveAllowed, and there is no restart and no remote.
            ChannelService2.ChannelAvailability availability = app.getServiceProvider().getChannelService().getAvailability(channel);
            switch (availability) {
                case NOT_AVAILABLE:
                    // no watch
                    break;
                default:
                    // basic watch actions
                    pHolder.showWatch(this.fromCurrentChannel);
                    break;
            }
            if (app.getServiceProvider().getFeatureConfig().isCompanionEnabled()) {
                DecoderType type = app.getServiceProvider().getRemoteControl().getDecoderType();
                if (!fromCurrentChannel) {
                    switch (type) {
                        case DECODEUR_DSL_EVOLUTION:
                        case DECODEUR_DSL_NETGEM:
                        case DECODEUR_FIBRE_ONE_BOX:
                            // can watch on tv
                            pHolder.setActionVisible(ContentActionListener.ContentAction.WATCH_ON_TV, true);
                            break;
                        default:
                            // no action
                            break;
                    }
                }
            }
        }

        // Check if upcoming program
        if (this.app.getServiceProvider().getFeatureConfig().isPvrEnabled() && this.program.getEndDateMs() > DateUtils.now()) {
            // Recording is offered for any program that has not ended yet, airing or future, under
            // the same PVR flag that onAction checks.
            pHolder.setActionVisible(ContentActionListener.ContentAction.RECORD_OR_SCHEDULE, true);
        }

        if (app.getServiceProvider().getPassportService().isProgramSubscribed(this.program)) {
            // The alert control appears only for subscribed programs; its state shows whether the
            // program is already in the passport.
            pHolder.setAlert(app.getServiceProvider().getPassportService().isProgramInPassport(this.program));
        }
    }

    /**
     * Every call in this class passes -1 as the duration; its meaning is left to the subclass.
     */
    protected abstract void showSnackbar(CharSequence pMessage, int pDuration);
}
