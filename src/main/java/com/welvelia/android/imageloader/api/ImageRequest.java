package com.welvelia.android.imageloader.api;

import android.widget.ImageView;

/**
 * Describes one image load. The option methods return a request so calls can be chained before
 * into, intoTarget or loadAsync starts the load.
 */
public interface ImageRequest<T> {

    /**
     * Load the image into the given <tt>v</tt>.
     */
    void into(ImageView v);

    /**
     * Load the image into the specified <tt>target</tt>.
     */
    void intoTarget(ImageTarget target);

    /**
     * Load the image asynchronously for the given <tt>target</tt>.
     *
     * @param target the ImageTarget receiving the result.
     */
    void loadAsync(ImageTarget target);

    /**
     * @param resourceId A resource to display as a placeholder while the image is
     * loading.
     */
    ImageRequest<T> placeholder(int resourceId);

    /**
     * Resize the image to the given dimensions.
     */
    ImageRequest<T> resize(int targetWidth, int targetHeight);

    /**
     * Do not use the disk cache, if available.
     */
    ImageRequest<T> skipCache();

    /**
     * Disallow the use of the disk cache.
     */
    ImageRequest<T> memoryOnly();

    /**
     * <p>Do not apply an animated fade-in to the image view.<p>
     *
     * The fade-in is never applied to images that have been loaded from the memory cache.
     */
    ImageRequest<T> disableFade();
}
