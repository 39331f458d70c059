/*
 * A bitmap drawable that fades in over 200 ms on top of the drawable it replaces. applyFadeTo
 * stops an animating background, then installs a FadeInDrawable that keeps the old background as
 * its lower layer. Bitmaps loaded from MEMORY, or requested with disableFade, skip the transition
 * and draw at once. While the fade runs, draw paints the old drawable and then the bitmap at a
 * fraction of the stored alpha. Alpha, color filter and bounds changes are passed to the old
 * drawable as well, so both layers stay in step.
 */
package com.welvelia.android.imageloader.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import com.welvelia.android.imageloader.api.LoadSource;

public final class FadeInDrawable extends BitmapDrawable {

    /**
     * True only between construction and the first draw at or after 200 ms.
     */
    boolean transitioning;
    long startTime;
    /**
     * Stays null when no fade is applied, and is cleared once the fade ends.
     */
    Drawable previousDrawable;
    /**
     * The caller's requested alpha. draw scales it for the fade and then restores it, so the value
     * is kept here rather than read back from the paint.
     */
    int alpha = 0xFF;

    public static void applyFadeTo(View view, Context context, Bitmap bitmap, LoadSource loadSource, boolean disableFade) {

        Drawable d = view.getBackground();
        // A running AnimationDrawable background is stopped before it becomes the frozen layer
        // under the fade.
        if (d instanceof AnimationDrawable) {
            AnimationDrawable ad = (AnimationDrawable) d;
            ad.stop();
        }

        view.setBackgroundDrawable(new FadeInDrawable(context, bitmap, d, loadSource, disableFade));
    }

    public FadeInDrawable(Context context, Bitmap b, Drawable previousDrawable, LoadSource loadSource, boolean disableFade) {
        super(context.getResources(), b);
        // When this is false, transitioning stays false and previousDrawable stays null, so draw
        // goes straight to the plain bitmap.
        boolean shouldFade = loadSource != LoadSource.MEMORY && !disableFade;
        if (shouldFade) {
            this.previousDrawable = previousDrawable;
            this.transitioning = true;
            // uptimeMillis is monotonic, so changing the wall clock cannot stretch or skip the
            // fade.
            this.startTime = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!transitioning) {
            super.draw(canvas);
        } else {
            // Elapsed time as a fraction of 200 ms. For example, 50 ms elapsed gives 0.25, and
            // with alpha 255 the bitmap is drawn at (int) 63.75 = 63.
            float normalized = (SystemClock.uptimeMillis() - startTime) / 200.0f;
            if (normalized >= 1.0f) {
                transitioning = false;
                // The old layer is no longer needed after the fade, and the reference is dropped
                // so it can be collected.
                previousDrawable = null;
                super.draw(canvas);
            } else {
                if (previousDrawable != null) {
                    previousDrawable.draw(canvas);
                }
                // This calls super.setAlpha directly, so the override does not overwrite the
                // stored alpha or change previousDrawable.
                super.setAlpha((int) (normalized * alpha));
                super.draw(canvas);
                // Puts the paint back to the requested alpha so state outside draw is unchanged.
                super.setAlpha(alpha);

                // Pre-Honeycomb, trigger an invalidate so the drawable animates
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    invalidateSelf();
                }
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        if (previousDrawable != null) {
            previousDrawable.setAlpha(alpha);
        }
        super.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (previousDrawable != null) {
            previousDrawable.setColorFilter(cf);
        }
        super.setColorFilter(cf);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The old layer fills the same bounds as the bitmap, so the bitmap fades in exactly over
        // it.
        if (previousDrawable != null) {
            previousDrawable.setBounds(bounds);
        }
        super.onBoundsChange(bounds);
    }
}
