/*
 * Shows the radio list and plays the chosen stream, either on the local RadioService or on a Cast
 * receiver. The constructor wires three parts: a RadioCategoryLoader that fetches stream items on
 * a background executor and hands them to the adapter, a RadioPlaybackHelper bound to the radio
 * service whose state changes select the playing item and set the background image, and a cast
 * consumer that moves the current stream to the Cast device when a session starts and resumes it
 * locally when it ends. createScreen must build the adapter before the loader delivers.
 * onTitleChanged tears down the cast consumer, the screen and the service binding.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.errors.CodedException;
import com.welvelia.android.tv.model.channel.StreamItem;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.background.radio.RadioConnection;
import com.welvelia.android.tv.root.background.radio.RadioService;
import com.welvelia.android.tv.root.data.source.EventDispatcher;
import com.welvelia.android.tv.root.helpers.ImageLoader.ImageInfoSource;
import com.welvelia.android.tv.root.view.content.adapter.RadioAdapter;
import com.welvelia.android.tv.root.view.screen.ShortcutsScreen;
import com.welvelia.android.tv.service.CastService;
import com.welvelia.android.tv.service.RadioService2;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import java.util.List;

public class RadioController extends BaseTvScreen implements EventDispatcher {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(RadioController.class);
    /**
     * Stays null until createScreen runs, and is replaced on every createScreen call; the playback
     * listener checks for null because service callbacks can arrive before any screen exists.
     */
    private RadioAdapter<StreamItem> adapter;
    private final RadioCategoryLoader categoryLoader;
    private final CastService radioStore;
    private final RadioPlaybackHelper playerHelper;
    private final VideoCastManager castManager;
    /**
     * Registered once in the constructor and removed in onTitleChanged; createScreen does not
     * register it again.
     */
    private final VideoCastConsumerImpl castConsumer = new VideoCastConsumerImpl() {

        @Override
        public void onConnected() {
        }

        // Reads the stream the local service is playing and hands it to the Cast service before
        // stopping local playback, so the audio moves to the receiver instead of playing in both
        // places.
        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean launchedFromHistory) {
            // On va jouer le stream courant
            radioStore.startCast(playerHelper.getService().getCurrentStream());
            playerHelper.getService().stop();
        }

        @Override
        public void onDisconnected() {
            // Sends the item last passed to playItem back through playItem, which picks local
            // playback once the Cast service no longer reports a connection.
            playerHelper.playItem(playerHelper.getCurrentItem());
        }
    };

    public RadioController(ActivityHost host, Bundle args) {
        super(host, args);
        // The same provider's getCastService() result is also passed to the playback helper, so
        // casting decisions in playItem and in the cast consumer go through that service.
        radioStore = ((SFRTvApplication) app).getServiceProvider().getCastService();
        castManager = VideoCastManager.getInstance();

        castManager.addVideoCastConsumer(castConsumer);

        // Init category loader
        RadioLoadCallback callback = new RadioLoadCallback() {

            @Override
            public void onError(ServiceException e) {
            }

            @Override
            public void onLoaded(List<StreamItem> list) {
                adapter.setItems(list);
                adapter.notifyDataSetChanged();

                // onLoaded runs on the main thread through onPostExecute. The adapter has already
                // been created, because createScreen builds it before loadCategories. The service
                // may not be bound yet; onConnected then selects the current stream.
                if(playerHelper.getService() != null && playerHelper.getService().getCurrentStream() != null){
                    adapter.selectItem(StreamItem.builder().setName(playerHelper.getService().getCurrentStream().getName()).build());
                    backgroundImage = new ImageInfoSource(activity, playerHelper.getService().getCurrentStream().getImage());
                }
            }
        };
        // Uses RadioService2 for the catalog fetch, which is separate from the RadioService
        // instance the helper binds to for playback.
        categoryLoader = new RadioCategoryLoader(((SFRTvApplication) app).getServiceProvider().getRadioService(), callback);

        // Init playback helper
        RadioPlaybackListener playbackListener = new RadioPlaybackListener() {

            @Override
            public void onStateChanged(StreamItem current, RadioService.PlaybackState state) {
                if (adapter == null) {
                    return;
                }
                // STOPPED clears the selection and leaves the background unchanged; every other
                // state selects the reported stream when there is one.
                switch (state) {
                    case STOPPED:
                        adapter.selectItem(null);
                        return;
                    default:
                        break;
                }
                if (current != null) {
                    adapter.selectItem(current);

                    // backgroundImage follows the playing stream's full-size image.
                    backgroundImage = new ImageInfoSource(activity, current.getImage());
                }
            }

            @Override
            public void onNoRadio() {
            }
        };
        playerHelper = new RadioPlaybackHelper(app, playbackListener, ((SFRTvApplication) app).getServiceProvider().getCastService());
    }

    /**
     * Each time the screen is shown the service binding is dropped; onBackPressed binds it again
     * through connect.
     */
    @Override
    public void onShow() {
        playerHelper.unbind();
    }

    @Override
    public void onBackPressed() {
        playerHelper.bind();
    }

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup parent, String title, Bundle args) {
        return createScreen(inflater, parent, title, args);
    }

    public ShortcutsScreen createScreen(LayoutInflater inflater, ViewGroup parent, String title, Bundle args) {
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(
                Report.builder()
                        .setType(Report.ReportType.VIEW)
                        .setKey(Report.ReportKey.VIEW_RADIOS_HOME)
                        .build()
        );
        // Base inflation runs before the toolbar and screen are touched, so the toolbar controller
        // is ready to reset.
        super.inflateScreen(inflater, parent, title, args);
        getToolbarController().reset();
        Toolbar toolbar = getToolbarController().getToolbar();
        if (toolbar != null) {
            toolbar.setTitle(R.string.tv_menu_radio);
        }
        // The ShortcutsScreen is built once and reused until onTitleChanged sets screen back to
        // null.
        if (screen == null) {
            screen = new ShortcutsScreen(inflater, parent, activity.getResources().getInteger(R.integer.tv_hub_square_column_base));

            ((ShortcutsScreen) screen).hideEdito();
        }

        // On connecte le service pour pouvoir jouer les radio
        playerHelper.connect(this.app);

        // A fresh adapter is created on every call and starts with no items until onLoaded fills
        // it; it must exist before loadCategories below, because onLoaded writes to it.
        adapter = new RadioAdapter<StreamItem>(null, new RadioImageProvider());

        adapter.setActivity(activity);
        ((ShortcutsScreen) screen).setAdapter(adapter);

        categoryLoader.loadCategories();

        return (ShortcutsScreen) screen;
    }

    @Override
    public void onTitleChanged(String currentTitle) {
        // Teardown order: stop receiving Cast events, drop the adapters and screen, then unbind
        // the radio service.
        super.onTitleChanged(currentTitle);
        if (castManager != null) {
            castManager.removeVideoCastConsumer(castConsumer);
        }
        if (screen != null) {
            ((ShortcutsScreen) screen).clearAdapters();
            screen = null;
        }

        playerHelper.release();

    }

    @Override
    public String[] requiredPermissions() {
        // Route permission this screen requires.
        return new String[]{"/radio"};
    }

    /**
     * Resolves images by loading them directly into the target view: large requests use the item's
     * image, small ones its thumbnail.
     */
    public class RadioImageProvider implements RadioAdapter.ItemDelegate<StreamItem> {


        @Override
        public SFRImageInfo resolveImage(StreamItem item, ImageView target, boolean large, ImageLoader.LoadListener l) {
            ImageLoader loader = ImageLoader.getInstance(activity);

            loader.into(target);

            if (large) {
                try {
                    loader.loadInfo(item.getImage()).into(target, l);
                } catch (ServiceException e) {
                    // the image is left empty
                }

            } else {
                try {
                    loader.loadInfo(item.getThumbnail()).into(target, l);
                } catch (ServiceException e) {
                    // the image is left empty
                }

            }

            // No image info is returned; any loading has already been started into target above.
            return null;
        }

        @Override
        public void loadImage(SFRImageInfo redId, ImageView target, int maxWidth, int maxHeight, ImageLoader.LoadListener l, ImageLoader.ImageCallback c) {
        }

        @Override
        public void onItemSelected(StreamItem item) {
            // Selecting an item goes through playItem, so selecting the stream that is already
            // playing stops it instead of restarting it.
            playerHelper.playItem(item);
        }
    }

    @Override
    public void dispatchValue(Object eventType, Object... args) {
    }

    @Override
    public void dispatchEvent(CodedException exception, Object... args) {
    }

    /**
     * getService() from RadioConnection is null until the binding completes, which playItem
     * reports through onNoRadio.
     */
    private static class RadioPlaybackHelper extends RadioConnection {



        private final Context context;
        private final RadioPlaybackListener listener;
        private final CastService store;
        private StreamItem currentItem;

        public RadioPlaybackHelper(BaseApplication app, RadioPlaybackListener l, CastService store) {
            this.context = app;
            this.listener = l;
            this.store = store;
        }

        /**
         * Decision table, for example: if the service is PLAYING "Jazz" and "jazz" is selected,
         * the names match ignoring case, so local playback stops and the Cast player is paused if
         * connected. If a different item is selected, Cast takes it after a local stop, or the
         * service plays it directly. PAUSED or PREPARING first stop, then fall through to the play
         * step. Any other state plays right away.
         */
        public void playItem(StreamItem item) {
            // Recorded before the service check, so onDisconnected can replay the item even when
            // the service was not bound at selection time.
            currentItem = item;
            // Joue la radio demandée
            RadioService service = getService();
            if (service != null) {
                switch (service.getState()) {
                    case PLAYING:
                        // Items are matched by name only, so two distinct items with the same name
                        // count as the same stream.
                        if (service.getCurrentStream().getName()
                                .equalsIgnoreCase(item.getName())) {
                            // Arrete la radio
                            service.stop();

                            if (store.isConnected()) {
                                // Arrêter sur le rendu Cast
                                try {
                                    store.pause();
                                } catch (CastService.CastException2 castException) {
                                }
                            }
                            return;
                        } else {
                            if(store.isConnected()) {
                                service.stop();
                                // Joue cette radio
                                store.startCast(item);
                                return;
                            } else {
                                // Joue cette radio
                                service.play(item);
                                return;
                            }
                        }

                    case PAUSED:
                    case PREPARING:
                        // On arrete la lecture
                        service.stop();
                        // Breaks out to the shared play step after the switch, unlike the PLAYING
                        // branches, which return.
                        break;
                    default:
                        break;
                }
                // On joue cette radio
                if(store.isConnected()) {
                    // Joue cette radio
                    store.startCast(item);
                } else {
                    // Joue cette radio
                    service.play(item);
                }
            } else if (listener != null) {
                listener.onNoRadio();
            }
        }

        /**
         * Reports the stream and state the service already has when binding completes, so the list
         * shows what was playing before this screen opened.
         */
        @Override
        protected void onConnected(RadioService service) {
            if (listener != null) {
                listener.onStateChanged(service.getCurrentStream(), service.getState());
            }
        }

        @Override
        protected void onFailure(RadioService service) {
            if (listener != null) {
                listener.onNoRadio();
            }
        }

        /**
         * Same effect as unbind.
         */
        public void release() {
            this.unbind();
        }

        public void bind() {
            this.connect(context);
        }

        public void unbind() {
            this.disconnect(context);
        }

        public StreamItem getCurrentItem() {
            return currentItem;
        }
    }

    public interface RadioPlaybackListener {

        void onNoRadio();

        void onStateChanged(StreamItem current, RadioService.PlaybackState state);
    }

    /**
     * Runs a single list fetch per loadCategories call and reports it through RadioLoadCallback on
     * the main thread.
     */
    private static class RadioCategoryLoader {

        private final RadioService2 store;
        private final RadioLoadCallback callback;

        public RadioCategoryLoader(RadioService2 store, RadioLoadCallback callback) {
            this.store = store;
            this.callback = callback;
        }

        public void loadCategories() {
            // Runs on Executors2.defaultExecutor instead of AsyncTask's default executor.
            new AsyncTask<Void, Void, List<StreamItem>>() {

                private ServiceException error = null;

                @Override
                protected List<StreamItem> doInBackground(Void... voids) {
                    return loadInBackground(voids);
                }

                @Override
                protected void onPostExecute(List<StreamItem> list) {
                    deliverResult(list);
                }

                protected List<StreamItem> loadInBackground(Void... params) {

                    return store.listRadios();
                }

                protected void deliverResult(List<StreamItem> items) {
                    if (error != null) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    } else if (!isCancelled()) {
                        // A null list from listRadios is reported as onError with a null
                        // exception.
                        if (items != null) {
                            if (callback != null) {
                                callback.onLoaded(items);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(null);
                            }
                        }
                    }
                }
            }.executeOnExecutor(Executors2.defaultExecutor, new Void[0]);
        }

    }

    public interface RadioLoadCallback {

        void onError(ServiceException e);

        void onLoaded(List<StreamItem> categories);
    }

}
