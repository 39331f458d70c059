/*
 * Checks VodNcRepository's listing of NC categories and programmes and its on-disk cache VODNCE.db
 * in the application's database folder. Each repository comes from repository(databaseKey), which
 * wires an AppContext proxy carrying that key and the catalogue URL, an account service that finds
 * one fixed NC line, and then constructs a VodNCItemLoader. The tests list with the Filtered calls
 * first, then read the same lists with the plain calls on a new repository built with the same
 * key, or with another key to read nothing.
 */
package com.welvelia.android.tv.vodnc.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvelia.android.tv.hub.AppEventListenerList;
import com.welvelia.android.tv.model.subscription.Bundle2;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.userdata.CachedUserDataEntry;
import com.welvelia.android.tv.model.userdata.NetworkType;
import com.welvelia.android.tv.model.userdata.ProfileUserData;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.vod.VodNCItemLoader;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.NcVodServer;
import servers.StandInServer;

/**
 * The NC VOD category tree through its encrypted cache (VODNCE.db, opened with the account profile's database key):
 * the root categories are loaded and stored, read back by a new repository from the cache alone, the file holds
 * nothing readable, and another key reads nothing; a shop's categories and a category's programmes come from the NC
 * catalogue stand-in and are read again from the cache once the server is gone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VodNcCategoryCacheTest {

    /**
     * No StandInServer is started here; the filtered call still lists three root categories, with
     * Boutiques second.
     */
    @Test
    public void rootCategoriesAreReadBackFromTheEncryptedCache() throws Exception {
        VodNcRepository repository = repository("cache-key");
        List<VodNCCategory> loaded = repository.listSubCategoriesFiltered(repository.getRootCategory(), false);
        assertEquals(3, loaded.size());
        assertEquals("Boutiques", loaded.get(1).getTitle());

        // A new repository with the same key lists the same three rows, category type included,
        // without a filtered call of its own.
        List<VodNCCategory> cached = repository("cache-key").listSubCategories(repository.getRootCategory());
        assertEquals(3, cached.size());
        assertEquals("Boutiques", cached.get(1).getTitle());
        assertEquals("svodShops", cached.get(1).getCategoryType());

        // The raw file must not start with SQLite's plain-text header, and a stored title must not
        // appear when its bytes are read as UTF-8.
        byte[] file = Files.readAllBytes(RuntimeEnvironment.getApplication().getDatabasePath("VODNCE.db").toPath());
        String content = new String(file, StandardCharsets.ISO_8859_1);
        assertFalse(content.startsWith("SQLite format 3"));
        assertFalse(new String(file, StandardCharsets.UTF_8).contains("Boutiques"));

        // A repository built with another key gets an empty list rather than an error.
        assertTrue(repository("another-key").listSubCategories(repository.getRootCategory()).isEmpty());
    }

    @Test
    public void aShopsCategoriesAndProgrammesComeFromTheServerThenFromTheCacheWhenItIsGone() throws Exception {
        // vodnc.test is answered from catalogue.json through the proxy, matching the catalogUrl
        // that repository() sets.
        StandInServer server = new StandInServer(new File("stubs/data")).asHttpProxy()
                .handle("vodnc.test", new NcVodServer(new File("stubs/data/vodnc/catalogue.json")));
        // Declared outside the try block so the reads after the server is closed can use them.
        VodNCCategory shops;
        VodNCCategory cinema;
        try {
            VodNcRepository repository = repository("cache-key");
            // Index 1 of the root list is Boutiques, as the first test asserts; its children are
            // fetched next.
            shops = repository.listSubCategoriesFiltered(repository.getRootCategory(), false).get(1);
            List<VodNCCategory> fetched = repository.listSubCategoriesFiltered(shops, false);
            assertEquals(2, fetched.size());
            assertEquals("Cinéma", fetched.get(0).getTitle());
            cinema = fetched.get(0);
            List<VodNCItem> films = repository.listItemsByCategoryFiltered(cinema, false);
            assertEquals(2, films.size());
            assertEquals("Le Phare", films.get(0).getTitle());
        } finally {
            // Closing in finally stops the server even when an assertion fails; the reads below
            // then have no server to reach.
            server.close();
        }

        // Fresh repositories with the same key must return what was fetched: two shop categories
        // with Jeunesse typed contentByNode, and two films with Nuit d'été second and of kind
        // FILM.
        List<VodNCCategory> cached = repository("cache-key").listSubCategories(shops);
        assertEquals(2, cached.size());
        assertEquals("Jeunesse", cached.get(1).getTitle());
        assertEquals("contentByNode", cached.get(1).getCategoryType());
        List<VodNCItem> films = repository("cache-key").listItemsByCategory(cinema);
        assertEquals(2, films.size());
        assertEquals("Nuit d'été", films.get(1).getTitle());
        assertEquals(VodTypes.VodKind.FILM, films.get(1).getType());
    }

    /** The repository as MobileTvManager makes it: the NC item loader, which sets the NC addresses, right after. */
    private static VodNcRepository repository(String databaseKey) {
        // The given key becomes the profile's databaseKey; catalogUrl names host vodnc.test.
        final AppContext.AccountProfile profile = AppContext.AccountProfile.builder().databaseKey(databaseKey)
                .catalogUrl("http://vodnc.test/catalog/").build();
        final AppContext.AssetInfo assets = new AppContext.AssetInfo();
        assets.servicePath = "v1";
        // AppContext methods outside the switch return null.
        AppContext context = (AppContext) Proxy.newProxyInstance(AppContext.class.getClassLoader(), new Class<?>[]{AppContext.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "getApplication": return RuntimeEnvironment.getApplication();
                            case "getAccountProfile": return profile;
                            case "getAssetInfo": return assets;
                            case "getCatalog": return new OkHttpClient();
                            case "getAppId": return "tests";
                            case "getVersionCode": return 1;
                            default: return null;
                        }
                    }
                });
        ProfileUserData profiles = ProfileUserData.builder().setNcId("nc-4711").build();
        final Subscription boxLine = Subscription.newBuilder().setName("nc-user").setType(ServiceInfo2.Kind.FIXE)
                .setSource(ServiceInfo2.Source.NC)
                .setBundle(Bundle2.builder().addEntry(new CachedUserDataEntry.ProfileCacheEntry(context, NetworkType.FIXE_NC_LEGACY, profiles)).build())
                .build();
        // Only findOffer with kind FIXE returns the line; args[0] is read only once the name
        // matches, and all other calls return null.
        AccountService2 accounts = (AccountService2) Proxy.newProxyInstance(AccountService2.class.getClassLoader(),
                new Class<?>[]{AccountService2.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "findOffer".equals(method.getName()) && args[0] == ServiceInfo2.Kind.FIXE ? boxLine : null;
                    }
                });
        AppEventListenerList events = new AppEventListenerList();
        // The repository and the loader share the context, event list and account service; the
        // loader is not kept, so only its constructor can have an effect.
        VodNcRepository repository = new VodNcRepository(context, events, accounts);
        new VodNCItemLoader(context, events, accounts);
        return repository;
    }
}
