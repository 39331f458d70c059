/*
 * Picks a color resource ID from a palette read once from an array resource. A non-null object is
 * mapped to an index through its hashCode, so objects with equal hash codes get the same entry
 * every time. A null object gets a random entry.
 */
package com.welvelia.android.imageloader.impl;

import android.content.Context;
import android.content.res.TypedArray;

import com.welvelia.android.imageloader.ImageLoaderResources;
import com.welvelia.android.imageloader.api.PlaceholderColorPicker;

public class ResourcePlaceholderColorPicker implements PlaceholderColorPicker {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ResourcePlaceholderColorPicker.class);

    protected final int[] placeholderColors;

    public ResourcePlaceholderColorPicker(Context context) {
        this(context, ImageLoaderResources.ColorResources.imageloader_color_placeholder_palette_array);
    }

    public ResourcePlaceholderColorPicker(Context context, int resourceId) {
        TypedArray arr = context.getResources().obtainTypedArray(resourceId);
        placeholderColors = new int[arr.length()];

        for (int i = 0; i < placeholderColors.length; i++) {
            // An entry that is not a resource reference is stored as -1.
            placeholderColors[i] = arr.getResourceId(i, -1);
        }

        // The TypedArray must be recycled after reading. All IDs have already been copied into
        // placeholderColors.
        arr.recycle();
    }

    @Override
    public int pickColor(Context context, Object object) {
        // The remainder is taken before abs, so the index stays below the length even for negative
        // hash codes. For example, hashCode -7 with 5 colors gives -7 % 5 = -2, so index 2. With
        // an empty palette, a non-null object throws ArithmeticException here, and a null object
        // reaches index 0 and throws ArrayIndexOutOfBoundsException.
        int index = object != null
                ? Math.abs(object.hashCode() % placeholderColors.length)
                : (int) (placeholderColors.length * Math.random());

        return placeholderColors[index];
    }
}
