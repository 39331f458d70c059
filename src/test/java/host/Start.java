package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import servers.StandIns;

/**
 * The start command's host (run by start.sh, not by the test suite): Robolectric creates the application
 * class from the manifest, this starts the stand-ins from stubs/ (servers.StandIns), launches the launcher activity the way Android does (with the given
 * sfrtv:// URI as the intent's data), lets the main looper run, then prints the visible screen's texts
 * and writes its picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Before the application is created, as the back-ends are there before the app starts. */
    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start(new File("stubs/data"));
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("application: " + context.getClass().getName());
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String uri = System.getProperty("start.uri", "");
        if (!uri.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        long seconds = Long.getLong("start.seconds", 10);
        // The views a user taps on the way, by resource id name, each once when it shows (the start tutorial's close).
        String[] taps = System.getProperty("start.taps", "theme_tutorial_close").split(",");
        int tapped = 0;
        // A stand-in account's login and password, typed on the account page when it shows (start.sh's START_LOGIN).
        String login = System.getProperty("start.login", "");
        for (long i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            View form = activity.findViewById(activity.getResources().getIdentifier("generic_login_add_login", "id", activity.getPackageName()));
            if (!login.isEmpty() && form != null && form.isShown()) {
                System.out.println("sign in: " + login);
                ((TextView) form).setText(login);
                ((TextView) activity.findViewById(activity.getResources().getIdentifier("generic_login_add_password", "id", activity.getPackageName())))
                        .setText(System.getProperty("start.password", ""));
                activity.findViewById(activity.getResources().getIdentifier("generic_login_connect_button", "id", activity.getPackageName())).performClick();
                login = "";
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
        // View animations run on a display's frames, which no display drives here: the picture shows where they end.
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
