/*
 * Routes HTTP through a StandInServer to a HubServer that records visits, registers the hub
 * service as an observer of an AppEventListenerList, and sends it two events. The test polls until
 * a visit is recorded, waits a little longer so that a second visit would show up, and then checks
 * that exactly one arrived with the expected parameters. A context proxy gives the hub client its
 * address and the device, offer and version values.
 */
package com.welvelia.android.tv.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.service.AppContext;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import servers.HubServer;
import servers.StandInServer;

/** A home-screen view tracked through the app's event registry sends one /nav visit to the hub with the device and offer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HubTrackingTest {

    private StandInServer server;

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void homeViewSendsOneNavVisitWithTheDeviceAndOffer() throws Exception {
        server = new StandInServer(new File("target")).asHttpProxy();
        HubServer hub = new HubServer();
        // Matched on the host alone; the port in the hub address does not appear here.
        server.handle("203.0.113.10", hub);
        AppEventListenerList registry = new AppEventListenerList();
        // The hub address reaches the client as the label of the HubItem that getService returns;
        // getHubService is called with null.
        registry.addObserver(new HubServiceFactory(environment("http://203.0.113.10:4361")).getHubService(null));

        registry.trackEvent(Report.builder().setType(Report.ReportType.VIEW).setKey(Report.ReportKey.VIEW_TV_HOME).build());
        // another kind of event is not sent to the hub
        registry.trackEvent(Report.builder().setType(Report.ReportType.USER_ACTION).setKey(Report.ReportKey.USER_ACTION_PUSH_CLICK).build());

        // Polls every 50 ms for up to 20 s until the first visit arrives.
        long end = System.currentTimeMillis() + 20000;
        while (hub.visits.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // An extra 300 ms so that a second, unwanted visit has time to arrive before the count is
        // checked.
        Thread.sleep(300);
        assertEquals(1, hub.visits.size());
        Map<String, String> visit = hub.visits.get(0);
        assertEquals("dev-42", visit.get("cid"));
        assertEquals("dev-42", visit.get("mac"));
        assertEquals("Acme_Phone", visit.get("shw"));
        assertEquals("android-14", visit.get("sfw"));
        assertEquals("sfrtv-7.2", visit.get("sui"));
        assertEquals("ENTER", visit.get("act"));
        // The actual value is passed as the assertion message, so a failure shows what from held.
        assertTrue(visit.get("from"), "HUB".equals(visit.get("from")));
    }

    /** The app's environment as the hub client reads it: the hub address, the device, the offer and the app version. */
    private static AppContext environment(final String hubUrl) {
        // The hub client reads the hub address from this item's label.
        final HubItem item = new HubItem();
        item.label = hubUrl;
        return (AppContext) Proxy.newProxyInstance(AppContext.class.getClassLoader(), new Class<?>[]{AppContext.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "getService":
                                // Only a request for HubItem is answered; any other service class
                                // gets null.
                                return args[0] == HubItem.class ? item : null;
                            case "getCatalog":
                                return new OkHttpClient();
                            case "getDeviceId":
                                return "dev-42";
                            // Sent as shw with the space replaced: Acme Phone becomes Acme_Phone.
                            case "getLocale":
                                return "Acme Phone";
                            // Sent as sfw behind an android- prefix: 14 becomes android-14.
                            case "getUserToken":
                                return "14";
                            // Sent as sui behind a fixed prefix, with 7.2 as the version part.
                            case "getCountry":
                                return "7.2";
                            case "getSessionId":
                                // getSessionId answers with the offer type, not with a string.
                                return AppContext.OfferType.SFR_TV;
                            default:
                                return null;
                        }
                    }
                });
    }
}
