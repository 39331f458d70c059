package com.welvelia.android.device.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import com.welvelia.android.core.AndroidVersion;
import com.welvelia.android.device.text.StringsCompat;

/**
 * Density scaling and drawable creation chosen by SDK version. The flags are read once, when the
 * class loads.
 */
public class BitmapScaler {

	/** Android sdk version integer */
	public static final int sdkVersion = AndroidVersion.getSdkVersion();
	/** SDK 4 or later */
    public static final boolean hasFilterSupport = sdkVersion >= 4;
    /** SDK 5 or later */
    public static final boolean hasScaledDrawableSupport = sdkVersion >= 5;


    /**
     * Built once per instance and only read afterwards, so every scaleWithMatrix and
     * scaleToDrawable call reuses it.
     */
    private final Matrix scaleMatrix = new Matrix();
    private final Resources resources;

    /**
     * Create a BitmapScaler, precalculating the reused density matrix.
     * @param resources
     */
    public BitmapScaler (Resources resources) {
        this.resources = resources;
        // Density scales both axes. For example, density 1.5 turns a 100x80 bitmap into 150x120.
        float scale = resources.getDisplayMetrics ().density;
        scaleMatrix.postScale (scale, scale);
    }


    /**
     * Wrap a Bitmap in a BitmapDrawable, using the API available on this SDK version.
     * @param resources
     * @return drawable
     */
    public static BitmapDrawable createScaledDrawable (Resources resources, Bitmap bitmap){
    	// SDK 5 and later and SDK 4 both use the Resources constructor. Only below SDK 4 is the
    	// Resources-less constructor used.
    	return hasScaledDrawableSupport?SafeBitmapDrawables.createDrawable(resources, bitmap):
    		hasFilterSupport?ResourceBitmapDrawables.createDrawable(resources, bitmap):
    			BitmapDrawables.createDrawable(bitmap);
    }

    /**
     * Create a BitmapDrawable object from an image file path, using the API available on this SDK version.
     * @param resources
     * @param path
     * @return created BitmapDrawable
     */
    public static BitmapDrawable createDrawableFromPath (Resources resources, String path){
    	// The result on a bad path depends on the SDK. From SDK 5 it is null. On SDK 4 it is a
    	// drawable around a null bitmap. Below SDK 4 the path goes straight to the constructor.
    	return hasScaledDrawableSupport?SafeBitmapDrawables.createDrawableSafe(resources, path):
    		hasFilterSupport?ResourceBitmapDrawables.createDrawableFromPath(resources, path):
    			BitmapDrawables.createDrawableFromPath(path);
    }

    /**
     * Decode the image from specified file path, if possible. If a decoding
     * error occurs, so will the return value of this method : null.
     *
     * @param pathName The path and file name of the file that holds
     * the required resource. May be null, in which case, the Bitmap
     * created will also be null.
     * @return Bitmap This is the resource provided or null, the
     * pathName is not represented.
     */
    public static Bitmap decodeFileSafe (String pathName) {
    	Bitmap bitmap = null;
        try {
        	// Null and empty paths skip decoding and return null.
        	if (pathName != null && !StringsCompat.isEmptyCompat(pathName))
        		bitmap = BitmapFactory.decodeFile (pathName);
        }
        catch (OutOfMemoryError e) { }
        return bitmap;
    }

    /**
     * Scale the bitmap according to device density.
     * Builds a new Matrix on each call.
     * @param resources
     * @param bitmap
     * @return scaled bitmap, or null if memory ran out
     */
    public static Bitmap scaleBitmap (final Resources resources, final Bitmap bitmap){
        try {
	    	Matrix matrix = new Matrix();
	        final float scale = resources.getDisplayMetrics ().density;
	        matrix.postScale (scale, scale);
	        // A new bitmap is returned and the source is not recycled. The last argument turns on
	        // filtering.
	        return Bitmap.createBitmap (bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        catch (OutOfMemoryError e){ return null;}
    }

    /**
     * Scale the bitmap according to device density and return a BitmapDrawable.
     * Builds a new Matrix on each call.
     * @param resources
     * @param bitmap
     * @return drawable, or null if memory ran out
     */
    public static BitmapDrawable scaleToDrawable (final Resources resources, final Bitmap bitmap){
        try {
	    	Matrix matrix = new Matrix();
	        final float scale = resources.getDisplayMetrics ().density;
	        matrix.postScale (scale, scale);
	        Bitmap bm = Bitmap.createBitmap (bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	        // The scaled bitmap is wrapped using the SDK-dependent constructor choice.
	        return createScaledDrawable (resources, bm);
        }
        catch (OutOfMemoryError e){ return null;}
    }

    /**
     * Scale the source bitmap according to device density, using the precalculated matrix.
     * @param bitmap source
     * @return scaled bitmap, or null if memory ran out
     */
    public Bitmap scaleWithMatrix (Bitmap bitmap){
        try {
            return Bitmap.createBitmap (bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, true);
        }
        catch (OutOfMemoryError e){ return null;}
    }

    /**
     * Scale a bitmap according to device density and return a BitmapDrawable object. Reuses the pre-calculated matrix.
     * @param bitmap
     * @return drawable, or null if memory ran out
     */
    public BitmapDrawable scaleToDrawable (Bitmap bitmap){
        try {
            // Same scaling as the static overload, but with the shared matrix.
            Bitmap bm = Bitmap.createBitmap (bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, true);
            return createScaledDrawable (resources, bm);
        }
        catch (OutOfMemoryError e){ return null;}
    }
}
