/*
 * Creates one shared AbstractImageLoader on first use by loading SFRImageLoaderImpl reflectively
 * and calling its static with(Context). getInstance locks on SFRImageLoaderImpl.class, the same
 * monitor with() takes, so creation happens once across threads. If creation fails, the error is
 * logged and null is returned, and instance stays null so the next call tries again.
 */
package com.welvelia.android.imageloader;

import android.content.Context;

import java.lang.reflect.Method;

public class ImageLoaderFactory {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SFRImageLoaderImpl.class);

    private static AbstractImageLoader instance = null;

    /**
     * Singleton
     *
     * @param context   Non null Android context
     * @return  The ImageLoader singleton
     */
    public static AbstractImageLoader getInstance(final Context context) {
        synchronized (SFRImageLoaderImpl.class) {
            if (instance == null) {
                instance = createInstance(context);
            }
            return instance;
        }
    }

    /**
     * Loads SFRImageLoaderImpl by reflection.
     *
     * @param context   Android context
     * @return SFRImageLoaderImpl if present else null
     */
    private static AbstractImageLoader createInstance(final Context context) {
        ClassLoader loader = SFRImageLoaderImpl.class.getClassLoader();
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        AbstractImageLoader SFRImageLoader = null;
        try {
            // Any missing class or method, failed invoke or bad cast lands in the catch below and
            // leaves the result null.
            final Class<?> klass = loader.loadClass("com.welvelia.android.imageloader.SFRImageLoaderImpl");
            final Method method = klass.getDeclaredMethod("with", Context.class);
            SFRImageLoader = (AbstractImageLoader) method.invoke(null, context);
        } catch (Exception e) {
            log.error("Unable to create the image loader", e);
        }
        return SFRImageLoader;
    }
}
