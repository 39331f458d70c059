/*
 * Pans a bounds-sized window across a larger bitmap. setBounds records the destination rectangle,
 * works out how far the window may travel (maxX, maxY) and centres it. step is called once per
 * tick: on its first call it builds a random straight path from the current window position, then
 * it moves the window one tick along that path with accelerate-decelerate easing until the path
 * ends. setBounds must run before step, since the path is built from maxX and maxY.
 */
package com.welvelia.android.tv.root.view.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Random;

public class PathPanDrawable extends Drawable {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(PathPanDrawable.class);

    private Paint paint = new Paint();
    private Rect destRect = new Rect();
    private Rect srcRect = new Rect();

    private int maxX = 0;
    private int maxY = 0;
    private Bitmap bitmap;

    private Path path = null;
    private Random random = new Random();

    private Interpolator interpolator;
    private int progress = 0;
    private int length = 0;
    private PathMeasure pathMeasure = new PathMeasure();
    private float[] position = new float[2];

    public PathPanDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Returns true while the window is still travelling and false once progress reaches length.
     * path is only built when null, so later calls do not start a new path.
     */
    public boolean step() {
        if(path == null) {
            path = new Path();
            path.setLastPoint(srcRect.left, srcRect.top);
            // Both values are non-negative, so the axis with the larger draw runs to its maximum.
            // With maxX 200, maxY 150, dx 120 and dy 40, the path ends at (200, 40).
            int dx = random.nextInt(maxX+1);
            int dy = random.nextInt(maxY+1);
            if(Math.abs(dx) > Math.abs(dy)) {
                path.lineTo((dx >= 0 ? maxX : -maxX), dy);
            } else {
                path.lineTo(dx, (dy >= 0 ? maxY : -maxY));
            }

            progress = 0;

            pathMeasure.setPath(path, false);

            // Twice the path length in pixels, so a pan takes about two ticks per pixel. A
            // zero-length path gives 0, and step returns false at once.
            length = (int) (pathMeasure.getLength() * 2);

            interpolator = new AccelerateDecelerateInterpolator();
        }

        boolean updated = false;

        if(progress < length) {
            // The eased fraction runs from 0 up to (length-1)/length.
            pathMeasure.getPosTan(pathMeasure.getLength() * interpolator.getInterpolation(1f * progress / (float)(length)), position, null);
            setOffset((int) position[0], (int) position[1]);
            progress++;
            updated = true;
        }

        return updated;
    }

    /**
     * Clamps to 0..maxX and 0..maxY and keeps the source the size of the destination. It returns
     * true and invalidates only when the window actually moved.
     */
    public boolean setOffset(int x, int y) {
        x = Math.min(Math.max(x, 0), maxX);
        y = Math.min(Math.max(y, 0), maxY);

        if(srcRect.left != x || srcRect.top != y) {

            srcRect.left = x;
            srcRect.right = x + (destRect.right - destRect.left);
            srcRect.top = y;
            srcRect.bottom = y + (destRect.bottom - destRect.top);

            invalidateSelf();

            return true;
        }

        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        if(bitmap != null) {
            canvas.drawBitmap(bitmap, srcRect, destRect, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if(paint.getAlpha() != alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        destRect.top = top;
        destRect.left = left;
        destRect.right = right;
        destRect.bottom = bottom;

        if(bitmap != null) {

            // The bitmap is smaller than the bounds on either axis, so there is no panning and the
            // whole bitmap is stretched into the bounds.
            if(right - left > bitmap.getWidth() || bottom - top > bitmap.getHeight()) {
                maxX = 0;
                maxY = 0;

                srcRect.left = 0;
                srcRect.right = bitmap.getWidth();
                srcRect.top = 0;
                srcRect.bottom = bitmap.getHeight();
            } else {
                // Example: a 1000x600 bitmap in 800x450 bounds gives maxX 200 and maxY 150, with
                // the window starting at (100, 75).
                maxX = bitmap.getWidth() - (right - left);
                maxY = bitmap.getHeight() - (bottom - top);

                srcRect.left = maxX / 2;
                srcRect.right = srcRect.left + (right - left);
                srcRect.top = maxY / 2;
                srcRect.bottom = srcRect.top + (bottom - top);
            }

        }
    }
}
