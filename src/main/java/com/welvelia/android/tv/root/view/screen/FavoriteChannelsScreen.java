/*
 * Settings screen for picking favourite channels, built on a TvGenericChannelSelectorView that the
 * caller fills with thematics and channels. Of the selector's four callbacks, only thematic
 * selection is forwarded to the FavoriteChannelListener; the other three are empty. The
 * constructor registers the callbacks and passes true to the selector's
 * setChannelClickAsFavoriteToggleAction.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.theme.common.view.screen.LegacyScreen;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.view.widget.TvGenericChannelSelectorView;

import java.util.List;

public class FavoriteChannelsScreen extends LegacyScreen {

    /**
     * Logger
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(FavoriteChannelsScreen.class);

    private FavoriteChannelListener listener;
    private final TvGenericChannelSelectorView favoriteSelector = (TvGenericChannelSelectorView) view.findViewById(R.id.tv_settings_favorite_channel_selector);

    /**
     * Created in the field initializer, before the constructor body registers it. It stays
     * registered on the selector after release, where the null check turns forwarded calls into
     * no-ops.
     */
    private TvGenericChannelSelectorView.TvGenericChannelSelectorListener channelListener = new TvGenericChannelSelectorView.TvGenericChannelSelectorListener() {

        @Override
        public void onThematicSelected(final SFRChannelThematic channelThematic) {
            if(listener != null) {
                listener.onThematicSelected(channelThematic);
            }
        }

        // This callback and the next two are empty, so detail visibility, channel selection and
        // favourite toggling are not reported to this screen's listener.
        @Override
        public void onDetailVisibilityChanged(boolean visible) {
        }

        @Override
        public void onChannelSelected(final SFRChannel channel) {
        }

        @Override
        public void onChannelFavoriteToggled(final SFRChannel channel) {
        }

    };

    public FavoriteChannelsScreen(final Activity activity, final LayoutInflater inflater, final ViewGroup parent) {
        super(activity, inflater, parent, R.layout.tv_settings_favorite_channels_screen, ((MainView)activity).getThemeHelper());

        favoriteSelector.setTvGenericChannelSelectorListener(channelListener);
        favoriteSelector.setChannelClickAsFavoriteToggleAction(true);
    }

    /**
     * Both show methods pass the data straight to the selector, along with the selected thematic.
     */
    public void showThematics(final SFRChannelThematic selectedThematic, final List<SFRChannelThematic> thematics) {
        favoriteSelector.onThematicsLoaded(selectedThematic, thematics);
    }

    public void showChannels(final SFRChannelThematic selectedThematic, final List<SFRChannel> channelList) {
        favoriteSelector.onChannelsLoaded(selectedThematic, channelList);
    }

    @Override
    public void release() {
        super.release();
        listener = null;
    }

    public void setListener(FavoriteChannelListener listener) {
        this.listener = listener;
    }

    public interface FavoriteChannelListener {
        void onThematicSelected(SFRChannelThematic item);
    }
}
