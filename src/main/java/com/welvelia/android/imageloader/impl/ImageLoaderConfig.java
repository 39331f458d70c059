/*
 * Holds one immutable enabled flag for the image loader. The no-argument constructor sets it to
 * true.
 */
package com.welvelia.android.imageloader.impl;

public class ImageLoaderConfig {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ImageLoaderConfig.class);

    private final boolean enabled;

    public ImageLoaderConfig() {
        this(true);
    }

    public ImageLoaderConfig(boolean enabled) {
        this.enabled = enabled;
    }
}
