/*
 * Runs ReplayRepository over the catalog repository from EsgRepositories. GAIA requests for one
 * host are answered by a GaiaReplayServer over a GaiaLiveServer, on a server built from the
 * /servers resources. Proxies supply the environment (endpoints, application, HTTP client, Wi-Fi
 * network type) and a single fixed-line account with a CAS token. Each helper starts a load, lets
 * its callback fill an AtomicReference, and waits on it through ServicesApp.await, so the tests
 * walk catalog, category, item, detail and stream one step after another.
 */
package com.welvelia.android.tv.root.data.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.welvelia.android.tv.esg.ApiEndpoints;
import com.welvelia.android.tv.esg.EsgRepositories;
import com.welvelia.android.tv.hub.AppEventListenerList;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.replay.SFRReplayItem;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.root.data.source.ReplaySource;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceProvider;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.GaiaLiveServer;
import servers.GaiaReplayServer;
import servers.StandInServer;

/**
 * Replay, GAIA mode: the data source the replay screens use (ReplayRepository, a ReplaySource) over the GAIA
 * replay service and its cache, against the replay stand-in: the hub's catalogs, a catalog's categories, a
 * category's programmes, a programme's detail and its stream, a series' episodes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReplaySourceTest {

    private StandInServer server;
    /**
     * The repository under test, typed as the ReplaySource interface.
     */
    private ReplaySource source;

    @Before
    public void setUp() throws Exception {
        // Requests for this host, which gaiaUrl below names, reach the replay handler.
        server = new StandInServer(new File(getClass().getResource("/servers").toURI())).asHttpProxy()
                .handle("ws-gaia.tv.provider.example", new GaiaReplayServer(new GaiaLiveServer()));
        // gaiaUrl must point at the handled host so that catalog calls land on the replay handler.
        final ApiEndpoints endpoints = new ApiEndpoints();
        endpoints.gaiaVersion = "v1";
        endpoints.gaiaUrl = "http://ws-gaia.tv.provider.example/gaia/rest/";
        endpoints.programGuideUrl = "http://wsprogramguide.tvguide.example";
        // getService returns the endpoints here, while the registry proxy below answers its own
        // getService with this environment.
        final AppContext context = stand(AppContext.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "getService": return endpoints;
                    case "getApplication": return RuntimeEnvironment.getApplication();
                    case "getCatalog": return new OkHttpClient();
                    case "getAppId": return "tests";
                    case "getPlatformType": return SFRCommonType.NetworkType.WIFI;
                    default: return null;
                }
            }
        });
        // The one subscription: listAccounts returns it alone, and findOffer returns it for the
        // FIXE kind and null for any other kind.
        final Subscription fixe = Subscription.newBuilder().setName("fixe").setLabel("fixe")
                .setType(ServiceInfo2.Kind.FIXE).setSource(ServiceInfo2.Source.SFR_ACCOUNT).build();
        AccountService2 accounts = stand(AccountService2.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "listAccounts": return Collections.singletonList(fixe);
                    case "findOffer": return args[0] == ServiceInfo2.Kind.FIXE ? fixe : null;
                    // Every account-info request gets the same CAS token.
                    case "fetchAccountInfo": return AuthToken.builder().setType(AuthToken.TokenType.CAS).setToken("cas-token").build();
                    default: return null;
                }
            }
        });
        // One listener list is shared by the catalog repository and the registry's
        // getEventDispatcher.
        final AppEventListenerList events = new AppEventListenerList();
        // Held as Object; the registry proxy returns it from getReplayService.
        final Object replay = new EsgRepositories(events, context).getCatalogRepository(accounts);
        final ServiceProvider services = stand(ServiceProvider.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "getReplayService": return replay;
                    case "getService": return context;
                    case "getEventDispatcher": return events;
                    default: return null;
                }
            }
        });
        // The repository reads its services through a ServicesApp that wraps this registry.
        source = new ReplayRepository(new ServicesApp(services));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void hubListsCatalogsAndAProgrammeOpensWithItsStream() throws Exception {
        // The hub holds a single catalog.
        List<SFRReplayCategory> catalogs = catalogues();
        assertEquals(1, catalogs.size());
        assertEquals("Une Replay", catalogs.get(0).getTitle());

        // The catalog has two categories: Info first, then the one whose subcategories are the
        // series used by the series test.
        List<SFRReplayCategory> categories = subcategories(catalogs.get(0));
        assertEquals(2, categories.size());
        assertEquals("Info", categories.get(0).getTitle());
        // Info's first subcategory holds one item, Le journal.
        List<SFRReplayItem> news = items(subcategories(categories.get(0)).get(0));
        assertEquals(1, news.size());
        assertEquals("Le journal", news.get(0).getTitle());

        final AtomicReference<SFRReplayItem> detail = new AtomicReference<>();
        // loadItem supplies the detail whose long description is checked below.
        source.loadItem(news.get(0), new ReplaySource.ReplayItemCallback() {
            @Override
            public void onItem(SFRReplayItem item) {
                detail.set(item);
            }

            @Override
            public void onError(ServiceException error) {
            }
        });
        ServicesApp.await(detail);
        assertEquals("Le journal de 20 heures, les titres et les reportages du jour.", detail.get().getLongDescription());

        final AtomicReference<StreamGroup> streams = new AtomicReference<>();
        // Requested for the DEVICE source type; the first stream of the group must be an HLS
        // replay stream at the given address.
        source.loadStream(detail.get(), new ReplaySource.ReplayDetailCallback() {
            @Override
            public void onItem(SFRReplayItem item, StreamGroup group) {
                streams.set(group);
            }

            @Override
            public void onStreamError(ServiceException error) {
            }
        }, SFRStream.SourceType.DEVICE);
        ServicesApp.await(streams);
        SFRStream stream = streams.get().getStreams().get(0);
        assertEquals("http://cdn.media.test/vod/master.m3u8", stream.getToken());
        assertEquals(SFRStream.Protocol.HLS, stream.getProtocol());
        assertEquals(SFRStream.ContentType.REPLAY, stream.getContentType());
    }

    @Test
    public void aSeriesListsItsEpisodesFetchedOnDemandAndAnEmptyOneNone() throws Exception {
        List<SFRReplayCategory> catalogs = catalogues();
        // The subcategories of the catalog's second category, which are the series.
        List<SFRReplayCategory> series = subcategories(subcategories(catalogs.get(0)).get(1));
        assertEquals("La maison du lac", series.get(0).getTitle());
        // A series' episodes are fetched when its items are requested, and the first series has
        // two of them.
        List<SFRReplayItem> episodes = items(series.get(0));
        assertEquals(2, episodes.size());
        assertEquals("La maison du lac - épisode 1", episodes.get(0).getTitle());
        // The second series yields an empty list.
        assertTrue(items(series.get(1)).isEmpty());
    }

    @Test
    public void aProgrammeWhoseReplayHasEndedIsNotListed() throws Exception {
        List<SFRReplayCategory> catalogs = catalogues();
        // The test requires exactly one entry under Info, titled Le journal.
        List<SFRReplayCategory> news = subcategories(subcategories(catalogs.get(0)).get(0));
        assertEquals(1, news.size());
        assertEquals("Le journal", news.get(0).getTitle());
    }

    /**
     * Loads the hub's catalogs; the empty onCategoryListEmpty leaves the reference unset.
     */
    private List<SFRReplayCategory> catalogues() throws Exception {
        final AtomicReference<List<SFRReplayCategory>> catalogs = new AtomicReference<>();
        source.loadCategories(new ReplaySource.ReplayCategoryListCallback() {
            @Override
            public void onCategories(List<SFRReplayCategory> itemList) {
                catalogs.set(itemList);
            }

            @Override
            public void onCategoryListEmpty() {
            }
        });
        ServicesApp.await(catalogs);
        return catalogs.get();
    }

    /**
     * Loads the subcategories of parent; onCategoriesEmpty does nothing.
     */
    private List<SFRReplayCategory> subcategories(SFRReplayCategory parent) throws Exception {
        final AtomicReference<List<SFRReplayCategory>> result = new AtomicReference<>();
        source.loadSubcategories(parent, new ReplaySource.ReplayCategoriesCallback() {
            @Override
            public void onCategoriesEmpty() {
            }

            @Override
            public void onCategoriesLoaded(List<SFRReplayCategory> itemList) {
                result.set(itemList);
            }
        });
        return ServicesApp.await(result);
    }

    /**
     * Loads a category's items from onItems, whatever its refresh and checkData flags.
     */
    private List<SFRReplayItem> items(SFRReplayCategory category) throws Exception {
        final AtomicReference<List<SFRReplayItem>> result = new AtomicReference<>();
        source.loadItems(category, new ReplaySource.ReplayItemsCallback() {
            @Override
            public void onItems(List<SFRReplayItem> itemList, boolean refresh, boolean checkData) {
                result.set(itemList);
            }

            @Override
            public void onItemsEmpty() {
            }
        });
        return ServicesApp.await(result);
    }

    @SuppressWarnings("unchecked")
    private static <T> T stand(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }
}
