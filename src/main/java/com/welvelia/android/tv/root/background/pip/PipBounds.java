package com.welvelia.android.tv.root.background.pip;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Where the picture-in-picture window opens: in the bottom-right corner of the activity's
 * display, half as wide as the display's shorter side, with the video's aspect ratio.
 */
public final class PipBounds {

    /** Aspect ratio used when the video size is not known yet. */
    private static final float DEFAULT_ASPECT_RATIO = 16f / 9f;

    /** Margin to the display edges, in dp. */
    private static final int MARGIN_DP = 16;

    private PipBounds() {
    }

    public static Rect computePipRect(Activity activity, float aspectRatio) {
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        final float ratio = (aspectRatio > 0f && !Float.isInfinite(aspectRatio) && !Float.isNaN(aspectRatio))
                ? aspectRatio : DEFAULT_ASPECT_RATIO;
        final int margin = Math.round(MARGIN_DP * metrics.density);
        final int width = Math.min(metrics.widthPixels, metrics.heightPixels) / 2;
        final int height = Math.round(width / ratio);
        final int right = metrics.widthPixels - margin;
        final int bottom = metrics.heightPixels - margin;
        return new Rect(right - width, bottom - height, right, bottom);
    }
}
