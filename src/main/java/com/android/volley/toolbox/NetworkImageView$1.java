/*
 * Listener that puts the result of an ImageLoader request into its NetworkImageView: an error
 * shows the error resource when one is set, and a response shows the bitmap, or else the default
 * resource.
 */
package com.android.volley.toolbox;

import com.android.volley.VolleyError;

final class NetworkImageView$1
implements ImageLoader.ImageListener {
    final NetworkImageView view;
    final boolean animate;

    NetworkImageView$1(NetworkImageView networkImageView) {
        this.view = networkImageView;
        this.animate = true;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        if (this.view.mErrorImageId != 0) {
            this.view.setImageResource(this.view.mErrorImageId);
        }
    }

    @Override
    public final void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
        // animate is always true here, so every immediate response is deferred through post with
        // its container instead of being applied during this call.
        if (isImmediate && this.animate) {
            this.view.post(new NetworkImageView$1$1(this, imageContainer));
            return;
        }
        if (imageContainer.getBitmap() != null) {
            this.view.setImageBitmap(imageContainer.getBitmap());
            return;
        }
        if (this.view.mDefaultImageId != 0) {
            this.view.setImageResource(this.view.mDefaultImageId);
            return;
        }
    }
}
