/*
 * Shows a decoded bitmap in the splash ImageView, and later removes the splash container from its
 * parent in an Activity.
 */
package com.welvelia.android.theme.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvelia.android.theme.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashHelper {

    private static final Logger LOG = LoggerFactory.getLogger(SplashHelper.class);

    private static boolean splashShown = false;

    public static void loadSplashImage(View v, int res, BitmapFactory.Options opts) {
        // Does nothing when the resource id is 0 or the view is not an ImageView; splashShown
        // becomes true only after the image has been set and made visible.
        if (res != 0 && v instanceof ImageView) {
            Bitmap bitmap = BitmapFactory.decodeResource(v.getResources(), res, opts);
            ImageView imageView = (ImageView) v;
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            splashShown = true;
        }
    }

    public static void removeSplashView(Activity a) {
        // The view is detached rather than hidden. If the container is not found or has no parent,
        // nothing happens.
        View splashView = a.findViewById(R.id.theme_splash_container);
        if (splashView != null) {
            ViewGroup parent = (ViewGroup) splashView.getParent();
            if (parent != null) {
                parent.removeView(splashView);
            }
        }
    }
}
