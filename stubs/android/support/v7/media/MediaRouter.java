// Stand-in for the mediarouter-v7 library's MediaRouter (not served here). It knows the device's own route (the
// default) and one route per cast device on this host's stand-in network (see addCastDevice); selecting a route
// tells the callbacks that were added with a selector the route matches. There is one router per application
// process.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {

    /** Control category of the routes of cast devices (the prefix of the per-application category). */
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        private final String id;
        private final String name;
        private final Bundle extras;
        private MediaRouter router;

        RouteInfo(String id, String name, Bundle extras) {
            this.id = id;
            this.name = name;
            this.extras = extras;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }

        public boolean isDefault() {
            return this == router.defaultRoute;
        }

        public boolean isSelected() {
            return this == router.selectedRoute;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            if (isDefault()) {
                return false;
            }
            for (String category : selector.getControlCategories()) {
                if (category.startsWith(CATEGORY_CAST)) {
                    return true;
                }
            }
            return false;
        }

        public void select() {
            router.selectRoute(this);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final class CallbackRecord {
        final MediaRouteSelector selector;
        final Callback callback;

        CallbackRecord(MediaRouteSelector selector, Callback callback) {
            this.selector = selector;
            this.callback = callback;
        }
    }

    /** One router per application process: a new application object (a new run of the app) gets a new one. */
    private static MediaRouter instance;
    private static Context instanceApplication;

    private final RouteInfo defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone", new Bundle());
    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<CallbackRecord> callbacks = new ArrayList<>();
    private RouteInfo selectedRoute = defaultRoute;

    private MediaRouter() {
        defaultRoute.router = this;
        routes.add(defaultRoute);
        addCastDevice(new CastDevice("cast-receiver-1", "TV"));
    }

    public static synchronized MediaRouter getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instanceApplication != application) {
            instance = new MediaRouter();
            instanceApplication = application;
        }
        return instance;
    }

    /** Puts a cast device on the stand-in network: it gets a route that senders can find and select. */
    public RouteInfo addCastDevice(CastDevice device) {
        Bundle extras = new Bundle();
        device.putInBundle(extras);
        RouteInfo route = new RouteInfo(device.getDeviceId(), device.getFriendlyName(), extras);
        route.router = this;
        routes.add(route);
        for (CallbackRecord record : new ArrayList<>(callbacks)) {
            if (route.matchesSelector(record.selector)) {
                record.callback.onRouteAdded(this, route);
            }
        }
        return route;
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(routes);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
        for (RouteInfo route : routes) {
            if (route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    /** A scan finds the cast routes already on the network: they are told to the new callback as added. */
    public void addCallback(final MediaRouteSelector selector, final Callback callback, int flags) {
        removeCallback(callback);
        callbacks.add(new CallbackRecord(selector, callback));
        if ((flags & CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) != 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (RouteInfo route : new ArrayList<>(routes)) {
                        if (route.matchesSelector(selector)) {
                            callback.onRouteAdded(MediaRouter.this, route);
                        }
                    }
                }
            });
        }
    }

    public void removeCallback(Callback callback) {
        for (CallbackRecord record : new ArrayList<>(callbacks)) {
            if (record.callback == callback) {
                callbacks.remove(record);
            }
        }
    }

    public void selectRoute(RouteInfo route) {
        RouteInfo previous = selectedRoute;
        if (previous == route) {
            return;
        }
        selectedRoute = route;
        for (CallbackRecord record : new ArrayList<>(callbacks)) {
            if (previous.matchesSelector(record.selector)) {
                record.callback.onRouteUnselected(this, previous);
            }
            if (route.matchesSelector(record.selector)) {
                record.callback.onRouteSelected(this, route);
            }
        }
    }
}
