// Stand-in for Google Play services' cast framework CastContext (not served here): built from the OptionsProvider
// that the manifest names; a cast route selected in the MediaRouter starts a session with the receiver
// application of the options, unselecting it ends the session.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

public final class CastContext {

    static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext(final Context context, final CastOptions options) {
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaRouter.CATEGORY_CAST + "/" + options.getReceiverApplicationId()).build();
        MediaRouter.getInstance(context).addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                endSession(options);
                CastDevice device = CastDevice.getFromBundle(route.getExtras());
                if (device != null) {
                    // The session is set directly and no session listener is told, unlike Play
                    // services, whose SessionManager reports sessions starting and ending to its
                    // listeners.
                    sessionManager.currentSession = new CastSession(context, device, options.getReceiverApplicationId());
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                endSession(options);
            }
        }, 0);
    }

    private void endSession(CastOptions options) {
        if (sessionManager.currentSession != null) {
            sessionManager.currentSession.end(options.getStopReceiverApplicationWhenEndingSession());
            sessionManager.currentSession = null;
        }
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            String providerName;
            try {
                ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                providerName = info.metaData != null ? info.metaData.getString(OPTIONS_PROVIDER_KEY) : null;
            } catch (PackageManager.NameNotFoundException e) {
                providerName = null;
            }
            if (providerName == null) {
                throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER_KEY + ".");
            }
            try {
                OptionsProvider provider = (OptionsProvider) Class.forName(providerName).newInstance();
                instance = new CastContext(app, provider.getCastOptions(app));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
