/*
 * An ImageTarget that ignores all three load callbacks. It only stores and returns a tag object,
 * so it can carry a tag where no image is shown.
 */
package com.welvelia.android.imageloader.api;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class TagTarget implements ImageTarget {

    /**
     * Starts as null until setTargetTag is called.
     */
    private Object tag;

    @Override
    public void onResourceReady(Bitmap b, LoadSource loadSource) {
    }

    @Override
    public void onPlaceholder(Drawable placeholder) {
    }

    @Override
    public void onError(Drawable error) {
    }

    @Override
    public void setTargetTag(Object o) {
        tag = o;
    }

    @Override
    public Object getTargetTag() {
        return tag;
    }
}
