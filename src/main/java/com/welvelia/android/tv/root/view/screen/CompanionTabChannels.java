/*
 * Tab view for a companion channel list; it wraps a single TvGenericChannelSelectorView and
 * forwards every call to it. The caller gets the inflated view through getView and feeds it
 * thematics, channels and programme-guide data through the show methods. The caller also registers
 * or clears the selector's listener. The class keeps no state of its own beyond the two views.
 */
package com.welvelia.android.tv.root.view.screen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.widget.TvGenericChannelSelectorView;
import com.welvelia.android.tv.service.EpgService;

import java.util.List;

public class CompanionTabChannels implements ViewProvider {

    /**
     * Logger
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CompanionTabChannels.class);

    private final View view;
    private final TvGenericChannelSelectorView selector;

    public CompanionTabChannels(final LayoutInflater inflater, final ViewGroup container) {
        // attachToRoot is false, so the container only supplies layout parameters and the caller
        // must attach the returned view itself.
        view = inflater.inflate(R.layout.companion_tab_channels, container, false);
        selector = (TvGenericChannelSelectorView) view.findViewById(R.id.tv_companion_bundle_channel_selector);
        // The inflated root is cast to ViewGroup for the floating button, so the layout's root
        // element must be a ViewGroup or construction throws ClassCastException.
        selector.addFab(inflater, (ViewGroup) view);
    }

    public void clearSelectorListener() {
        selector.setTvGenericChannelSelectorListener(null);
    }

    @Override
    public View getView() {
        return view;
    }

    public void setTitle(final String title) {
        // The title string is passed to the selector as a channel search.
        selector.applyChannelSearch(title);
    }

    public void showThematicChannels(final SFRChannelThematic selectedThematic, final List<SFRChannel> channelList) {
        selector.onChannelsLoaded(selectedThematic, channelList);
    }

    public void showEpgChannels(final EpgService.ProgramTimeSlot timeSlot, final List<EpgChannelPrograms> programs) {
        selector.setEpgData(timeSlot, programs);
    }

    public void showChannelList(final EpgService.ProgramTimeSlot timeSlot, final List<SFRChannel> channels) {
        selector.onChannelSourceUpdated(timeSlot, channels);
    }

    public void showThematicList(final SFRChannelThematic userChannelThematic, final List<SFRChannelThematic> thematics) {
        selector.onThematicsLoaded(userChannelThematic, thematics);
    }


    public void reset() {
        selector.onResumeNoop();
    }

    public void setSelectorListener(final TvGenericChannelSelectorView.TvGenericChannelSelectorListener listener) {
        selector.setTvGenericChannelSelectorListener(listener);
    }
}
