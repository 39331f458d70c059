package com.welvelia.android.device.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.welvelia.android.device.text.StringsCompat;

/**
 * Drawables built with Resources. BitmapScaler uses these on SDK 5 and later.
 */
public class SafeBitmapDrawables {

    /**
     * Create a BitmapDrawable from an already existing, valid Bitmap object.
     * An OutOfMemoryError is left to the caller.
     * @param bitmap to wrap.
     * @return created BitmapDrawable
     */
    public static BitmapDrawable createDrawable (final Resources resources, final Bitmap bitmap) {
        return new BitmapDrawable (resources, bitmap);
    }

    /**
     * Create a BitmapDrawable object from an image file path.
     * An OutOfMemoryError is caught here.
     * @param resources
     * @param path
     * @return created BitmapDrawable, or null if the path is null or empty or memory ran out
     */
    public static BitmapDrawable createDrawableSafe (final Resources resources, final String path){
        BitmapDrawable bitmapDrawable = null;
        try {
            // The null test comes first so a null path never reaches isEmptyCompat. A null or
            // empty path returns null without touching the file system.
            if (path != null && !StringsCompat.isEmptyCompat(path)) {
                bitmapDrawable = new BitmapDrawable (resources, path);
            }
        } catch (OutOfMemoryError e) {}
        return bitmapDrawable;
    }
}
