package com.welvelia.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.welvelia.android.imageloader.api.PlaceholderColorPicker;
import com.welvelia.android.imageloader.impl.ResourcePlaceholderColorPicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Placeholder colours shown while images load, picked from the image loader's palette, and
 * placeholder images made from them.
 */
public final class PlaceholderImages {

    /** The kinds of content a cached placeholder image stands for. */
    public enum ImageCategory {
        GENRE
    }

    private static PlaceholderColorPicker picker;

    private PlaceholderImages() {
    }

    private static synchronized PlaceholderColorPicker getPicker(final Context context) {
        if (picker == null) {
            picker = new ResourcePlaceholderColorPicker(context.getApplicationContext());
        }
        return picker;
    }

    /**
     * @return the colour resource for the key; the same key always gets the same colour, a null
     * key a random one
     */
    public static int placeholderColor(final Context context, final Object key) {
        return getPicker(context).pickColor(context, key);
    }

    /**
     * @return the colour resource used when there is no key
     */
    public static int defaultPlaceholderColor(final Context context) {
        return placeholderColor(context, "");
    }

    /**
     * Writes, once, a one-pixel image of the placeholder colour for the name into the cache
     * directory.
     *
     * @return its file URI, or null when it cannot be written
     */
    public static String cachedPlaceholderPath(final Context context, final ImageCategory category, final String name) {
        final File file = new File(context.getCacheDir(), "placeholder_" + category.name().toLowerCase(Locale.US)
                + "_" + Integer.toHexString(name.hashCode()) + ".png");
        if (!file.exists()) {
            final Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(context.getResources().getColor(placeholderColor(context, name)));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                return null;
            } finally {
                bitmap.recycle();
            }
        }
        return Uri.fromFile(file).toString();
    }
}
