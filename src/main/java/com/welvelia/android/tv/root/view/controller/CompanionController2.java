/*
 * Shows the channel and program currently playing on the user's decoder in a program-detail panel,
 * and keeps it in step as the live session changes. buildScreen reads the remote control's live
 * session and decoder type once and starts a lookup; updateChannel is later fed new live sessions
 * and starts a lookup only when the channel id differs from the last one recorded. Each lookup
 * runs on a background executor and fills the inherited channel and program fields. Then, on the
 * main thread, it refreshes the panel and, when switching away from an already known channel,
 * shows a snackbar whose action calls openLive.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.remote.session.ApplicationSession;
import com.welvelia.android.tv.remote.session.LiveSession;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.screen.GenericScreen;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.util.executor.Executors2;

public class CompanionController2 extends ProgramDetailController {

    private final static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(CompanionController2.class);

    // Currently playing channel
    private String currentChannelName = null;
    /**
     * Last channel id seen by updateChannel. -1 means none yet; updateChannel treats any value not
     * above zero as no previous channel, so the first switch refreshes without a snackbar.
     */
    private int currentChannelId = -1;


    public CompanionController2(ActivityHost activity, Bundle args) {
        super(activity, args);
    }

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String routePath, Bundle args) {
        return this.buildScreen(inflater, container, routePath, args);
    }

    @Override
    public GenericScreen buildScreen(LayoutInflater inflater, ViewGroup container, String routePath, Bundle args) {

        // The parent builds the panel first; the lookup result below is applied only while screen
        // is not null.
        this.screen = super.buildScreen(inflater, container, routePath, args);

        // None of the lookups started here notify. loadChannelInfo does nothing for a null
        // session, so with no ApplicationSession or a RemoteControlException the panel stays as
        // the parent built it.
        try {
            final RemoteControl remoteControl = ((SFRTvApplication) this.app).getServiceProvider().getRemoteControl();
            ApplicationSession session = (ApplicationSession)remoteControl.getRemoteBase();
            DecoderType decoderType = remoteControl.getDecoderType();
            if (session != null) {
                this.loadChannelInfo(session.getLiveSession(), decoderType, false);
            } else {
                this.loadChannelInfo(null, decoderType, false);
            }
        } catch (RemoteControl.RemoteControlException ex) {
            this.loadChannelInfo(null, null, false);
        }


        return (GenericScreen)this.screen;
    }

    @Override
    protected void applyDefaultBackground() {
        // do nothing
    }

    public void updateChannel(final LiveSession se, final DecoderType decoderType) {
        if (se != null && se.getProgramInfo() != null) {
            final String newChannelName = se.getProgramInfo().getChannelName();
            final int newChannelId = se.getProgramInfo().getChannelId();
            // Worked case: with id -1 recorded, a session on channel 12 starts a lookup without a
            // snackbar, because -1 is not above 0. A later session on 15 starts one with a
            // snackbar, and a further update still on 15 starts nothing.
            final boolean doNotify = this.currentChannelId != newChannelId;
            if (doNotify) {
                loadChannelInfo(se, decoderType,this.currentChannelId > 0);
            }
            this.currentChannelName = newChannelName;
            this.currentChannelId = newChannelId;
        } else {
            this.currentChannelName = null;
        }
    }

    /**
     * Starts nothing when se is null. AsyncTask runs onPostExecute on the main thread, so
     * refreshPanel and the snackbar touch views there while the service lookups run on
     * Executors2.defaultExecutor.
     */
    private void loadChannelInfo(final LiveSession se, final DecoderType decoderType, final boolean doNotify) {
        // Load and display program
        if (se != null) {
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    return (Object) fetchChannels((LiveSession[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    applyResult((Boolean) result);
                }

                protected Boolean fetchChannels(LiveSession... params) {

                    // A session without program info yields false, and the panel is left
                    // untouched.
                    if (params[0].getProgramInfo() == null) {
                        return false;
                    }
                    int channelId = params[0].getProgramInfo().getChannelId();

                    // The same channel id is used as a different key per decoder: remote-control
                    // id for both DSL decoders, NC channel number for the fibre box. Other decoder
                    // types match no case and leave channel and program as they were, yet still
                    // return true and refresh.
                    try {

                        switch (decoderType) {
                            case DECODEUR_DSL_EVOLUTION:
                            case DECODEUR_DSL_NETGEM: {
                                channel = ((SFRTvApplication) app).getServiceProvider().getChannelService().findChannel(SFRChannel.ChannelKey.CHANNEL_REMOTE_CONTROL_ID, String.valueOf(channelId));
                                break;
                            }
                            case DECODEUR_FIBRE_ONE_BOX: {
                                channel = ((SFRTvApplication) app).getServiceProvider().getChannelService().findChannel(SFRChannel.ChannelKey.CHANNEL_NUM_NC, String.valueOf(channelId));
                                break;
                            }
                            default:
                                break;
                        }

                        // program is looked up separately with the same key, so one may be found
                        // while the other is null; showSnackbar checks both.
                        switch (decoderType) {
                            case DECODEUR_DSL_EVOLUTION:
                            case DECODEUR_DSL_NETGEM: {
                                program = ((SFRTvApplication) app).getServiceProvider().getEpgService().findCurrentProgram(SFRChannel.ChannelKey.CHANNEL_REMOTE_CONTROL_ID, String.valueOf(channelId));
                                break;
                            }
                            case DECODEUR_FIBRE_ONE_BOX: {
                                program = ((SFRTvApplication) app).getServiceProvider().getEpgService().findCurrentProgram(SFRChannel.ChannelKey.CHANNEL_NUM_NC, String.valueOf(channelId));
                                break;
                            }
                            default:
                                break;
                        }

                    } catch (ServiceException ex) {
                        // A ServiceException from either lookup skips the refresh, even if the
                        // first lookup already replaced channel.
                        return false;
                    }

                    return true;
                }

                protected void applyResult(Boolean success) {
                    if (screen != null && success) {
                        refreshPanel();
                        if (doNotify) {
                            showSnackbar();
                        }
                    }
                }

            }.executeOnExecutor(Executors2.defaultExecutor, new LiveSession[]{se});
        }
    }

    private void showSnackbar() {
        // Shows nothing unless both lookups produced a value; the message is formatted from the
        // channel title and the program title.
        if (channel != null && program != null) {

            final Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                    activity.getString(R.string.snackbar_channel_and_program, channel.getTitle(), program.getTitle()),
                    Snackbar.LENGTH_LONG).setAction(activity.getString(R.string.snackbar_watch_on_mobile_title), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openLive();
                        }
                    });

            // Applies the system bar inset to the snackbar, so it has to run before show().
            SystemBarPadding.applySnackbarInset(snackbar);

            snackbar.show();
        }
    }

    @Override
    public String[] requiredPermissions() {
        // Declares this single route path as the permission this controller requires.
        return new String[]{"/companion/current_session2"};
    }

    @Override
    public PanelPosition resolvePanel(String routePath, Bundle args) {
        return PanelPosition.INNER_RIGHT;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);
    }

}
