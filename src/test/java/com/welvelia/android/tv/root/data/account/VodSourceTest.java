/*
 * Drives the VOD data source and the favourites repository end to end over HTTP. setUp starts a
 * proxy server that serves files from stubs/data and routes host commerce.test to a
 * VodCommerceServer, then builds AppContext, AccountService2 and ServiceProvider as reflective
 * proxies whose handlers switch on the method name. It creates a VodCatalogRepository over them
 * and wraps the provider in ServicesApp for VodRepository and FavoriteRepositoryImpl. Each step
 * starts an asynchronous call with a callback that writes an AtomicReference, blocks on
 * ServicesApp.await, then checks the answer and the orders the commerce server recorded.
 */
package com.welvelia.android.tv.root.data.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.welvelia.android.tv.hub.AppEventListenerList;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.vod.PurchaseReceipt;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.root.data.source.ContentTaskSource;
import com.welvelia.android.tv.root.data.source.VodSource;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.tv.vod.data.VodCatalogRepository;
import com.welvelia.android.tv.vod.parse.VodError;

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
import servers.VodCommerceServer;

/**
 * The VOD store through the data source its screens use (VodRepository, a VodSource) over the VOD service and the
 * commerce stand-in: the catalogue's categories, a category's items, an item's detail and offers, and renting it,
 * which the stand-in refuses until the account may pay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VodSourceTest {

    /**
     * Rebuilt for each test and closed in tearDown.
     */
    private StandInServer server;
    /**
     * Kept so tests can open payment for a token and read back the orders it recorded.
     */
    private VodCommerceServer commerce;
    private VodSource source;
    private ContentTaskSource favourites;

    @Before
    public void setUp() throws Exception {
        // Created before the server so it can be registered as the handler for commerce.test.
        commerce = new VodCommerceServer();
        server = new StandInServer(new File("stubs/data")).asHttpProxy()
                .handle("commerce.test", commerce);
        final AppContext.StreamInfo streams = new AppContext.StreamInfo();
        // Points commerce requests at commerce.test, the host the server hands to the commerce
        // handler.
        streams.commerceUrl = "http://commerce.test/webapp/wcs/stores/servlet/";
        // Methods not named in the switch return null; for a method with a primitive return type,
        // a null from an InvocationHandler makes the proxy throw a NullPointerException.
        AppContext context = stand(AppContext.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] args) {
                switch (m.getName()) {
                    case "getApplication": return RuntimeEnvironment.getApplication();
                    // Each call gets a new OkHttpClient.
                    case "getCatalog": return new OkHttpClient();
                    case "getAppId": return "tests";
                    case "getStreamInfo": return streams;
                    case "getChannelMetadata": return new AppContext.ChannelMetadata();
                    case "getDeviceId": return "device-1";
                    case "getLocale": return "Test phone";
                    case "getUserToken": return "Android 15";
                    default: return null;
                }
            }
        });
        // The account's only subscription, of kind FIXE.
        final Subscription fixe = Subscription.newBuilder().setName("fixe").setLabel("fixe")
                .setType(ServiceInfo2.Kind.FIXE).setSource(ServiceInfo2.Source.SFR_ACCOUNT).build();
        final AccountService2 accounts = stand(AccountService2.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] args) {
                switch (m.getName()) {
                    case "findOffer":
                    // Both lookups return the FIXE subscription only when the first argument is
                    // FIXE; any other kind gets null.
                    case "requireOffer": return args[0] == ServiceInfo2.Kind.FIXE ? fixe : null;
                    // "cas-token" is the token the second test passes to allowPayment and the
                    // first part of each recorded order value.
                    case "fetchAccountInfo": return AuthToken.builder().setType(AuthToken.TokenType.CAS).setToken("cas-token").build();
                    // Unlisted boolean methods answer false rather than null, which the proxy
                    // could not unbox; every other unlisted method returns null.
                    default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }
            }
        });
        final AppEventListenerList events = new AppEventListenerList();
        // The catalogue service shares the event list, context and accounts that the provider
        // hands out.
        final VodCatalogRepository vod = new VodCatalogRepository(events, context, accounts);
        // The provider serves the VOD catalogue, the accounts, the events and the BOX_ADSL offer
        // type; every other getter yields null.
        ServiceProvider services = stand(ServiceProvider.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] args) {
                switch (m.getName()) {
                    case "getVodCatalogService": return vod;
                    case "getAccountService": return accounts;
                    case "getEventDispatcher": return events;
                    case "getOfferType": return ServiceProvider.OfferType.BOX_ADSL;
                    default: return null;
                }
            }
        });
        // Each repository gets its own ServicesApp, but both read the same provider and so the
        // same catalogue service.
        source = new VodRepository(new ServicesApp(services));
        favourites = new FavoriteRepositoryImpl(new ServicesApp(services));
    }

    @After
    public void tearDown() {
        // Closing after each test and rebuilding in setUp keeps payment permission and recorded
        // orders from carrying over between tests.
        server.close();
    }

    @Test
    public void catalogueItemDetailAndRentingRefusedUnpaid() throws Exception {
        // The root category is only an id, "00000", plus the provider; its first child must be
        // "Films", whose first child must be "Comédies".
        List<VodCategory> top = categories(category("00000"));
        assertEquals("Films", top.get(0).getTitle());
        VodCategory comedies = categories(top.get(0)).get(0);
        assertEquals("Comédies", comedies.getTitle());

        final AtomicReference<List<SFRContent>> items = new AtomicReference<>();
        // onCountedContentsEmpty sets nothing, so an empty category would leave items null and
        // await would fail after 30 s.
        source.loadCategoryContent(comedies, new VodSource.VodContentListCallbackWithCount() {
            @Override
            public void onContents(List<SFRContent> contentList) {
                items.set(contentList);
            }

            @Override
            public void onCountedContentsEmpty() {
            }
        });
        ServicesApp.await(items);
        assertEquals(2, items.get().size());
        assertEquals("Le Grand Soir", items.get().get(0).getTitle());

        // The first item's detail must carry offer O110, marked rentable.
        SFRVodItem detail = detail(items.get().get(0).getId());
        assertEquals("O110", detail.getOffers().get(0).getId());
        assertTrue(detail.getOffers().get(0).isRentable());

        final AtomicReference<Exception> refused = new AtomicReference<>();
        // Payment was never allowed in this test, so renting must end in onError; the cast throws
        // ClassCastException if the cause is not a VodError.
        source.updateOrder(detail, new Order() {
            @Override
            public void onError(VodOrderAction action, Exception cause) {
                refused.set(cause);
            }
        });
        ServicesApp.await(refused);
        assertEquals("UNAVAILABLE_PURCHASE", ((VodError) refused.get()).code);
        // A refused rental must leave the commerce server with no recorded order.
        assertTrue(commerce.orders().isEmpty());
    }

    @Test
    public void aRentalIsRecordedOnceTheAccountMayPay() throws Exception {
        // Opens payment for the same token that fetchAccountInfo returns, so the rental goes
        // through.
        commerce.allowPayment("cas-token");
        // The item is loaded straight by id, with no category browsing first.
        SFRVodItem detail = detail("P111");

        final AtomicReference<PurchaseReceipt> order = new AtomicReference<>();
        source.updateOrder(detail, new Order() {
            @Override
            public void onOrderResult(PurchaseReceipt receipt, boolean confirm, String code, String label, String url) {
                order.set(receipt);
            }
        });
        ServicesApp.await(order);
        // The commerce server maps each receipt id to "token|item id", so this rental must be
        // "cas-token|P111".
        assertEquals("cas-token|P111", commerce.orders().get(order.get().getId()));

        final AtomicReference<List<SFRContent>> rentals = new AtomicReference<>();
        // unsubscribe answers with a content list; after the one rental it must hold exactly P111.
        source.unsubscribe(new VodSource.VodContentListCallback() {
            @Override
            public void onContents(List<SFRContent> contentList) {
                rentals.set(contentList);
            }

            @Override
            public void onContentsEmpty() {
            }
        });
        ServicesApp.await(rentals);
        assertEquals(1, rentals.get().size());
        assertEquals("P111", rentals.get().get(0).getId());
    }

    @Test
    public void addingAndRemovingAFavouriteChangesTheFavouritesList() throws Exception {
        SFRVodItem detail = detail("P200");
        // true means onContent fired; false would mean only onComplete came.
        assertTrue(favourite(detail, true));
        List<SFRContent> list = favouritesList();
        assertEquals(1, list.size());
        assertEquals("P200", list.get(0).getId());

        assertTrue(favourite(detail, false));
        // List equality compares elements, so any empty list returned after the removal passes.
        assertEquals(Collections.<SFRContent>emptyList(), favouritesList());
    }

    /**
     * Both callbacks write a non-null Boolean, so await returns whichever one fires first: true
     * for onContent, false for onComplete.
     */
    private boolean favourite(SFRVodItem item, boolean add) throws Exception {
        final AtomicReference<Boolean> done = new AtomicReference<>();
        favourites.loadContentAsync(item, add, new ContentTaskSource.ContentTaskCallback() {
            @Override
            public void onContent(SFRContent content, boolean reported) {
                done.set(Boolean.TRUE);
            }

            @Override
            public void onComplete(boolean reported) {
                done.set(Boolean.FALSE);
            }
        });
        return ServicesApp.await(done);
    }

    /**
     * onError sets nothing, so a failed load shows up only as the 30 s timeout in await.
     */
    private List<SFRContent> favouritesList() throws Exception {
        final AtomicReference<List<SFRContent>> result = new AtomicReference<>();
        favourites.loadContents(new ContentTaskSource.ContentListCallback() {
            @Override
            public void onContents(List<SFRContent> contents) {
                result.set(contents);
            }

            @Override
            public void onError(Exception e) {
            }
        });
        return ServicesApp.await(result);
    }

    /**
     * Passing a null-free parent is required: its children arrive through onCategories, and an
     * empty answer times out since onVodCategoriesEmpty sets nothing.
     */
    private List<VodCategory> categories(VodCategory parent) throws Exception {
        final AtomicReference<List<VodCategory>> result = new AtomicReference<>();
        source.loadCategories(parent, new VodSource.VodCategoryListCallback() {
            @Override
            public void onCategories(List<VodCategory> list) {
                result.set(list);
            }

            @Override
            public void onVodCategoriesEmpty() {
            }
        });
        return ServicesApp.await(result);
    }

    /**
     * Details are always requested with the same provider constant that category uses; onError is
     * ignored, so a failure surfaces as a timeout.
     */
    private SFRVodItem detail(String id) throws Exception {
        final AtomicReference<SFRVodItem> result = new AtomicReference<>();
        source.loadItemDetails(id, VodTypes.Provider.SFR, new VodSource.VodItemErrorCallback() {
            @Override
            public void onItem(SFRVodItem vodItem) {
                result.set(vodItem);
            }

            @Override
            public void onError(Exception e) {
            }
        });
        return ServicesApp.await(result);
    }

    /**
     * Builds a category from only an id and the fixed provider, enough for loadCategories to ask
     * for its children.
     */
    private static VodCategory category(String id) {
        return VodCategory.newBuilder().withId(id).withCatalog(VodTypes.Provider.SFR).build();
    }

    /** An order callback that hears only what a test overrides. */
    private static class Order implements VodSource.VodOrderCallback {
        @Override
        public void onReceipt(SFRVodItem item, PurchaseReceipt receipt) {
        }

        @Override
        public void onStreams(SFRVodItem item, List<SFRStream> streamList) {
        }

        @Override
        public void onOrderResult(PurchaseReceipt receipt, boolean result, String code, String label, String url) {
        }

        @Override
        public void onError(VodOrderAction action, Exception cause) {
        }
    }

    /**
     * Creates a dynamic proxy that implements only type and sends every call to handler; the
     * unchecked cast holds because the proxy implements type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stand(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
