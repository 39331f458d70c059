package com.welvelia.android.imageloader;

/**
 * Hard-coded resource id. It must equal the id generated for this array.
 */
public final class ImageLoaderResources {
    /**
     * Resources for Color
     */
    public static final class ColorResources {

        /** A palette of Colors used in default image place holder */
        public static final int imageloader_color_placeholder_palette_array = 2131689483;
    }
}
