/*
 * Drives the ChromecastManager end to end under Robolectric. The test picks a receiver route from
 * the MediaRouter, hands a VOD stream to startCast, and polls the main looper until the manager
 * reports playback, disconnection or reconnection. Collaborators are dynamic proxies that answer
 * one named method and return defaults for the rest, and the event registry proxy keeps only the
 * events each test checks. The first test checks what the receiver plays and that commands fail
 * once the default route is selected. The second checks that reconnecting does not send the
 * stream's load a second time.
 */
package com.welvelia.android.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.model.report.TrackingEvent;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.CastService;
import com.welvelia.android.tv.service.ChannelService;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A VOD stream cast from the app's cast service to the stand-in receiver: the load made before the receiver
 * application is up waits for it, the receiver plays the stream with the DRM data the app gives and reports its
 * status back, and the app's commands fail once the route is given up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CastSessionTest.App.class)
public class CastSessionTest {

    /** The application of the run: a ConfigProvider whose registry answers the subscriber id for the welcome. */
    public static class App extends Application implements ConfigProvider {
        /**
         * The ServiceProvider proxy's getFeatureConfig returns a ChannelService proxy whose
         * getSubscriberId answers "subscriber-42", and every other call on either proxy gets a
         * default value.
         */
        @Override
        public ServiceProvider getServiceProvider() {
            return collaborator(ServiceProvider.class, "getFeatureConfig",
                    collaborator(ChannelService.class, "getSubscriberId", "subscriber-42"));
        }

        /**
         * The listener is ignored, because the tests watch events through the registry proxy given
         * to the manager.
         */
        @Override
        public void setListener(EventListener2 listener) {
        }
    }

    /** A collaborator answering one method (null, false or 0 for the others). */
    @SuppressWarnings("unchecked")
    static <T> T collaborator(Class<T> type, final String method, final Object answer) {
        // The proxy implements only the given interface and is defined in that interface's class
        // loader.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method m, Object[] args) {
                // Matching is by name alone, so every overload of the named method gets the same
                // answer, whatever its arguments.
                if (m.getName().equals(method)) {
                    return answer;
                }
                Class<?> r = m.getReturnType();
                // Boolean, int, long and double returns get a boxed zero value, because a null for
                // a primitive return type would throw when the proxy unboxes it; any other return
                // type gets null.
                return r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : r == long.class ? 0L
                        : r == double.class ? 0d : null;
            }
        });
    }

    /**
     * Polls up to 500 times, about 5 seconds plus task time, and checks the condition before each
     * round, so a condition already true costs nothing; the final assertion fails the test if it
     * still does not hold.
     */
    private static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            // Idling runs the tasks the cast and router code posted to the main looper, and the
            // sleep gives work off the main thread time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** The app's context as the cast manager reads it: the application and the receiver application's id. */
    private static AppContext appContext(final Application app) {
        return (AppContext) Proxy.newProxyInstance(AppContext.class.getClassLoader(),
                new Class<?>[]{AppContext.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        // Only getApplication and getAppId answer, and every other method of the
                        // context gets null.
                        return m.getName().equals("getApplication") ? app
                                : m.getName().equals("getAppId") ? "A1B2C3D4" : null;
                    }
                });
    }

    /** The stand-in receiver: the one route that is not the phone's own. */
    private static MediaRouter.RouteInfo receiver(MediaRouter router) {
        // Keeps the last non-default route in getRoutes order, and the assertion fails if the
        // default route is the only one.
        MediaRouter.RouteInfo receiver = null;
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (!route.isDefault()) {
                receiver = route;
            }
        }
        assertNotNull(receiver);
        return receiver;
    }

    @Test
    public void vodCastPlaysOnReceiverAndReportsStatus() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Collects every TrackingEvent posted to the registry, and the test only checks that at
        // least one arrived.
        final List<Object> events = new ArrayList<>();
        AppContext appContext = appContext(app);
        AppEventListenerRegistry eventSink = (AppEventListenerRegistry) Proxy.newProxyInstance(
                AppEventListenerRegistry.class.getClassLoader(), new Class<?>[]{AppEventListenerRegistry.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        // Only single-argument calls whose argument is a TrackingEvent are
                        // recorded, and every call returns null whatever the method.
                        if (args != null && args.length == 1 && args[0] instanceof TrackingEvent) {
                            events.add(args[0]);
                        }
                        return null;
                    }
                });
        // The ChannelService2 proxy answers the empty method name, which no method has, so every
        // call on it returns a default value.
        final CastService cast = new ChromecastManager(eventSink, appContext,
                collaborator(ChannelService2.class, "", null), Object.class);

        // The user picks the stand-in receiver while the stream is handed over: the load waits for the app.
        final MediaRouter router = MediaRouter.getInstance(app);
        MediaRouter.RouteInfo receiver = receiver(router);
        SFRStream stream = SFRStream.builder().setUrl("vod-1234").setToken("http://cdn.media.test/ss/film.ism/Manifest")
                .setContentType(SFRStream.ContentType.SVOD).setDrmType(SFRStream.DrmType.PR_DRM)
                .putExtra("TITLE", "Le film").putExtra("POSITION_MS", "90000").build();
        // The route is selected before startCast, so the load is asked for while the receiver
        // application is still starting and has to wait for it.
        receiver.select();
        cast.startCast(stream, "drm-token-of-the-app", (String) null, (String) null);

        // The null check covers the time before any media status arrives, and polling ends only
        // once the player state is PLAYING.
        waitUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                MediaStatus status = cast.getMediaStatus();
                return status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
            }
        });
        assertTrue(cast.isConnected());
        // The selected receiver route must report "TV" as its device name.
        assertEquals("TV", cast.getDeviceName());
        MediaInfo playing = cast.getMediaStatus().getMediaInfo();
        assertEquals("http://cdn.media.test/ss/film.ism/Manifest", playing.getContentId());
        // A VOD stream must reach the receiver as a buffered stream rather than a live one.
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, playing.getStreamType());
        // Both the DRM token passed to startCast and the TITLE extra must travel in the media's
        // custom data, and the JSON text is the assertion message so a failure shows it.
        JSONObject custom = playing.getCustomData();
        assertTrue(custom.toString(), custom.toString().contains("drm-token-of-the-app"));
        assertTrue(custom.toString(), custom.toString().contains("Le film"));
        // With POSITION_MS set to 90000, the reported position must be at least 90000 ms, so
        // playback starts there and not from zero.
        assertTrue(cast.getPosition() >= 90000);

        // Giving up the route disconnects: the app's commands no longer reach a receiver.
        router.getDefaultRoute().select();
        // Selecting the default route ends the cast session, and polling goes on until isConnected
        // turns false.
        waitUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cast.isConnected();
            }
        });
        // play must throw CastException2 with NO_CAST_CONNECTION; if it returns normally, the
        // AssertionError escapes, because the catch takes only CastException2.
        try {
            cast.play();
            throw new AssertionError("play reached no receiver but did not fail");
        } catch (CastService.CastException2 e) {
            assertEquals(CastService.CastException2.CastErrorCode.NO_CAST_CONNECTION, e.getErrorCode());
        }
        // At least one tracking event must have been reported over the session.
        assertFalse(events.isEmpty());
    }

    @Test
    public void reconnectDoesNotLoadTheWaitingStreamAgain() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Only successful WS_CHROMECAST_CAST report events are kept, so the list's size counts the
        // loads actually cast.
        final List<Object> events = new ArrayList<>();
        AppContext appContext = appContext(app);
        AppEventListenerRegistry eventSink = (AppEventListenerRegistry) Proxy.newProxyInstance(
                AppEventListenerRegistry.class.getClassLoader(), new Class<?>[]{AppEventListenerRegistry.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (args != null && args.length == 1 && args[0] instanceof ReportEvent) {
                            ReportEvent event = (ReportEvent) args[0];
                            // Report events of any other type, or without a SUCCESS outcome, are
                            // dropped.
                            if (event.getType() == ReportEvent.ServiceCall.WS_CHROMECAST_CAST
                                    && event.getKey() == ReportEvent.Outcome.SUCCESS) {
                                events.add(event);
                            }
                        }
                        return null;
                    }
                });
        final CastService cast = new ChromecastManager(eventSink, appContext,
                collaborator(ChannelService2.class, "", null), Object.class);
        final MediaRouter router = MediaRouter.getInstance(app);
        MediaRouter.RouteInfo receiver = receiver(router);
        SFRStream stream = SFRStream.builder().setUrl("vod-1234").setToken("http://cdn.media.test/ss/film.ism/Manifest")
                .setContentType(SFRStream.ContentType.SVOD).setDrmType(SFRStream.DrmType.PR_DRM)
                .putExtra("TITLE", "Le film").build();
        // The load made before the receiver application is up waits for it and is cast once it is.
        receiver.select();
        cast.startCast(stream, "drm-token-of-the-app", (String) null, (String) null);
        // Exactly one successful cast report shows the load that was waiting went out once the
        // receiver application was up.
        waitUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.size() == 1;
            }
        });

        // The user leaves the receiver and picks it again: the stream already cast is not loaded a second time.
        router.getDefaultRoute().select();
        waitUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cast.isConnected();
            }
        });
        // Selecting the same receiver again reconnects, and the load sent before the first
        // connection must not be replayed.
        receiver.select();
        waitUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cast.isConnected();
            }
        });
        // After the reconnect, 50 more rounds of about 10 ms give a second load time to be
        // reported, so a count still at 1 means none was made.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, events.size());
        // Selecting the default route ends the session this test opened.
        router.getDefaultRoute().select();
    }
}
