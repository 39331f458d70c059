/*
 * Drives VodNcItemPresenter and EpisodeViewHolder under Robolectric with every collaborator built
 * in the test. NcApp's service provider hands out the NC repository, item loader and download
 * service that start() puts on the application, while StandInServer, acting as HTTP proxy, answers
 * the catalogue host from a JSON file. Presenter tests build a ScreenHostActivity, create the
 * /vod/nc/item view with a picked item in its options, attach it, then poll with waitFor until the
 * asynchronous load shows its result. Episode-row tests bind one holder twice and check the row
 * after the second bind. stop() closes the server after each test.
 */
package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.tv.hub.AppEventListenerList;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.subscription.Bundle2;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.userdata.CachedUserDataEntry;
import com.welvelia.android.tv.model.userdata.NetworkType;
import com.welvelia.android.tv.model.userdata.ProfileUserData;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.remote.RemoteControl;
import com.welvelia.android.tv.root.view.widget.detail.EpisodeViewHolder;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.OtgService;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.tv.vod.VodNCItemLoader;
import com.welvelia.android.tv.vodnc.provider.VodNcRepository;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.NcVodServer;
import servers.StandInServer;

/**
 * /vod/nc/item: a series picked in the NC catalogue opens its detail, loaded through the NC item loader from the NC
 * catalogue stand-in, with its title and its two episodes listed under the detail panels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VodNcItemPresenterTest.NcApp.class)
public class VodNcItemPresenterTest {

    /** The screens' application for a fibre box line, with the NC catalogue services and no download on the device. */
    public static class NcApp extends ScreenTestApp {
        /**
         * Read by the provider's handler at each call rather than captured, so start() can set it
         * after the application exists; it stays null until then.
         */
        VodNCItemLoader items;
        VodNcRepository categories;
        final OtgService downloads = stand(OtgService.class, (p, m, args) -> null);

        /**
         * A dynamic proxy over ServiceProvider: four method names are answered from this class,
         * and any other call is forwarded by reflection, with the same arguments, to the provider
         * ScreenTestApp returns (Method.invoke accepts null args for a no-argument method).
         */
        private final ServiceProvider services = (ServiceProvider) Proxy.newProxyInstance(ServiceProvider.class.getClassLoader(),
                new Class<?>[] {ServiceProvider.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getVodNcItemService": return items;
                        case "getVodNcCategoryService": return categories;
                        case "getOtgService": return downloads;
                        case "getOfferType": return ServiceProvider.OfferType.BOX_FTTB_NUMERICABLE;
                        // NcApp.super selects the inherited getServiceProvider, not this override;
                        // calling getServiceProvider() here would return this same proxy and
                        // recurse without end.
                        default: return method.invoke(NcApp.super.getServiceProvider(), args);
                    }
                });

        @Override
        public ServiceProvider getServiceProvider() {
            return services;
        }
    }

    /**
     * Created in start() and closed in stop(), so each test gets its own server.
     */
    private StandInServer server;

    @Before
    public void start() throws Exception {
        // Requests to host vodnc.test are answered by NcVodServer from catalogue.json; the
        // catalogUrl below names that host, so catalogue requests reach this handler through the
        // proxy.
        server = new StandInServer(new File("stubs/data")).asHttpProxy()
                .handle("vodnc.test", new NcVodServer(new File("stubs/data/vodnc/catalogue.json")));
        final AppContext.AccountProfile profile = AppContext.AccountProfile.builder().databaseKey("cache-key")
                .catalogUrl("http://vodnc.test/catalog/").build();
        final AppContext.AssetInfo assets = new AppContext.AssetInfo();
        assets.servicePath = "v1";
        final AppContext.ParentalInfo remoteSettings = new AppContext.ParentalInfo();
        remoteSettings.bindAction = "com.welvelia.android.tv.remote.BIND_RC_SERVICE";
        // AppContext methods outside the switch return null; getCatalog hands out a new
        // OkHttpClient on every call.
        AppContext context = stand(AppContext.class, (p, m, args) -> {
            switch (m.getName()) {
                case "getApplication": return RuntimeEnvironment.getApplication();
                case "getAccountProfile": return profile;
                case "getAssetInfo": return assets;
                case "getParentalInfo": return remoteSettings;
                case "getCatalog": return new OkHttpClient();
                case "getAppId": return "tests";
                case "getVersionCode": return 1;
                default: return null;
            }
        });
        // A fixed NC line whose bundle holds one profile cache entry, for network type
        // FIXE_NC_LEGACY, carrying NC id nc-4711.
        ProfileUserData profiles = ProfileUserData.builder().setNcId("nc-4711").build();
        final Subscription boxLine = Subscription.newBuilder().setName("nc-user").setType(ServiceInfo2.Kind.FIXE)
                .setSource(ServiceInfo2.Source.NC)
                .setBundle(Bundle2.builder().addEntry(new CachedUserDataEntry.ProfileCacheEntry(context, NetworkType.FIXE_NC_LEGACY, profiles)).build())
                .build();
        // Only findOffer with kind FIXE returns the line; args[0] is read only once the name
        // matches, and every other call returns null.
        AccountService2 accounts = stand(AccountService2.class,
                (p, m, args) -> "findOffer".equals(m.getName()) && args[0] == ServiceInfo2.Kind.FIXE ? boxLine : null);
        AppEventListenerList events = new AppEventListenerList();
        // The cast holds because @Config installs NcApp as the test application.
        NcApp app = (NcApp) RuntimeEnvironment.getApplication();
        // Repository and loader share one context, event list and account service; the provider's
        // getters return them only after these assignments.
        app.categories = new VodNcRepository(context, events, accounts);
        app.items = new VodNCItemLoader(context, events, accounts);
        // no box on the network: the remote control is not bound
        app.remoteControl = new RemoteControl(context);
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void aSeriesOpensItsDetailWithItsEpisodes() throws Exception {
        // setup() takes the activity through create, start and resume, so host.content exists
        // before the view is added.
        ScreenHostActivity host = Robolectric.buildActivity(ScreenHostActivity.class).setup().get();
        VodNCItem picked = VodNCItem.newBuilder().setId("6001").setTitle("Les Lutins").setType(VodTypes.VodKind.SERIE)
                .setParentId("111").build();
        Bundle options = new Bundle();
        // The picked item travels in the options as a parcelable under key "item"; its title is
        // what the detail must keep or show.
        options.putParcelable("item", picked);
        options.putBoolean("tca_bkb_eau", false);
        VodNcItemPresenter detail = new VodNcItemPresenter(host, null);
        final View view = detail.createView(host.getLayoutInflater(), host.content, "/vod/nc/item", options);
        host.content.addView(view);
        final RecyclerView list = (RecyclerView) view.findViewById(com.welvelia.android.tv.root.R.id.detailed_content_recyclerview);

        // 12 detail panels, then one row for each episode
        waitFor(() -> list.getAdapter().getItemCount() == 14);
        // RecyclerView binds rows only during a layout pass, so each poll requests layout and
        // idles the main looper before searching the rows for the synopsis.
        waitFor(() -> {
            view.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            return shows(list, "Deux lutins gardent la forêt.");
        });
        // Position 13 is the last of the 14 rows, the second episode; scrolling binds its row so
        // shows can find its title.
        list.scrollToPosition(13);
        waitFor(() -> {
            view.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            return shows(list, "Les Lutins - Épisode 2");
        });
        // adapter.content holds the item the detail ends up with; its title must equal the picked
        // series' title.
        assertEquals("Les Lutins", detail.adapter.content.getTitle());
    }

    @Test
    public void anItemTheCatalogueDoesNotKnowKeepsItsListedCopyAndStopsLoading() throws Exception {
        ScreenHostActivity host = Robolectric.buildActivity(ScreenHostActivity.class).setup().get();
        VodNCItem picked = VodNCItem.newBuilder().setId("6999").setTitle("Le Loup").setType(VodTypes.VodKind.FILM)
                .setParentId("110").build();
        Bundle options = new Bundle();
        options.putParcelable("item", picked);
        options.putBoolean("tca_bkb_eau", false);
        VodNcItemPresenter detail = new VodNcItemPresenter(host, null);
        final View view = detail.createView(host.getLayoutInflater(), host.content, "/vod/nc/item", options);
        host.content.addView(view);
        final View progress = view.findViewById(com.welvelia.android.tv.root.R.id.progress);
        // Checked right after the view is attached and before any looper idling, so the spinner
        // must be showing while the load is pending.
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Together with the title check below: the spinner must hide and the detail must keep the
        // picked item's title once the load ends.
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals("Le Loup", detail.adapter.content.getTitle());
    }

    @Test
    public void anEpisodeRowReboundFromOneWithoutDescriptionShowsItsDetailsButtonAgain() {
        // Each row test makes its own activity and holder, so nothing carries over between tests.
        EpisodeViewHolder episode = episodeRow();
        View row = episode.itemView;

        // The first bind has no extra and the second has one; the details button is checked only
        // after the second bind, so state left by the first would show.
        episode.bind(VodNCItem.newBuilder().setId("6011").setTitle("Épisode 1").build(), false, true);
        episode.bind(VodNCItem.newBuilder().setId("6012").setTitle("Épisode 2").setExtra("Deux lutins gardent la forêt.").build(), false, true);
        assertEquals(View.VISIBLE, row.findViewById(com.welvelia.android.tv.root.R.id.episode_action_details).getVisibility());
    }

    @Test
    public void anEpisodeRowReboundAfterItsWatchTapShowsTheWatchIconAgain() {
        EpisodeViewHolder episode = episodeRow();
        View row = episode.itemView;
        // A listener proxy whose every method returns null, so the watch click has a listener to
        // call.
        episode.setListener(stand(EpisodeViewHolder.EpisodeListener.class, (p, m, args) -> null));

        episode.bind(VodNCItem.newBuilder().setId("6011").setTitle("Épisode 1").build(), false, true);
        // Whatever the click leaves on the row, the rebind below must show the watch image again
        // and hide the progress view.
        row.findViewById(com.welvelia.android.tv.root.R.id.episode_action_watch).performClick();
        episode.bind(VodNCItem.newBuilder().setId("6012").setTitle("Épisode 2").build(), false, true);
        assertEquals(View.VISIBLE, row.findViewById(com.welvelia.android.tv.root.R.id.episode_action_watch_image).getVisibility());
        assertEquals(View.GONE, row.findViewById(com.welvelia.android.tv.root.R.id.episode_action_progress).getVisibility());
    }

    @Test
    public void aTrailerWithoutItsDurationOpensInThePlayer() throws Exception {
        // Replaces the remote control start() set with a proxy answering only getDecoderType, with
        // the fibre box type; other methods return null.
        NcApp app = (NcApp) RuntimeEnvironment.getApplication();
        // the fibre box is on the network
        app.remoteControl = stand(com.welvelia.android.tv.service.RemoteControl.class,
                (p, m, args) -> "getDecoderType".equals(m.getName()) ? DecoderType.DECODEUR_FIBRE_ONE_BOX : null);
        ScreenHostActivity host = Robolectric.buildActivity(ScreenHostActivity.class).setup().get();
        // No duration is set: a trailer file name and HD quality are the film's only media fields.
        VodNCItem film = VodNCItem.newBuilder().setId("5001").setTitle("Le Phare").setType(VodTypes.VodKind.FILM)
                .setTrailerFilename("phare-bande-annonce.ts").setVideoQuality(SFRCommonType.VIDEO_QUALITY.HD).build();
        VodNcItemPresenter detail = new VodNcItemPresenter(host, null);

        // showTrailer is called with no view created; Robolectric's shadow of the application
        // records started intents instead of launching them, and getNextStartedActivity takes the
        // next one.
        detail.showTrailer(film);
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals("/mediaplayer", player.getData().getPath());
        assertEquals("Le Phare", player.getStringExtra("title"));
    }

    /** An episode row of the detail list, in an activity. */
    private static EpisodeViewHolder episodeRow() {
        // attachToRoot false uses host.content only to build the row's layout params; the row is
        // not added to it.
        ScreenHostActivity host = Robolectric.buildActivity(ScreenHostActivity.class).setup().get();
        View row = host.getLayoutInflater().inflate(com.welvelia.android.tv.root.R.layout.tv_detailed_content_episodes_panel_episode, host.content, false);
        return new EpisodeViewHolder(row, host);
    }

    /**
     * Depth-first search for a TextView that is itself VISIBLE and whose text equals the given
     * string; contentEquals compares any CharSequence by its characters, so styled text also
     * matches. Ancestors' visibility is not checked.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T> T stand(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    /**
     * Polls up to 300 rounds: each sleeps 50 ms of real time so background threads can progress,
     * then runs main-looper tasks due within the next 100 ms. The condition is tested before each
     * round, so one already met costs no sleep; after about 15 s of real time the final check
     * fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
