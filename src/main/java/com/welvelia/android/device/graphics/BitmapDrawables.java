package com.welvelia.android.device.graphics;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Drawables built without Resources. BitmapScaler uses these below SDK 4.
 */
public class BitmapDrawables {

    /**
     * Create a BitmapDrawable from an already validated Bitmap.
     * @param bitmap to wrap in the Drawable
     * @return created BitmapDrawable
     */
    public static BitmapDrawable createDrawable (Bitmap bitmap) {
        return new BitmapDrawable (bitmap);
    }

    /**
     * Create a BitmapDrawable from an image file path.
     * @param path
     * @return created BitmapDrawable
     */
    public static BitmapDrawable createDrawableFromPath (String path){
        return new BitmapDrawable (path);
    }
}
