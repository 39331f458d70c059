/*
 * Browses one container of a media server. createScreen reads the server, container id and class
 * from arguments built by createArguments, sets the toolbar title, reuses or builds an
 * UpnpDeviceScreen and starts browsing. The ContentDirectoryBrowser singleton delivers a
 * ServiceSession through a callback. On success the session is kept and shown, as an image grid
 * for photo albums or as a sectioned list otherwise; on error the session is cleared. Clicks come
 * back through onMediaClick: containers open a nested "/mediaserver/<id>" screen, ListVariable
 * items open the tabbed image viewer, and other variables go to the media player.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.transition.DeviceInfoFactory;
import com.welvelia.android.tv.root.view.content.adapter.ImageViewerAdapter;
import com.welvelia.android.tv.root.view.content.adapter.MediaItemAdapter;
import com.welvelia.android.tv.root.view.content.adapter.SectionBucketAdapter;
import com.welvelia.android.tv.root.view.screen.UpnpDeviceScreen;
import com.welvelia.android.upnp.ResultCallback2;
import com.welvelia.android.upnp.didl.BrowseCallback;
import com.welvelia.android.upnp.didl.ContentDirectoryBrowser;
import com.welvelia.android.upnp.service.ServiceSession;
import com.welvelia.android.upnp.service.UpnpServiceBase;
import com.welvelia.android.upnp.service.model.ServiceDescriptor;
import com.welvelia.android.upnp.service.model.ServiceMetadata;
import com.welvelia.android.upnp.service.model.ServiceProperty;
import com.welvelia.android.upnp.service.model.UpnpClass;
import com.welvelia.android.upnp.service.model.info.ServiceBase;
import com.welvelia.android.upnp.service.model.variable.ListVariable;
import com.welvelia.android.upnp.service.model.variable.VariableBase;
import com.welvelia.android.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller screen for media server
 *
 */
public class MediaServerScreen extends BaseTvScreen implements MediaItemAdapter.MediaClickListener {

    /** Class logger */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(MediaServerScreen.class);

    /** Content browser */
    private final BrowseCallback browser = ContentDirectoryBrowser.getInstance();

    /** Selected server */
    private UpnpServiceBase server;
    /**
     * The container id and class are set from the arguments on each createScreen; a null class
     * selects the sectioned list.
     */
    private String containerId;
    private UpnpClass upnpClass;

    /** Server session */
    private ServiceSession session;


    /**
     * @see BaseTvScreen
     */
    @Override
    public ViewProvider inflateScreen(final LayoutInflater inflater, final ViewGroup parent, final String path, final Bundle args) {
        return createScreen(inflater, parent, path, args);
    }

    /**
     *
     *
     * @param host The parent {@link ActivityHost}
     * @param results
     */
    public MediaServerScreen(final ActivityHost host, final Bundle results) {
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
    public UpnpDeviceScreen createScreen(final LayoutInflater inflater, final ViewGroup parent, final String path, final Bundle args) {

        // These keys match createArguments; a bundle built elsewhere leaves the fields null, and
        // the title then falls back to the media center string.
        server = (UpnpServiceBase)args.getSerializable("server");
        containerId = args.getString("containerId");
        upnpClass = (UpnpClass)args.getSerializable("upnpClass");

        // Configure toolbar
        getToolbarController().show();
        Toolbar toolbar = getToolbarController().getToolbar();
        if (toolbar != null) {
            if (server != null) {
                toolbar.setTitle(server.getUdn());
            } else {
                toolbar.setTitle(R.string.tv_menu_media_center);
            }
        }

        if (screen == null) {
            // Create screen
            screen = new UpnpDeviceScreen(inflater, parent);
        }

        // Browsing starts only after the view exists, because browseContainer does nothing while
        // screen is null.
        browseContainer();

        return (UpnpDeviceScreen)screen;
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
                "/mediaserver"
        };
    }

    /**
     * @see com.welvelia.android.tv.root.view.controller.BaseTvScreen#onTitleChanged(String)
     */
    @Override
    public void onTitleChanged(final String path) {
        super.onTitleChanged(path);

        if (screen != null) {
            ((UpnpDeviceScreen)screen).clearAdapter();
            screen = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Coming back to this screen browses again, so the container content is reloaded.
        browseContainer();
    }


    private void browseContainer() {

        AppLogger.warn(LOG, "browseContainer screen=" + (screen != null));

        // With no view nothing is fetched, so no session callback runs.
        if (screen != null) {

            ((UpnpDeviceScreen)screen).showLoading();

            fetchContainer();
        }
    }

    private void fetchContainer() {
        ResultCallback2<ServiceSession> sessionCallback = new ResultCallback2<ServiceSession>() {
            @Override
            public void onSuccess(final ServiceSession session) {
                // The session is kept so that onMediaClick can find a clicked image's index among
                // the descriptor's variables.
                MediaServerScreen.this.session = session;

                // Server found
                if (screen != null) {
                    ((UpnpDeviceScreen)screen).showContent(session);
                }

                // Reads every descriptor variable before the adapters are built.
                ServiceDescriptor descriptor = session.getDescriptor();
                if (descriptor != null) {
                    for (VariableBase var : descriptor.getVariables()) {
                        var.getDescription();
                        for (ServiceProperty prop : var.getProperties()) {

                        }
                    }
                }

                // The view is checked again because the callback can arrive after onTitleChanged
                // has nulled it.
                if (screen != null) {

                    ImageViewerAdapter imageAdapter;
                    SectionBucketAdapter sectionsAdapter;

                    if (upnpClass != null) {

                        // A switch on a String compares with equals, and a null class name throws
                        // NullPointerException. The photo album class gives an image grid whose
                        // column count comes from resources; any other class gives a single-column
                        // sectioned list.
                        switch (upnpClass.getClassName()) {

                            case "object.container.album.photoAlbum":
                                // Show images in columns

                                imageAdapter = new ImageViewerAdapter(activity, session, MediaServerScreen.this);
                                ((UpnpDeviceScreen)screen).showAdapter(imageAdapter, activity.getResources().getInteger(R.integer.tv_mediaserver_photoalbum_column));
                                break;

                            default:
                                sectionsAdapter = new SectionBucketAdapter(activity, session, MediaServerScreen.this);
                                ((UpnpDeviceScreen)screen).showAdapter(sectionsAdapter, 1);
                        }

                    } else {
                        sectionsAdapter = new SectionBucketAdapter(activity, session, MediaServerScreen.this);
                        ((UpnpDeviceScreen)screen).showAdapter(sectionsAdapter, 1);
                    }
                }
            }

            @Override
            public void onError(final Exception ex) {
                // Inside this callback the name session refers to the outer field, which has just
                // been set to null, so showContent receives null and shows empty content.
                MediaServerScreen.this.session = null;

                // Show empty content
                if (screen != null) {
                    ((UpnpDeviceScreen)screen).showContent(session);
                }
            }
        };

        // Browses the current server and container; the result arrives through the callback above.
        browser.browse(server, containerId, sessionCallback);
    }

    @Override
    public void onMediaClick(final ServiceMetadata item) {
        // ServiceBase items are containers, and their type is used as the child container id.
        if (item instanceof ServiceBase) {
            openContainer(server, item.getType(), item.getUpnpClass());
        } else if (item instanceof VariableBase) {

            if (item instanceof ListVariable ) {
                // The full variable list and the item's position in it are passed on, and indexOf
                // gives -1 if the item is absent. This needs a session from a successful browse.
                openImageViewer(session.getDescriptor().getVariables(),
                        session.getDescriptor().getVariables().indexOf(item));
            } else {
                playItem((VariableBase) item);
            }
        }
    }

    private void openContainer(final UpnpServiceBase server, final String containerId, final UpnpClass upnpClass) {
        // indexOf < 0 accepts only ids without ":" or "//".
        // "12" passes; ":x" and "a:b" are rejected.
        if ((containerId != null) && (containerId.indexOf(":") < 0) && (containerId.indexOf("//") < 0)) {
            // The child screen gets the same server along with the clicked container's id and
            // class.
            Bundle args = createArguments(activity, server, containerId, upnpClass);
            getRouter().navigate("/mediaserver/" + containerId, args);
        }
    }

    /**
     * Static so that MediaCenterScreen can build the same keys that createScreen reads.
     */
    public static Bundle createArguments(final Context ctx, final UpnpServiceBase server, final String containerId, final UpnpClass upnpClass) {
        final Bundle args = new Bundle();
        args.putSerializable("server", server);
        args.putString("containerId", containerId);
        args.putSerializable("upnpClass", upnpClass);
        return args;
    }

    private void playItem(final VariableBase item) {
        // Items whose name from DeviceInfoFactory is empty are not played.
        String uri = DeviceInfoFactory.create(item).name;
        if (!TextUtils.isEmpty(uri)) {
            Bundle args = new Bundle();
            args.putBoolean("BZS.SA", true);
            // The player gets the item's namespace as its title and fixed protocol, content type
            // and DRM values passed as enum names.
            args.putString("title", item.getNamespace());
            args.putString("protocol", SFRStream.Protocol.UNKNOWN.name());
            args.putString("type", SFRStream.ContentType.MEDIACENTER.name());
            args.putString("protection", SFRStream.DrmType.NONE.name());
            args.putString("uri", uri);

            getRouter().navigate("/mediaplayer", args);
        }
    }

    private void openImageViewer(final List<VariableBase> items, final int position) {

        Bundle args = new Bundle();

        // The list is copied into an ArrayList so the bundle holds a Serializable value, which
        // ImageViewerTabScreen reads back under "items_list".
        args.putSerializable("items_list",  new ArrayList<VariableBase>(items));
        args.putInt("current_item_position", position);

        // Show image viewer
        getRouter().navigate("/imageviewertab", args);
    }
}
