/*
 * Drives the favourite-channels settings page. Inflation reports a view event, reuses or builds a
 * FavoriteChannelsScreen, and asks a per-controller EpgService to load thematics. The list comes
 * back to channelListener, which shows it with a thematic built from the passport entry and then
 * loads that thematic's channels. Picking another thematic on screen goes through thematicListener
 * to the same loadThematic call, and channel results end in showChannels. Every callback checks
 * the shared screen field first, so results that arrive after onTitleChanged has released and
 * nulled it are dropped.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.favorite.SFRPassportItem;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.EpgService;
import com.welvelia.android.tv.root.data.account.ChannelDataLoader;
import com.welvelia.android.tv.root.view.screen.FavoriteChannelsScreen;
import com.welvelia.android.tv.service.EpgService.ProgramTimeSlot;
import com.welvelia.android.tv.service.ConfigProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * <p>Controleur pour écran de gestion des canaux favoris.</p>
 *
 */
public class FavoriteChannelsController extends BaseTvScreen {

    private static final Logger logger = LoggerFactory.getLogger(FavoriteChannelsController.class);

    /**
     * Screen-side listener, attached only when a new screen is built. A selected thematic is
     * forwarded to the repository with channelListener as callback, so its channels come back
     * through onThematicChannels.
     */
    FavoriteChannelsScreen.FavoriteChannelListener thematicListener = new FavoriteChannelsScreen.FavoriteChannelListener() {
        @Override
        public void onThematicSelected(SFRChannelThematic thematic) {
            if (screen != null) {
                channelRepository.loadThematic(thematic, channelListener);
            }
        }
    };

    /**
     * Repository callback shared by the thematic-list load and every per-thematic channel load.
     * Failure, program, filter and done events do nothing here.
     */
    EpgService.ThematicListener channelListener = new EpgService.ThematicListener() {
        @Override
        public void onThematicChannelsFailed(SFRChannelThematic thematic) {

        }

        @Override
        public void onThematicsLoaded(List<SFRChannelThematic> thematics) {

            // Thématique mémorisée dans le passeport
            String thematicCode = ((SFRTvApplication) app).getServiceProvider().getPassportService().findPassportItem(SFRPassportItem.ItemType.CHANNEL_THEMATIC).getId();
            // The preselected thematic is a new object carrying only the passport item's id as its
            // label, not an entry taken from the loaded list.
            SFRChannelThematic thematic = SFRChannelThematic.newBuilder().setLabel(thematicCode).build();

            // The list is shown first. The channel load for the preselected thematic starts only
            // while a screen exists.
            if (screen != null) {
                ((FavoriteChannelsScreen) screen).showThematics(thematic, thematics);

                // et on charge ses chaînes
                channelRepository.loadThematic(thematic, channelListener);

            }
        }

        @Override
        public void onThematicPrograms(ProgramTimeSlot programTimeSlot, List<EpgChannelPrograms> programs) {
            // Nothing
        }

        @Override
        public void onChannelsFiltered(ProgramTimeSlot timeSlot, List<SFRChannel> channels) {
            // Nothing
        }

        @Override
        public void onDone() {

        }

        @Override
        public void onThematicChannels(SFRChannelThematic selectedThematic, List<SFRChannel> channels) {
            // Results for any thematic, preselected or chosen, are shown with the thematic the
            // repository reports back.
            if (screen != null) {
                ((FavoriteChannelsScreen) screen).showChannels(selectedThematic, channels);
            }
        }
    };

    /**
     * All loads from this controller and from both listeners go through this field, which is
     * assigned once in the constructor.
     */
    EpgService channelRepository;

    public FavoriteChannelsController(ActivityHost host, Bundle arguments) {
        super(host, arguments);

        // One repository per controller, built on the application, which must be a ConfigProvider
        // or the cast throws.
        channelRepository = new ChannelDataLoader((ConfigProvider) app);

    }

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String topScreenPath, Bundle parentBundle) {
        return createFavoritesScreen(inflater, container, topScreenPath, parentBundle);
    }

    /**
     * Reports the view event, lets the base class inflate, then reuses the current screen or
     * creates one. The screen listener is set only on creation, so reuse does not register it
     * again. Each call starts a fresh thematic load, so re-inflating refreshes the list.
     */
    public FavoriteChannelsScreen createFavoritesScreen(LayoutInflater inflater, ViewGroup container, String topScreenPath, Bundle parentBundle) {

        // TCA
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(
                Report.builder()
                        .setType(Report.ReportType.VIEW)
                        .setKey(Report.ReportKey.VIEW_SETTINGS_FAVORITES)
                        .build());

        super.inflateScreen(inflater, container, topScreenPath, parentBundle);

        final FavoriteChannelsScreen new_screen;
        if (screen != null) {
            new_screen = (FavoriteChannelsScreen) screen;
        } else {
            new_screen = new FavoriteChannelsScreen(activity, inflater, container);
            screen = new_screen;

            new_screen.setListener(thematicListener);
        }

        new_screen.showPage(R.string.tv_settings_favorite_channels_title);

        // On charge les thématiques
        channelRepository.loadThematics(channelListener);

        return new_screen;
    }

    /**
     * After the base handling, the screen is released and dropped. The next inflation therefore
     * builds a new FavoriteChannelsScreen and attaches thematicListener again, and pending
     * callbacks see null and do nothing.
     */
    @Override
    public void onTitleChanged(String newTitle) {
        super.onTitleChanged(newTitle);
        if (screen != null){
            ((FavoriteChannelsScreen) screen).release();
            screen = null;
        }
    }

    /**
     * Single permission path, the same route SettingsHomeController navigates to for
     * FAVORITE_CHANNELS.
     */
    @Override
    public String[] requiredPermissions() {
        return new String[] {
                "/settings/favorites"
        };
    }

    /**
     * Always the outer panel, whatever paths or bundle are passed.
     */
    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(String topScreenPaths, Bundle parentBundle) {
        return KeyHandlingScreen.PanelPosition.OUTER;
    }
}
