/*
 * Receives the result of an image load: a bitmap with its source, a placeholder drawable or an
 * error drawable. It also stores an arbitrary tag object.
 */
package com.welvelia.android.imageloader.api;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface ImageTarget {

    void onResourceReady(Bitmap b, LoadSource loadSource);

    void onPlaceholder(Drawable placeholder);

    void onError(Drawable error);

    void setTargetTag(Object o);

    Object getTargetTag();
}
