package com.welvelia.android.device.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Drawables built with Resources. BitmapScaler uses these on SDK 4.
 */
public class ResourceBitmapDrawables {

    /**
     * Create a BitmapDrawable from an already existing, valid Bitmap object.
     * An OutOfMemoryError is left to the caller.
     * @param bitmap to wrap.
     * @return created BitmapDrawable
     */
    public static BitmapDrawable createDrawable (Resources resources, Bitmap bitmap) {
        return new BitmapDrawable (resources, bitmap);
    }

    /**
     * Create a BitmapDrawable object from an image file path, decoding the file safely.
     * @param resources
     * @param path
     * @return created BitmapDrawable
     */
    public static BitmapDrawable createDrawableFromPath (Resources resources, String path){
    	return new BitmapDrawable (resources, BitmapScaler.decodeFileSafe(path));
    }

}
