/*
 * Helpers that build drawables from a file path or a bitmap, and scale a bitmap to the screen
 * density. The path and scaling helpers return null instead of throwing when memory runs out.
 */
package com.welvelia.android.appmanager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapUtils {

    private static final Logger logger = LoggerFactory.getLogger(BitmapUtils.class);

    /**
     * A null or empty path gives null without any decoding. An OutOfMemoryError while decoding
     * also gives null.
     */
    public static BitmapDrawable createDrawableFromPath(final Resources resources, final String path) {
        BitmapDrawable retDrawable;
        try {
            if ((path == null) || (TextUtils.isEmpty(path))) {
                retDrawable = null;
            } else {
                retDrawable = new BitmapDrawable(resources, path);
            }
        } catch (OutOfMemoryError e) {
            retDrawable = null;
        }

        return retDrawable;
    }

    /**
     * Scales both sides by the display density, with filtering on. For example, a 100 by 50 bitmap
     * at density 2.0 becomes 200 by 100.
     */
    public static Bitmap scaleBitmap(final Resources resources, final Bitmap bitmap) {
        Bitmap result = null;
        try {
            Matrix matrix = new Matrix();
            float scale = resources.getDisplayMetrics().density;
            matrix.postScale(scale, scale);
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            result = null;
        }
        return result;
    }

    /**
     * Unlike the other helpers, this one catches nothing.
     */
    public static BitmapDrawable createDrawable(Resources resources, Bitmap bitmap) {
        return new BitmapDrawable(resources, bitmap);
    }

}
