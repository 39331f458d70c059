package com.welvelia.android.imageloader;

import android.content.Context;

/**
 * ImageLoader implementation using Glide library
 *
 */
public class SFRImageLoaderImpl extends AbstractImageLoader<GlideImageLoaderImpl.GlideRequestBuilder> {

    /** Holds the singleton instance */
    private static volatile SFRImageLoaderImpl singleton = null;

    /**
     * Constructor
     *
     * @param context   Android context
     */
    private SFRImageLoaderImpl(Context context) {
        super(context, new GlideImageLoaderImpl(context));
    }

    /**
     * Singleton
     *
     * @param context   Android context
     * @return  The AbstractImageLoader singleton
     */
    public static SFRImageLoaderImpl with(Context context) {
        // Double-checked locking. It relies on singleton being volatile.
        if (singleton == null) {
            synchronized (SFRImageLoaderImpl.class) {
                if (singleton == null) {
                    // Only the application context is kept, since the singleton outlives any
                    // activity. The context from later calls is ignored.
                    singleton = new SFRImageLoaderImpl(context.getApplicationContext());
                }
            }
        }
        return singleton;
    }
}
