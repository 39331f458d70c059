package com.welvelia.android.tv.root.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;

/**
 * Utility class for common actions related to display
 */
public class DisplayHelper {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(DisplayHelper.class);

    private static Integer cachedMaxSide;
    private static Integer cachedMinSide;

    /**
     * Returns the real display metrics of the default display.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        return getRealDisplayMetrics((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
    }

    /**
     * getRealMetrics (API 17+) includes system decoration areas. getMetrics, used on older
     * versions, excludes them, so sizes can differ by OS version.
     */
    public static DisplayMetrics getRealDisplayMetrics(WindowManager wm) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        final int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if(sdkVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealMetrics(outMetrics);
        }
        else {
            wm.getDefaultDisplay().getMetrics(outMetrics);
        }
        return outMetrics;
    }

    /**
     * Get the device window height and width
     * @return An array with two values: [min, max] in portrait mode, [max, min] otherwise.
     */
    public static int[] getScreenSize(Context context, boolean isInPortraitMode) {
        // The cache is static for the whole process and stores sides as max/min, so orientation
        // only swaps their order. For example, 1080 and 1920 give {1080, 1920} in portrait and
        // {1920, 1080} otherwise.
        int [] screenSize;
        if ((cachedMaxSide == null) || (cachedMinSide == null)) {
            int screenWidth = 0;
            int screenHeight = 0;
            if (context instanceof Activity) {
                View decorView = ((Activity) context).getWindow().getDecorView();
                screenHeight = decorView.getHeight();
                screenWidth = decorView.getWidth();
            }

            boolean fallback = false;
            // A zero size means the decor view has not been laid out, or the context is not an
            // Activity. In that case DisplayMetrics is used and, per the check below, nothing is
            // cached.
            if (screenHeight == 0) {
                screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                fallback = true;
            }
            if (screenWidth == 0) {
                screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                fallback = true;
            }
            int max = Math.max(screenHeight, screenWidth);
            int min = Math.min(screenHeight, screenWidth);

            if (isInPortraitMode) {
                screenSize = new int[]{min, max};
            }
            else {
                screenSize = new int[]{max, min};
            }

            // Don't cache result if we had to rely on DisplayMetrics fallback
            if (!fallback) {
                cachedMaxSide = max;
                cachedMinSide = min;
            }

        }
        else {
            // Use previously cached values
            if (isInPortraitMode) {
                screenSize = new int[]{cachedMinSide, cachedMaxSide};
            }
            else {
                screenSize = new int[]{cachedMaxSide, cachedMinSide};
            }
        }
        return screenSize;
    }

    /**
     * Expand a view's touch area to cover a wider area
     * @param targetView the view we want to expand touch area
     * @param top expand margin toward top
     * @param bottom expand margin toward bottom
     * @param left expand margin toward left
     * @param right expand margin toward right
     */
    public static void expandTouchArea(final View targetView, final int top, final int bottom, final int left, final int right) {

        final Rect touchableArea = new Rect();

        // The hit rect is in parent coordinates, as the parent's TouchDelegate expects. Before
        // layout it is empty.
        targetView.getHitRect(touchableArea);

        touchableArea.top -= top;
        touchableArea.bottom += bottom;
        touchableArea.left -= left;
        touchableArea.right += right;

        final TouchDelegate touchDelegate = new TouchDelegate(touchableArea, targetView);

        // A root view's parent is not a View, so nothing is set. Otherwise any delegate already on
        // the parent is replaced.
        if (View.class.isInstance(targetView.getParent())) {
            ((View) targetView.getParent()).setTouchDelegate(touchDelegate);
        }
    }
}
