package android.support.design.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's own per-activity background manager: the start, wizard and tutorial screens and the
 * image loader put a picture behind the activity's content, on the window the activity attaches.
 */
public class WindowBackgroundManager {

    private static final Map<Activity, WindowBackgroundManager> managers = new WeakHashMap<>();

    private final WeakReference<AppCompatActivity> activity;
    private WeakReference<Window> window;
    private String tag;

    private WindowBackgroundManager(AppCompatActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /** The manager of this activity, made on first use. */
    public static synchronized WindowBackgroundManager of(AppCompatActivity activity) {
        WindowBackgroundManager manager = managers.get(activity);
        if (manager == null) {
            manager = new WindowBackgroundManager(activity);
            managers.put(activity, manager);
        }
        return manager;
    }

    /** Attaches the window whose background is managed. */
    public void attachWindow(Window window) {
        this.window = new WeakReference<>(window);
    }

    /** Shows a drawable resource as the background. */
    public void setBackground(Resources resources, int resId) {
        tag = null;
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(resources.getDrawable(resId));
        }
    }

    /** Shows a picture as the background, unless the one with this tag is already shown. */
    public void setBackground(Bitmap bitmap, String tag) {
        if (tag == null || !tag.equals(this.tag)) {
            AppCompatActivity activity = this.activity.get();
            Window window = getWindow();
            if (activity == null || window == null) {
                return;
            }
            this.tag = tag;
            window.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
        }
    }

    private Window getWindow() {
        AppCompatActivity activity = this.activity.get();
        if (activity == null) {
            return null;
        }
        Window attached = window != null ? window.get() : null;
        return attached != null ? attached : activity.getWindow();
    }
}
