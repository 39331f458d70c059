/*
 * Lists media servers found on the network and lets the user open one. createScreen records a view
 * event, shows the toolbar with the media center title, builds or reuses an UpnpSearchScreen,
 * registers a listener with the DeviceDiscovery singleton and starts a search. Content directories
 * that are found are added to a new UpnpDeviceAdapter, and notified uuids are removed from it.
 * Clicking a UpnpServiceBase navigates to "/mediaserver/0" with arguments from MediaServerScreen.
 * onTitleChanged clears the view's listeners and unregisters from discovery, so each createScreen
 * needs a matching onTitleChanged.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.content.adapter.UpnpDeviceAdapter;
import com.welvelia.android.tv.root.view.screen.UpnpSearchScreen;
import com.welvelia.android.upnp.didl.DeviceDiscovery;
import com.welvelia.android.upnp.service.ServiceUrns;
import com.welvelia.android.upnp.service.UpnpServiceBase;
import com.welvelia.android.model.Device;

/**
 * Controller screen for media center
 *
 */
public class MediaCenterScreen extends BaseTvScreen {

    /** Class logger */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(MediaCenterScreen.class);

    /** Device discovery */
    private final DeviceDiscovery discovery = DeviceDiscovery.getInstance();


    /** Device list adapter */
    private UpnpDeviceAdapter adapter;

    // Device listener
    private final DeviceDiscovery.DeviceListener deviceListener = new DeviceDiscovery.DeviceListener() {
        @Override
        public void onContentDirectoryFound(final UpnpServiceBase directory) {
            // Each content directory that is found is added to the list on screen.
            adapter.addDevice(directory);
        }

        @Override
        public void onAvTransportFound(final ServiceUrns transport) {
        }

        @Override
        public void onNotify(final String uuid) {
            // A notify for a uuid removes the matching device from the list.
            adapter.removeDevice(uuid);
        }
    };

    /**
     * @see BaseTvScreen
     */
    @Override
    public ViewProvider inflateScreen(final LayoutInflater inflater, final ViewGroup parent, final String path, final Bundle args) {
        return createScreen(inflater, parent, path, args);
    }

    /**
     *
     * @param host The parent {@link ActivityHost}
     * @param results
     */
    public MediaCenterScreen(final ActivityHost host, final Bundle results) {
        super(host, results);
    }

    /**
     * Create the view
     *
     * @param inflater
     * @param parent
     * @param path
     * @param args
     * @return created view
     */
    public UpnpSearchScreen createScreen(final LayoutInflater inflater, final ViewGroup parent, final String path, final Bundle args) {
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher()
                .trackEvent(Report.builder().setType(Report.ReportType.VIEW)
                .setKey(Report.ReportKey.VIEW_MEDIACENTER_HOME).build());

        // The base inflateScreen runs for its side effects; its return value is ignored in favour
        // of the UpnpSearchScreen built below.
        super.inflateScreen(inflater, parent, path, args);

        // Configure toolbar
        getToolbarController().show();
        Toolbar toolbar = getToolbarController().getToolbar();
        if (toolbar != null) {
            toolbar.setTitle(R.string.tv_menu_media_center);
        }

        if (screen == null) {
            // Create screen
            screen = new UpnpSearchScreen(inflater, parent);
        }

        discovery.addListener(deviceListener);

        // Each call builds a new adapter, so devices from an earlier visit are not kept; the
        // listener reads this field on every callback, so it always writes into the current
        // adapter.
        adapter = new UpnpDeviceAdapter();
        ((UpnpSearchScreen)screen).setDeviceAdapter(adapter);

        ((UpnpSearchScreen)screen).setRefreshListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                refreshDevices();
            }
        });
        ((UpnpSearchScreen)screen).setDeviceClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings({"StatementWithEmptyBody"})
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Only UpnpServiceBase items lead anywhere; other device kinds are ignored.
                Device item = (Device)parent.getAdapter().getItem(position);
                if (item instanceof UpnpServiceBase) {
                    openServer((UpnpServiceBase) item);
                } else if (item instanceof ServiceUrns) {

                }
            }
        });

        refreshDevices();

        return (UpnpSearchScreen)screen;
    }

    /**
     * The list is cleared and the searching state shown before the search starts. The removal
     * callback sets the view back to idle and checks screen again, because the view may have been
     * dropped in the meantime.
     */
    private void refreshDevices() {
        if (screen != null) {

            ((UpnpSearchScreen)screen).showSearching();

            adapter.clear();
            discovery.startSearch(new DeviceDiscovery.RemovalCallback() {
                @Override
                public void onRemoved() {
                    if (screen != null) {
                        ((UpnpSearchScreen)screen).showIdle();
                    }
                }
            });
        }
    }

    /**
     * @see BaseTvScreen#onShow()
     */
    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Coming back to this screen restarts discovery, so the list is refreshed.
        refreshDevices();
    }

    /**
     * @see BaseTvScreen#resolvePanel(String, Bundle)
     */
    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(final String path, final Bundle args){
        return KeyHandlingScreen.PanelPosition.INNER;
    }

    /**
     * @see BaseTvScreen#requiredPermissions()
     */
    @Override
    public String[] requiredPermissions() {
        return new String[]{
                "/mediacenter"
        };
    }

    /**
     * @see com.welvelia.android.tv.root.view.controller.BaseTvScreen#onTitleChanged(String)
     */
    @Override
    public void onTitleChanged(final String path) {
        super.onTitleChanged(path);

        if (screen != null) {
            ((UpnpSearchScreen)screen).clearListeners();
            screen = null;
        }

        // Unregistering sits outside the screen check, so it runs even when no view exists.
        discovery.removeListener(deviceListener);
    }


    private void openServer(final UpnpServiceBase server) {
        // The ContentDirectory root id "0" is passed with no class, so MediaServerScreen browses
        // the root and shows it as a sectioned list.
        Bundle args = MediaServerScreen.createArguments(activity, server, "0", null);
        getRouter().navigate("/mediaserver/0", args);
    }
}
