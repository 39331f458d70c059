package com.welvelia.android.imageloader.api;

import android.content.Context;

/**
 * Picks a placeholder for an object so that the same object can get the same placeholder each
 * time.
 */
public interface PlaceholderColorPicker {

    /**
     * Return a placeholder color resource for the given {@code object}.
     */
    int pickColor(Context context, Object object);
}
