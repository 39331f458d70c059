/*
 * Looks up Camera.Parameters.getSupportedPictureSizes and getSupportedPreviewSizes by reflection
 * once, when the class loads, so the code still loads where those methods are absent. Each getter
 * returns null when its method was not found or access was refused; otherwise it returns what the
 * platform call returns. Exceptions thrown inside the invoked method are unwrapped and rethrown
 * unchanged, and checked causes are wrapped in a RuntimeException.
 */
package com.welvelia.android.device.media;

import android.hardware.Camera;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class CameraReflection {


    /**
     * Stays null when the lookup failed; the getters check for null before invoking.
     */
    private static Method previewSizesMethod;
    private static Method pictureSizesMethod;

    static {
    	initMethods();
    }

    /**
     * Each lookup has its own try, so a missing picture-size method does not stop the preview-size
     * lookup.
     */
    private static void initMethods() {
        try {
            pictureSizesMethod = Camera.Parameters.class.getMethod("getSupportedPictureSizes");
        } catch (NoSuchMethodException nsme) { }
        try {
        	previewSizesMethod = Camera.Parameters.class.getMethod("getSupportedPreviewSizes");
        } catch (NoSuchMethodException nsme) { }
    }

    @SuppressWarnings("unchecked")
    public static List<Camera.Size> getSupportedPictureSizes(final Camera.Parameters parameters) {
        List<Camera.Size> sizes = null;
        try {
            if (pictureSizesMethod != null) {
                sizes = (List<Camera.Size>) pictureSizesMethod.invoke(parameters);
            }
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException e) {

        }
        // Null here means unavailable, not an empty list of sizes.
        return sizes;
    }

    @SuppressWarnings("unchecked")
    public static List<Camera.Size> getSupportedPreviewSizes(final Camera.Parameters parameters) {
        List<Camera.Size> sizes = null;
        try {
            if (previewSizesMethod != null) {
                sizes = (List<Camera.Size>) previewSizesMethod.invoke(parameters);
            }
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException e) {
        }
        return sizes;
    }
}
