/*
 * Builds the tablet companion's two tabs, one for the current session and one for the remote, from
 * the decoder type and the set-top box state. showDecoderTabs fills a Bundle per tab with a left
 * view path under "bklvi" and a right view path under "bkrvi", merges in the matching inherited
 * bundle, and adds each tab with a panel from createSessionPanel or createRemotePanel. Both panels
 * are created on first use and then reused, so each holds its overlay screens from the parent
 * controller only once. After both tabs are added, the tab at alternatePageIndex is selected.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.data.source.StbController;

/**
 * Controller du compagnon dans sa version tablette
 *
 */
public class CompanionController extends CompanionTabController {

    /** LOG_TAG */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CompanionController.class);

    /** Panel de session */
    protected OverlayableScreen sessionPanel = null;

    /** Panel de telecommande */
    protected OverlayableScreen remotePanel = null;

    /**
     * Contructeur
     * @param host Room d'activite
     * @param bundle Bundle d'initialisation
     */
    public CompanionController(final ActivityHost host, final Bundle bundle) {
        super(host, bundle);
    }

    /** {@inheritDoc} */
    @Override protected void showDecoderTabs(final StbController.StbState state, final DecoderType decoderType) {
        // With alternatePageIndex at 0, the selectTab calls below show the first tab added, which
        // is the session tab.
        this.defaultPageIndex = 1;
        this.alternatePageIndex = 0;
        // remoteBundle is merged into the remote tab's bundle further down, so the remote screen
        // receives the decoder type name under this key.
        this.remoteBundle.putString("bundle_key_stb_type", decoderType.name());
        this.remoteScreen.setInputMode(CompanionRemoteScreen.InputMode.NUMPAD);

        // Only the fibre box gets a session view that follows the box state and a shortcuts view
        // on the remote tab; every other decoder type takes the default branch.
        switch (decoderType) {
            case DECODEUR_FIBRE_ONE_BOX:

                Bundle mainBundle = new Bundle();
                // The state picks both the left view path and the bundle merged with it: live
                // session, VOD session, or the no-session view for any other state.
                switch (state) {
                    case STB_ON_LIVE_SESSION:
                        mainBundle.putString("bklvi", "/companion/current_session2");
                        mainBundle.putAll(liveSessionBundle);
                        break;
                    case STB_ON_VOD_SESSION:
                        // VOD session
                        mainBundle.putString("bklvi", "/companion/current_vod_session");
                        mainBundle.putAll(vodSessionBundle);
                        break;
                    default:
                        mainBundle.putString("bklvi", "/companion/default");
                        mainBundle.putAll(noSessionBundle);
                        break;
                }
                // The right side of the session tab shows the channel list whatever the state.
                mainBundle.putString("bkrvi", "/companion/channels");

                // Main tab
                this.addTab(this.createSessionPanel(), mainBundle, "/companion/default",
                    this.activity.getString(R.string.companion_current_session_title_tablet));

                // A fresh Bundle is needed here because the first one was handed to addTab above.
                mainBundle = new Bundle();
                mainBundle.putString("bklvi", "/companion/remote");
                mainBundle.putAll(remoteBundle);
                mainBundle.putString("bkrvi", "/companion/shortcuts");
                mainBundle.putAll(shortcutsBundle);

                // Remote tab
                this.addTab(this.createRemotePanel(), mainBundle, "/companion/remote",
                    this.activity.getString(R.string.companion_remote_title_tablet));

                this.selectTab(this.alternatePageIndex);
                break;
            default:
                // For other decoders the session tab always shows the default no-session view, and
                // the remote tab below has no right view.
                mainBundle = new Bundle();
                mainBundle.putString("bklvi", "/companion/default");
                mainBundle.putAll(noSessionBundle);
                mainBundle.putString("bkrvi", "/companion/channels");

                // Main tab
                this.addTab(this.createSessionPanel(), mainBundle, "/companion/default",
                    this.activity.getString(R.string.companion_current_session_title_tablet));

                mainBundle = new Bundle();
                mainBundle.putString("bklvi", "/companion/remote");
                mainBundle.putAll(remoteBundle);

                // Remote tab
                this.addTab(this.createRemotePanel(), mainBundle, "/companion/remote",
                    this.activity.getString(R.string.companion_remote_title_tablet));

                this.selectTab(this.alternatePageIndex);
                break;
        }
    }

    /**
     * Session panel creation
     * @return Session panel
     */
    private OverlayableScreen createSessionPanel() {
        // The panel is built once, and later calls return that same instance, so calling
        // showDecoderTabs again does not add the overlays a second time.
        if (this.sessionPanel == null) {
            this.sessionPanel = new OverlayableScreen(this.host, null);
            this.sessionPanel.addOverlays(this.channelsScreen, this.currentSessionScreen, this.vodSessionScreen, this.searchingScreen);
        }
        return this.sessionPanel;
    }

    /**
     * Players remote panel creation
     * @return Players remote panel
     */
    private OverlayableScreen createRemotePanel() {
        // Built once like the session panel, holding the remote and shortcuts screens as overlays.
        if (this.remotePanel == null) {
            this.remotePanel = new OverlayableScreen(this.host, null);
            this.remotePanel.addOverlays(this.remoteScreen, this.shortcutsScreen);
        }
        return this.remotePanel;
    }
}
