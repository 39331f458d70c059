/*
 * Drives the companion channel tab by loading, in order, the channel thematics, the channels of
 * the selected thematic, and those channels' now-and-next programs. Each result is kept in a
 * shared LiveState, so a rebuilt screen can be refilled from it. All loads report to the single
 * dataListener, which starts the next load and pushes results to the CompanionTabChannels screen
 * when one exists. A channel picked on the screen either tunes the set-top box, opens the live
 * page, or resolves a stream and opens the media player. After each thematic's channels arrive,
 * the channel playing in the live session is looked up and selected if it belongs to that
 * thematic.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.favorite.SFRPassportItem;
import com.welvelia.android.tv.remote.session.LiveSession;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.EpgService;
import com.welvelia.android.tv.root.data.source.StbController;
import com.welvelia.android.tv.root.data.account.ChannelDataLoader;
import com.welvelia.android.tv.root.data.account.StbSessionManager;
import com.welvelia.android.tv.root.view.screen.CompanionTabChannels;
import com.welvelia.android.tv.root.view.widget.TvGenericChannelSelectorView;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.EpgService.ProgramTimeSlot;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import java.util.List;

public class CompanionPresenter
        extends BaseTvScreen {

    private final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(CompanionPresenter.class);

    /**
     * Shared cache of thematics, channels, programs and selected ids; it outlives the screen,
     * which is dropped on every title change.
     */
    private final LiveTvFragment.LiveState state;
    private final EpgService dataRepository;
    private final StbController repository;

    /**
     * Set when a thematic's channels arrive and cleared when loading them fails. inflateScreen
     * uses it to choose between redrawing cached channels and picking the starting thematic.
     */
    private boolean thematicLoaded = false;
    /**
     * True after programs arrive in onThematicPrograms, false after onChannelsFiltered delivers a
     * filtered channel list.
     */
    private boolean epgLoaded = false;

    public CompanionPresenter(ActivityHost activity, Bundle data) {
        super(activity, data);
        // LiveState is an inner class, so a LiveTvFragment instance is built only to own it; the
        // fragment itself is not kept.
        state = new LiveTvFragment((ActivityHost) this.activity, null).new LiveState();
        dataRepository = new ChannelDataLoader((ConfigProvider) app);
        repository = StbSessionManager.getInstance((SFRTvApplication) app);
    }

    /**
     * Records the channel id in the shared state and, if a screen exists, shows it as the screen
     * title; a null channel changes nothing.
     */
    private void selectChannel(SFRChannel channel) {
        if (channel != null) {
            state.channelId = channel.getId();
            if (screen != null) {
                ((CompanionTabChannels) screen).setTitle(state.channelId);
            }
        }
    }

    private final TvGenericChannelSelectorView.TvGenericChannelSelectorListener channelSelectorListener =
            new TvGenericChannelSelectorView.TvGenericChannelSelectorListener() {

                // Mirrors the screen's detail panel: while it is shown, picking a channel opens
                // the live page instead of tuning the box.
                private boolean detailVisible = false;

                @Override
                public void onChannelSelected(SFRChannel channel) {
                    if (channel != null) {
                        if (detailVisible) {
                            openLive(channel);
                        } else {
                            // Tune failures are swallowed, so the channel is still selected
                            // locally even when the box did not switch.
                            try {
                                // Try play Channel
                                ((SFRTvApplication) app).getServiceProvider().getRemoteControl().tune(channel);
                            } catch (RemoteControl.RemoteControlException e) {
                                // Nothing to do for now
                            }
                        }
                        selectChannel(channel);
                    }
                }

                @Override
                public void onThematicSelected(SFRChannelThematic thematic) {
                    // The result comes back through dataListener.onThematicChannels, which
                    // replaces the cached channels and redraws the screen.
                    dataRepository.loadThematic(thematic, dataListener);
                }

                @Override
                public void onDetailVisibilityChanged(boolean visible) {
                    this.detailVisible = visible;
                }

                @Override
                public void onChannelFavoriteToggled(SFRChannel channel) {
                    if (channel != null) {
                        // Handled by starting playback through playChannel, which opens the media
                        // player once a stream is found.
                        playChannel(channel);
                    }
                }
            };

    @Override
    public CompanionTabChannels inflateScreen(LayoutInflater layoutInflater, ViewGroup root, String layout, Bundle data) {
        // Work happens only when no screen exists; an existing screen is returned as is, without
        // reloading thematics.
        if (screen == null) {
            screen = new CompanionTabChannels(layoutInflater, root);
            // When channels are already cached from an earlier screen, they are redrawn at once
            // under a thematic built from the cached label. Otherwise the starting thematic comes
            // from the passport item of type CHANNEL_THEMATIC.
            if (thematicLoaded) {
                if (!TextUtils.isEmpty(state.thematicId)) {
                    SFRChannelThematic thematic = SFRChannelThematic.newBuilder().setLabel(state.thematicId).build();

                    if (screen != null) {
                        ((CompanionTabChannels) screen).showThematicChannels(thematic, state.thematicChannels);
                    }
                }
            } else {
                state.setSelectedThematicId(((SFRTvApplication) app).getServiceProvider().getPassportService().findPassportItem(SFRPassportItem.ItemType.CHANNEL_THEMATIC).getId());
            }

            ((CompanionTabChannels) screen).setSelectorListener(channelSelectorListener);
            // Starts the load chain: thematics, then the selected thematic's channels, then their
            // programs, each step triggered from dataListener.
            dataRepository.loadThematics(dataListener);
        }
        return (CompanionTabChannels) screen;
    }

    @Override
    protected void applyDefaultBackground() {
        // nothing to apply here
    }

    /**
     * Maps the set-top box's current program to a channel and selects it, but only when that
     * channel is in the loaded thematic; a null session does nothing.
     */
    public void handleRemoteCommand(LiveSession liveSession) {
        if (liveSession != null) {
            new AsyncTask<LiveSession, Void, Boolean>() {

                private SFRChannel foundChannel = null;
                private int channelNumber;

                @Override
                protected Boolean doInBackground(LiveSession... params) {

                    // The session carries a channel number, so the lookup uses the CHANNEL_NUM_NC
                    // key rather than a channel id.
                    channelNumber = params[0].getProgramInfo().getChannelId();

                    try {
                        foundChannel = ((SFRTvApplication) app).getServiceProvider().getChannelService().findChannel(SFRChannel.ChannelKey.CHANNEL_NUM_NC, String.valueOf(channelNumber));
                    } catch (ServiceException e) {
                        // A lookup error yields false, and onChannelFound then leaves the
                        // selection unchanged.
                        return false;
                    }
                    return true;

                }

                @Override
                protected void onPostExecute(Boolean found) {
                    onChannelFound(found);
                }

                protected void onChannelFound(Boolean found) {
                    if (found && state.thematicChannels != null) {

                        // search the channel inside current thematic
                        SFRChannel redirectedChannelInThematic = null;
                        // Matching is by id, and the thematic's own instance is selected rather
                        // than the looked-up one. Example: if the box plays the channel numbered 5
                        // and that channel's id is in the thematic list, that entry becomes
                        // selected; if it is not in the list, nothing is selected.
                        for (SFRChannel channel : state.thematicChannels) {
                            if (channel != null && TextUtils.equals(channel.getId(), foundChannel.getId())) {
                                redirectedChannelInThematic = channel;
                                break;
                            }
                        }

                        if (redirectedChannelInThematic != null) {
                            CompanionPresenter.this.selectChannel(redirectedChannelInThematic);
                        }
                    }
                }

            }.executeOnExecutor(Executors2.defaultExecutor, liveSession);
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/companion/channels"};
    }

    @Override
    public void onTitleChanged(String newTitle) {
        super.onTitleChanged(newTitle);
        if (screen != null) {
            ((CompanionTabChannels) screen).clearSelectorListener();
            screen = null;
        }
    }


    /**
     * Navigates to the live page, passing the BZS.SA flag and, when a channel is given, its id.
     */
    private void openLive(SFRChannel channel) {
        Bundle info = new Bundle();
        if (channel != null) {
            info.putString("channelId", channel.getId());
        }
        info.putBoolean("BZS.SA", true);
        getRouter().navigate("/live", info);
    }

    /**
     * Looks up the current program and resolves a stream off the main thread. It then opens the
     * media player with the program's title, genre and duration, the channel logo and the chosen
     * stream.
     */
    private void playChannel(SFRChannel channel) {
        new AsyncTask<Void, Void, SFRStream>() {

            Exception ex;
            SFREpgProgram program;

            @Override
            protected SFRStream doInBackground(Void... params) {

                try {
                    program = ((SFRTvApplication) app).getServiceProvider().getEpgService().findCurrentProgram(
                            SFRChannel.ChannelKey.CHANNEL_ID, channel.getId()
                    );
                    StreamGroup group = ((SFRTvApplication) app).getServiceProvider().getChannelService().resolveStream(SFRStream.SourceType.DEVICE, channel);
                    if (group.hasExtras()) {
                    }
                    SFRStream found = null;
                    // Example: for streams [SS, HLS] the SS one is kept; for [HLS, SS] or [SS, SS,
                    // HLS] the last SS is chosen.
                    for (SFRStream stream : group.getStreams()) {
                        // an SS stream is kept when followed by an HLS one, otherwise the latest stream wins
                        if (found == null || stream.getProtocol() != SFRStream.Protocol.HLS
                                || found.getProtocol() != SFRStream.Protocol.SS) {
                            found = stream;
                        }
                    }
                    if (found != null) {
                        return found;
                    }
                    // An empty stream list becomes an error, so onStreamLoaded skips navigation.
                    ex = new ServiceException(ServiceException.getStreamError, "No stream available");
                } catch (ServiceException se) {
                    ex = se;
                }
                return null;
            }

            @Override
            protected void onPostExecute(SFRStream sfrStream) {
                onStreamLoaded(sfrStream);
            }

            protected void onStreamLoaded(SFRStream stream) {
                // Navigation happens only when no error was recorded; on an error the user stays
                // on this tab.
                if (ex == null) {
                    Bundle data = new Bundle();
                    data.putBoolean("BZS.SA", true);
                    data.putString("title", program.getTitle());
                    data.putString("subtitle", program.getGenre());
                    data.putString("image", channel.getLogo().getUri());
                    data.putInt("duration", program.getDurationInSeconds());
                    data.putParcelable("sfr-stream", stream);
                    getRouter().navigate("/mediaplayer", data);
                }
            }

        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * Single listener for every load in the chain. Each callback first stores its result in the
     * shared state, so the data is kept even with no screen attached, and then updates the screen.
     */
    private final EpgService.ThematicListener dataListener = new EpgService.ThematicListener() {

        @Override
        public void onThematicsLoaded(List<SFRChannelThematic> thematics) {
            // store the loaded thematics
            state.thematicsUpdateTime = DateUtils.now();
            state.thematics = thematics;

            // prepare the thematic matching the selected thematic id
            SFRChannelThematic favoriteThematic = SFRChannelThematic.newBuilder()
                    .setLabel(state.getSelectedThematicId())
                    .build();

            if (screen != null) {
                // set the thematics on view
                ((CompanionTabChannels) screen).showThematicList(favoriteThematic, thematics);
            }

            // load favorite thematic
            dataRepository.loadThematic(favoriteThematic, dataListener);
        }

        @Override
        public void onThematicChannelsFailed(SFRChannelThematic thematic) {
            thematicLoaded = false;
        }

        @Override
        public void onThematicChannels(SFRChannelThematic thematic, List<SFRChannel> channels) {

            final String previousThematicLabel = state.thematicId;
            state.thematicUpdateTime = DateUtils.now();
            state.thematicId = thematic.getLabel();
            state.thematicChannels = channels;

            // Labels are compared ignoring case, and the first load, with no previous label, keeps
            // the cache. Example: moving from Sport to Cinema clears cached programs, while Sport
            // to SPORT does not.
            if (previousThematicLabel != null && !previousThematicLabel.equalsIgnoreCase(state.thematicId)) {
                // changed then reset epgs data.
                state.clearEpgCache();
            }
            thematicLoaded = true;

            // The now-and-next request passes this listener, so its results return through
            // onThematicPrograms or onChannelsFiltered.
            if (screen != null) {
                ((CompanionTabChannels) screen).showThematicChannels(thematic, channels);
                // preparing now and next task
                dataRepository.loadChannelThematics(null, ProgramTimeSlot.NNTT2, channels, this);
            }

            // Runs after every channel load, so the playing channel is selected again whenever the
            // thematic changes.
            handleRemoteCommand(repository.getLiveSession());
        }

        @Override
        public void onDone() {
            if (screen != null) {
                ((CompanionTabChannels) screen).reset();
            }
        }

        @Override
        public void onThematicPrograms(ProgramTimeSlot timeSlot, List<EpgChannelPrograms> epgChannels) {

            // Only the NOW and NNTT2 slots are cached; other slots are just shown.
            switch (timeSlot) {
                case NOW:
                    state.nowUpdateTime = DateUtils.now();
                    state.nowPrograms = epgChannels;
                    break;
                case NNTT2:
                    state.nowUpdateTime = DateUtils.now();
                    state.nnttPrograms = epgChannels;
                    break;
                default:
                    break;
            }

            epgLoaded = true;

            if (screen != null) {
                ((CompanionTabChannels) screen).showEpgChannels(timeSlot, epgChannels);
            }
        }

        // A filtered channel list replaces the program view, so epgLoaded is reset.
        @Override
        public void onChannelsFiltered(ProgramTimeSlot timeSlot, List<SFRChannel> channels) {
            epgLoaded = false;
            if (screen != null) {
                ((CompanionTabChannels) screen).showChannelList(timeSlot, channels);
            }
        }

    };
}
