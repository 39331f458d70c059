package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.pluginapi.config.GlobalConfigProvider;

import servers.StandIns;

/**
 * The start command's host (run by start.sh, not by the test suite): Robolectric creates the application
 * class from the manifest, this starts the stand-ins from stubs/ (servers.StandIns), launches the launcher activity the way Android does (with the given
 * sfrtv:// URI as the intent's data, or, with a login, as a link delivered once signed in), lets the main looper run, then prints the visible
 * screen's texts and writes its picture to target/screen.png. It does the device's part that Robolectric leaves out: the spinners' selection
 * and the binding of the app's own services.
 */
@RunWith(Start.Device.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Robolectric's runner on the device configuration start.sh gives (START_QUALIFIERS, e.g. sw800dp-w1280dp-h800dp-land),
     * which the device has before the application is created.
     */
    public static class Device extends RobolectricTestRunner {

        public Device(Class<?> testClass) throws InitializationError {
            super(testClass, defaultInjector().bind(GlobalConfigProvider.class,
                    () -> new Config.Builder().setQualifiers(System.getProperty("start.qualifiers", "")).build()).build());
        }
    }

    /** Before the application is created, as the back-ends are there before the app starts. */
    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start(new File("stubs/data"));
        // a spinner selects as on a device (Robolectric would also fire a selection on an empty one)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The app binds its remote control service (RemoteControl) while it is created, before the host runs: that binding
        // gets the service of the manifest, created and bound by Robolectric as the system does.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** The app's own services of the manifest that it binds once started (RadioConnection, NmpOtgProvider). */
    private static final String[] BOUND_SERVICES = {"com.welvelia.android.tv.root.background.radio.RadioService",
            "com.welvelia.android.tv.nmp.otg.service.DownloadService"};

    /**
     * The system's side of bindService for the bindings made once started: each service is created and its binder given to a
     * binding by its class alone or with one of the actions its manifest entry declares, on the looper's next turn, as
     * RadioControllerTest gives it (the radio page reads its service once its list loads, which the stand-ins answer faster
     * than Robolectric's own binding, created on a later turn, comes).
     */
    private static void bindServices(Application app) throws ClassNotFoundException {
        for (String name : BOUND_SERVICES) {
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            ComponentName component = new ComponentName(app, type);
            Service service = Robolectric.buildService(type).create().get();
            List<Intent> binds = new ArrayList<>();
            binds.add(new Intent().setComponent(component));
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(component)) {
                for (int i = 0; i < filter.countActions(); i++) {
                    binds.add(new Intent(filter.getAction(i)).setComponent(component));
                }
            }
            for (Intent bind : binds) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
            }
        }
    }

    @Test
    public void start() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        System.out.println("application: " + context.getClass().getName());
        if (!System.getProperty("start.qualifiers", "").isEmpty()) {
            System.out.println("configuration: " + context.getResources().getConfiguration());
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String uri = System.getProperty("start.uri", "");
        // A stand-in account's login and password, typed on the account page when it shows (start.sh's START_LOGIN).
        String login = System.getProperty("start.login", "");
        // With a login the URI is a link opened in the running app once signed in (the account page would take over the launch's).
        String link = login.isEmpty() ? "" : uri;
        if (!uri.isEmpty() && link.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        Activity activity = controller.get();
        // Only after the launch: creating a service runs the main looper, which would deliver the remote control's binding before
        // the launcher activity exists, while on a device the activity comes first.
        bindServices(context);
        long seconds = Long.getLong("start.seconds", 10);
        // The views a user taps on the way, by resource id name, each once when it shows (the start tutorial's close).
        String[] taps = System.getProperty("start.taps", "theme_tutorial_close").split(",");
        int tapped = 0;
        View signIn = null;
        for (long i = 0; i < seconds * 10; i++) {
            // a display draws the window each frame: what moves on drawing (a drawer sliding open) moves on
            TvApp.frames(activity, 100);
            View form = activity.findViewById(activity.getResources().getIdentifier("generic_login_add_login", "id", activity.getPackageName()));
            if (!login.isEmpty() && form != null && form.isShown()) {
                System.out.println("sign in: " + login);
                ((TextView) form).setText(login);
                ((TextView) activity.findViewById(activity.getResources().getIdentifier("generic_login_add_password", "id", activity.getPackageName())))
                        .setText(System.getProperty("start.password", ""));
                activity.findViewById(activity.getResources().getIdentifier("generic_login_connect_button", "id", activity.getPackageName())).performClick();
                login = "";
                signIn = form;
            }
            if (!link.isEmpty() && signIn != null && !signIn.isShown()) {
                // signed in: the link comes to the running activity as the system delivers one (paused, onNewIntent, resumed)
                System.out.println("open: " + link);
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                link = "";
                i = 0;
            }
            if (tapped < taps.length && !taps[tapped].isEmpty()) {
                View view = activity.findViewById(activity.getResources().getIdentifier(taps[tapped], "id", activity.getPackageName()));
                if (view != null && view.isShown()) {
                    System.out.println("tap: " + taps[tapped]);
                    view.performClick();
                    tapped++;
                }
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("activity: " + activity.getClass().getName() + (uri.isEmpty() ? "" : " " + uri));
        System.out.println("---- screen texts ----");
        printTexts(root);
        System.out.println("----------------------");
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The picture shows where the view animations still running end.
        endAnimations(root);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                endAnimations(group.getChildAt(i));
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
