package host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.welvelia.android.auth.accounts.ActiveAccountStore;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.util.device.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import servers.StandInServer;
import servers.StandIns;

/**
 * Runs the app as a user does in the tests: the launcher intent starts MobileTV (after StandIns started the
 * stand-ins), the start tutorial is closed, the account page signs in, and screens open through MobileTV's own
 * intent handling (a sfrtv:// URI whose path is the route).
 */
public final class TvApp {

    public static final String LOGIN = "marie.durand@example.net";
    public static final String PASSWORD = "tv-demo-2024";

    private static ActivityController<MobileTV> controller;

    private TvApp() {
    }

    public static StandInServer standIns() throws Exception {
        return StandIns.start(new File("stubs/data"));
    }

    /**
     * Forgets the signed-in accounts: the app's account store is one per process, so a test signed in earlier in the
     * same run would otherwise leave its account to the next (call it in @Before).
     */
    public static void forgetAccounts() {
        for (ServiceInfo2.Kind kind : ServiceInfo2.Kind.values()) {
            ActiveAccountStore.getInstance(RuntimeEnvironment.getApplication()).clearAccount(kind);
        }
    }

    /** Puts the phone on a Wi-Fi network with a good signal: the home network of the set-top box and media servers. */
    public static void onWifi() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-50);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** Launches MobileTV from the launcher (with the URI as data when given); it shows its start wizard. */
    public static MobileTV start(String uri) {
        newProcess();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertTrue(intent.getComponent().getClassName().equals(MobileTV.class.getName()));
        if (uri != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        controller = Robolectric.buildActivity(MobileTV.class, intent).setup().windowFocusChanged(true);
        return controller.get();
    }

    /**
     * Turns the device as a user does, to "land" or "port": the display takes that orientation and the MobileTV
     * started last gets the change as the system gives it (to onConfigurationChanged when its manifest's configChanges
     * name it, else by recreating it); then its window lays out again.
     */
    public static void rotate(String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        controller.configurationChange();
        frames(controller.get(), 500);
    }

    /** Launches MobileTV from the launcher (with the URI as data when given) and closes the start tutorial. */
    public static MobileTV launch(String uri) {
        MobileTV activity = start(uri);
        View close = waitFor(activity, R.id.theme_tutorial_close);
        assertNotNull("the start tutorial", close);
        tap(close);
        return activity;
    }

    /**
     * The app keeps its accounts (and its watch bridge, search bar, sharecast controller, box session manager and session tracker) in static singletons, which outlive the application Robolectric gives each test:
     * they start empty here, as in the new process a launch from the launcher starts; so does the application's start manager, so a
     * second launch in one test starts anew.
     */
    private static void newProcess() {
        String[] singletons = {"com.welvelia.android.tv.root.data.account.AccountRepository",
                "com.welvelia.android.auth.accounts.store.AccountSessionManager", "com.welvelia.android.auth.LocalAccountStore",
                "com.welvelia.android.auth.nc.NcAuthManager", "com.welvelia.android.auth.accounts.ActiveAccountStore",
                "com.welvelia.android.mobiletv.remote.wearable.WearRemoteConnector", "com.welvelia.android.tv.root.helpers.SearchBarController",
                "com.welvelia.android.tv.cast.session.CastController", "com.welvelia.android.tv.root.data.account.StbSessionManager",
                "com.welvelia.android.sea.session.SessionTrackerImpl"};
        for (String name : singletons) {
            try {
                Field instance = Class.forName(name).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // the start modules run once a process (their thread starts once): a new process builds them anew
        try {
            Field manager = BaseApplication.class.getDeclaredField("applicationManager");
            manager.setAccessible(true);
            manager.set(RuntimeEnvironment.getApplication(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the activity as the system does when the app is left (pause, stop, destroy): a start after it is a restart. */
    public static void quit(Activity activity) {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
        idle(100);
    }

    /**
     * Ends the activity started last as quit does, unless it has ended: the app's process ends with the test (call it in
     * {@code @After}), so that its screens, loads and crash handler reach no later test of the class.
     */
    public static void quitStarted() {
        if (controller != null && !controller.get().isDestroyed()) {
            quit(controller.get());
        }
        controller = null;
    }

    /** Launches MobileTV and signs in on the account page it shows; returns when another page is current and the sign-in's account sync has ended. */
    public static MobileTV launchSignedIn() {
        return launchSignedIn(LOGIN, PASSWORD);
    }

    /**
     * Launches MobileTV and signs in with this stand-in account on the account page it shows; returns when another page is
     * current and the sign-in's account sync has ended, its last step storing the platform mode (the sync empties the
     * caches of the offer before, the replay catalogue among them, after the next page has begun to load).
     */
    public static MobileTV launchSignedIn(String login, String password) {
        MobileTV activity = launch(null);
        submitLogin(activity, login, password);
        for (int i = 0; i < 300 && "/account".equals(activity.getBundleHelper().getCurrentTag()); i++) {
            idle(100);
        }
        assertTrue("signed in", !"/account".equals(activity.getBundleHelper().getCurrentTag()));
        waitFor(() -> Prefs.getSecureString(activity, "last_provider_platform_mode") != null);
        return activity;
    }

    /** Fills the account page's login form with this login and password and taps its connect button. */
    public static void submitLogin(MobileTV activity, String login, String password) {
        View field = waitFor(activity, R.id.generic_login_add_login);
        assertNotNull("the account page", field);
        ((TextView) field).setText(login);
        ((TextView) activity.findViewById(R.id.generic_login_add_password)).setText(password);
        tap(activity.findViewById(R.id.generic_login_connect_button));
    }

    /** Opens a route the way a sfrtv:// link delivered to the running app does. */
    public static void open(MobileTV activity, String route, Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sfrtv://mobiletv" + route));
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.onNewIntent(intent);
        idle(500);
    }

    /**
     * Taps a control as a user does: once laid out (the frames run while its layout is pending), it must be shown and
     * have a width and a height (a finger can't reach a view of no size); then it is clicked (a list's row as its list
     * clicks it).
     */
    public static void tap(View view) {
        assertNotNull("nothing to tap", view);
        for (int i = 0; i < 10 && (view.isLayoutRequested() || !view.isLaidOut()); i++) {
            idle(100);
        }
        String name = view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : view.toString();
        assertTrue(name + " is shown", view.isShown());
        assertTrue(name + " has a size, not " + view.getWidth() + "x" + view.getHeight(), view.getWidth() > 0 && view.getHeight() > 0);
        if (view.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
            // a list's row: the list takes the tap and clicks the row's item
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /** Taps the clickable view that holds this shown text. */
    public static void tap(Activity activity, String text) {
        View view = waitForText(activity, text);
        assertNotNull(text, view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        tap(view);
    }

    /** Runs the main looper until the condition holds (300 steps of 100 ms at most); fails when it never does. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper until the view with this id shows (30 s at most); null when it never does. */
    public static View waitFor(Activity activity, int id) {
        for (int i = 0; i < 300; i++) {
            View view = activity.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
            idle(100);
        }
        return null;
    }

    /** Runs the main looper until a view showing this text is shown (30 s at most); null when none ever is. */
    public static TextView waitForText(Activity activity, String text) {
        for (int i = 0; i < 300; i++) {
            TextView view = findText(activity.getWindow().getDecorView(), text);
            if (view != null) {
                return view;
            }
            idle(100);
        }
        return null;
    }

    private static TextView findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper for this long while drawing the window every 100 ms, as a display's frames would: what
     * moves on drawing (a drawer sliding open) gets there.
     */
    public static void frames(Activity activity, long millis) {
        frames(activity.getWindow().getDecorView(), millis);
    }

    /** Runs the main looper for this long while drawing this window every 100 ms. */
    public static void frames(View window, long millis) {
        for (long t = 0; t < millis; t += 100) {
            idle(100);
            window.draw(new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888)));
        }
    }

    /** Runs the main looper for this long, letting background threads answer (40 ms of real time each 100 ms). */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
