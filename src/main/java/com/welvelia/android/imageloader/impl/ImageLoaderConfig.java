package com.welvelia.android.imageloader.impl;

/**
 * Loading is enabled unless false is passed.
 */
public class ImageLoaderConfig {

    private static final d.b.b_2 LOG = d.b.c_2.a(ImageLoaderConfig.class);

    private final boolean enabled;

    public ImageLoaderConfig() {
        this(true);
    }

    public ImageLoaderConfig(boolean enabled) {
        this.enabled = enabled;
    }
}
