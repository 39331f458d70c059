/*
 * Drives the replay data source in WSAE mode through a real ManagerHub against HTTP and HTTPS
 * handlers served from stubs/data. setUp builds context, accounts and provider as reflective
 * proxies; the provider reads the hub from an AtomicReference and the context reads the
 * application from another, because each is created after the proxies that return it. It then
 * builds the hub, loads the channel page and refreshes the channels, and only then creates
 * ReplayRepository. Tests walk from bundles to categories to programmes, detail and stream, each
 * step awaited through ServicesApp.await.
 */
package com.welvelia.android.tv.root.data.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvelia.android.mobiletv.AppConfig2;
import com.welvelia.android.tv.core.ManagerHub;
import com.welvelia.android.tv.core.ProviderDescriptor;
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

import servers.StandInServer;
import servers.StandIns;

/**
 * Replay, WSAE mode: the data source the replay screens use (ReplayRepository) over the WSAE replay service the
 * manager hub builds (ReplayServiceImpl and its cache), against the WSAE stand-in: the catalogue sync and its
 * bundles, a bundle's categories, a category's programmes, a programme's detail and its stream, an empty category.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WsaeReplaySourceTest {

    private StandInServer server;
    private ReplaySource source;

    @Before
    public void setUp() throws Exception {
        // The same data directory feeds both the proxy server and the live handlers registered on
        // it.
        File data = new File("stubs/data");
        server = new StandInServer(data).asHttpProxy();
        StandIns.live(server, data);
        // HTTPS proxying is turned on only after the live handlers are registered.
        server.asHttpsProxy();
        // Copies seven keys from AppConfig2 into the descriptor that context.getService returns
        // for ProviderDescriptor.class.
        final ProviderDescriptor descriptor = new ProviderDescriptor();
        descriptor.ap3Key = AppConfig2.ap3Key;
        descriptor.wbuKey = AppConfig2.wbuKey;
        descriptor.weuKey = AppConfig2.weuKey;
        descriptor.wedKey = AppConfig2.wedKey;
        descriptor.wiuKey = AppConfig2.wiuKey;
        descriptor.wesuKey = AppConfig2.wesuKey;
        descriptor.wsuKey = AppConfig2.wsuKey;
        // The context must return an application that is built later from the provider; the
        // handler reads this reference at call time, so getApplication yields null until app.set
        // runs.
        final AtomicReference<ServicesApp> app = new AtomicReference<>();
        final AppContext context = stand(AppContext.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    // getService answers only for ProviderDescriptor.class; any other class gets
                    // null.
                    case "getService": return args[0] == ProviderDescriptor.class ? descriptor : null;
                    case "getApplication": return app.get();
                    case "getCatalog": return new OkHttpClient();
                    case "getAppId": return "tests";
                    case "getCountry": return "fr";
                    case "getDeviceId": return "device-1";
                    case "getPlatformType": return SFRCommonType.NetworkType.WIFI;
                    default: return null;
                }
            }
        });
        final Subscription fixe = Subscription.newBuilder().setName("fixe").setLabel("fixe")
                .setType(ServiceInfo2.Kind.FIXE).setSource(ServiceInfo2.Source.SFR_ACCOUNT).build();
        final AccountService2 accounts = stand(AccountService2.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    // The account lists one subscription, and findOffer returns it only for kind
                    // FIXE.
                    case "listAccounts": return Collections.singletonList(fixe);
                    case "findOffer": return args[0] == ServiceInfo2.Kind.FIXE ? fixe : null;
                    case "fetchAccountInfo": return AuthToken.builder().setType(AuthToken.TokenType.CAS).setToken("cas-token").build();
                    default: return null;
                }
            }
        });
        final AppEventListenerList events = new AppEventListenerList();
        // Filled after the provider exists; a replay or channel service request before hub.set
        // would dereference null.
        final AtomicReference<ManagerHub> hub = new AtomicReference<>();
        final ServiceProvider services = stand(ServiceProvider.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    // The replay service is the hub's EPG manager and the channel service is its
                    // cache manager, both read on every call.
                    case "getReplayService": return hub.get().getEpgManager();
                    case "getChannelService": return hub.get().getCacheManager();
                    case "getAccountService": return accounts;
                    // getAppContext and getService both return the same context.
                    case "getAppContext": return context;
                    case "getService": return context;
                    case "getEventDispatcher": return events;
                    default: return null;
                }
            }
        });
        // the replay service reads its settings through the application (a ConfigProvider) over the test's context
        app.set(new ServicesApp(services) {
            {
                // The instance initializer attaches the Robolectric application as base context,
                // so Context calls made on this ServicesApp reach it.
                attachBaseContext(RuntimeEnvironment.getApplication());
            }
        });
        // as the start does in WSAE mode: the hub, then the user's settings and the line-up
        hub.set(new ManagerHub(events, context, accounts, null));
        // Runs after hub.set, since these calls use the hub built just above; they load the FIXE
        // channel page and refresh the channels before any replay request.
        hub.get().getCacheManager().getChannelPage(fixe, null, null);
        hub.get().getCacheManager().refreshChannels();
        // The source wraps the same application that context.getApplication returns.
        source = new ReplayRepository(app.get());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void hubListsTheCatalogueAndAProgrammeOpensWithItsStream() throws Exception {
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
        // The catalogue sync must give two bundles, the first titled "Une Replay" with bundle id
        // replay_une.
        assertEquals(2, catalogs.get().size());
        assertEquals("Une Replay", catalogs.get().get(0).getTitle());
        assertEquals("replay_une", catalogs.get().get(0).getBundleId());

        List<SFRReplayCategory> categories = subcategories(catalogs.get().get(0));
        assertEquals(2, categories.size());
        assertEquals("Le journal", categories.get(0).getTitle());
        // Programmes come from the first subcategory of a category, not from the category itself.
        List<SFRReplayItem> news = items(categories.get(0).getSubcategories().get(0));
        assertEquals(1, news.size());
        assertEquals("Le journal du 15 décembre", news.get(0).getTitle());
        // onItemsEmpty sets nothing, so this empty category must arrive through onItems with an
        // empty list or await times out.
        assertTrue(items(categories.get(1).getSubcategories().get(0)).isEmpty());

        final AtomicReference<SFRReplayItem> detail = new AtomicReference<>();
        // onError is ignored, so a failed detail load surfaces only as the 30 s timeout.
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
        // Asks for the DEVICE source type; the first stream must carry the HLS master playlist URL
        // as its token and the REPLAY content type.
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
        assertEquals(SFRStream.ContentType.REPLAY, stream.getContentType());
    }

    @Test
    public void aProgrammeOutsideTheUsersBundlesHasNoStream() throws Exception {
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
        // The second bundle, replay_cinema, is passed to items directly, without loading
        // subcategories.
        SFRReplayCategory films = ServicesApp.await(catalogs).get(1);
        assertEquals("replay_cinema", films.getBundleId());
        SFRReplayItem film = items(films).get(0);
        assertEquals("Le grand voyage", film.getTitle());

        // Typed Object so either outcome, a StreamGroup or a ServiceException, can end the wait.
        final AtomicReference<Object> answer = new AtomicReference<>();
        source.loadStream(film, new ReplaySource.ReplayDetailCallback() {
            @Override
            public void onItem(SFRReplayItem item, StreamGroup group) {
                answer.set(group);
            }

            @Override
            public void onStreamError(ServiceException error) {
                answer.set(error);
            }
        }, SFRStream.SourceType.DEVICE);
        // The test fails if a stream group arrives instead of an error.
        assertTrue(ServicesApp.await(answer) instanceof ServiceException);
    }

    /**
     * onCategoriesEmpty sets nothing, so an empty answer times out in await.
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
     * The refresh and checkData flags of onItems are ignored; only the list is kept.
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

    /**
     * Same proxy factory as in the VOD test: one interface, every call routed to handler.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stand(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }
}
