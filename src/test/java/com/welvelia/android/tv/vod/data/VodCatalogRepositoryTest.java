/*
 * Checks VodCatalogRepository against VodCommerceServer, which StandInServer, acting as HTTP
 * proxy, answers for host commerce.test. setUp builds the repository from three interface proxies,
 * of which only AppContext answers named methods. hasVodContent fetches the catalogue, and
 * getSubCategories then lists categories by a parent id. Each test starts with a new server and
 * repository.
 */
package com.welvelia.android.tv.vod.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.StandInServer;
import servers.VodCommerceServer;

/** The VOD store catalogue, fetched from the commerce stand-in and read back from the store's database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VodCatalogRepositoryTest {

    private StandInServer server;
    private VodCatalogRepository repository;

    @Before
    public void setUp() throws Exception {
        // commerceUrl below names commerce.test, the host this handler answers, so the
        // repository's requests reach VodCommerceServer.
        server = new StandInServer(new File("stubs/data")).asHttpProxy();
        server.handle("commerce.test", new VodCommerceServer());
        final AppContext.StreamInfo streams = new AppContext.StreamInfo();
        streams.commerceUrl = "http://commerce.test/webapp/wcs/stores/servlet/";
        // The event registry and the account service get the default handler: FALSE for boolean
        // methods and null for all others.
        repository = new VodCatalogRepository(proxy(AppEventListenerRegistry.class, null), proxy(AppContext.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] args) {
                switch (m.getName()) {
                    case "getApplication": return RuntimeEnvironment.getApplication();
                    case "getCatalog": return new OkHttpClient();
                    case "getAppId": return "test";
                    case "getStreamInfo": return streams;
                    case "getChannelMetadata": return new AppContext.ChannelMetadata();
                    default: return null;
                }
            }
        }), proxy(AccountService2.class, null));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void catalogueIsFetchedOnceAndListedByParent() throws Exception {
        // The first call on a fresh repository fetches the catalogue and reports content for the
        // SFR provider.
        assertTrue(repository.hasVodContent(VodTypes.Provider.SFR));

        // "00000" is the parent id of the top level: Films then Séries, in that order.
        List<VodCategory> top = repository.getSubCategories(category("00000"));
        assertEquals(2, top.size());
        assertEquals("Films", top.get(0).getTitle());
        assertEquals("Séries", top.get(1).getTitle());
        List<VodCategory> films = repository.getSubCategories(category("100"));
        assertEquals(1, films.size());
        assertEquals("Comédies", films.get(0).getTitle());

        // fresh until the next morning: no second fetch
        assertTrue(!repository.hasVodContent(VodTypes.Provider.SFR));
    }

    @Test
    public void leafCategoriesAreFlaggedLast() throws Exception {
        assertTrue(repository.hasVodContent(VodTypes.Provider.SFR));

        List<VodCategory> top = repository.getSubCategories(category("00000"));
        // isLast is false for a category with sub-categories and true for one without.
        assertFalse("Films holds sub-categories", top.get(0).isLast());
        assertTrue("Séries is a leaf", top.get(1).isLast());
    }

    /**
     * Builds a lookup key holding only an id and the SFR catalogue; getSubCategories gets nothing
     * else to find children by.
     */
    private static VodCategory category(String id) {
        return VodCategory.newBuilder().withId(id).withCatalog(VodTypes.Provider.SFR).build();
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // Without a handler, boolean methods return FALSE, since null from a proxy method with a
        // primitive return type throws NullPointerException; every other method returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler != null ? handler : new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] args) {
                return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }
}
