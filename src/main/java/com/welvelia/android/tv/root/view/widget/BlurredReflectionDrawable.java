package com.welvelia.android.tv.root.view.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.welvelia.android.common.util.BitmapEffects;

/**
 * Draws a blurred, quarter-resolution copy of the bitmap as it is placed in the view. The copy is
 * rebuilt when the bitmap, the padding mode or the view size changes.
 */
public class BlurredReflectionDrawable extends Drawable implements View.OnLayoutChangeListener {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(BlurredReflectionDrawable.class);

    private final BitmapEffects bitmapEffects = new BitmapEffects();
    private final Paint paint = new Paint();
    private Matrix transform = new Matrix();
    private Matrix offsetMatrix = new Matrix();
    private Matrix drawMatrix = new Matrix();
    private final ImageView view;
    private Rect clipRect = new Rect();
    private RectF bounds = new RectF();
    private boolean padded = false;
    private boolean alignTop = false;
    private int topOffset = 0;
    private int gap = 0;

    private Bitmap bitmap;
    private Bitmap blurred = null;
    private final PorterDuff.Mode blurMode;
    private int blurRadius = 0;

    public BlurredReflectionDrawable(Bitmap bitmap, ImageView view, int blurRadius, PorterDuff.Mode mode) {
        this.bitmap = bitmap;
        this.view = view;
        // The drawing rect must be read before refresh(), which sizes the transform from it.
        this.view.getDrawingRect(clipRect);

        // blurred is still null here, so this call only sets drawMatrix. The blurred image is
        // first built by setBounds with a positive size.
        refresh();
        this.view.addOnLayoutChangeListener(this);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        this.blurRadius = blurRadius;
        blurMode = mode;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        refresh();
        invalidateSelf();
    }

    public void setPadded(boolean padded) {
        this.padded = padded;
        refresh();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until setBounds has allocated the blurred bitmap.
        if(bitmap != null && blurred != null) {
            // The quarter-size bitmap is scaled back up to the bounds, and the filtering paint
            // smooths the 4x enlargement.
            canvas.drawBitmap(blurred, null, bounds, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Specify the bounds of the rectangle in which this background should be drawn, and rebuild the
     * quarter-size blurred bitmap for these bounds
     *
     * @param left
     *            X coordinate of the origin of the rectangle
     * @param top
     *            Y coordinate of the origin of the rectangle
     * @param right
     *            X coordinate of the opposite corner of the rectangle
     * @param bottom
     *            Y coordinate of the opposite corner of the rectangle
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        bounds.left = left;
        bounds.top = top;
        bounds.right = right;
        bounds.bottom = bottom;

        if(bounds.width() > 0 && bounds.height() > 0) {
            // Quarter size, at least 1px per side: 1280x200 bounds give 320x50, and 3x3 gives 1x1.
            // A new bitmap is allocated on every resize with a positive area.
            blurred = Bitmap.createBitmap(Math.max(1, (int) (bounds.width()/4)), Math.max(1, (int) (bounds.height()/4)), Bitmap.Config.ARGB_8888);
            refresh();
        }
    }

    private void refresh() {

        if(bitmap != null) {
            final float y;

            if(alignTop) {
                y = topOffset + gap;
            } else {
                // View height minus top padding minus bounds height, plus gap. A 720px view with
                // no padding, 200px bounds and no gap gives 520.
                y = clipRect.bottom - clipRect.top - view.getPaddingTop() - (bounds.bottom - bounds.top) + gap;
            }

            // Padded mode fits the bitmap inside the padded area, shifted left by the left
            // padding. Otherwise it centre-crops over the whole drawing rect.
            if(padded) {
                BitmapEffects.setFitCenter(transform, bitmap, clipRect.right - clipRect.left - view.getPaddingLeft() - view.getPaddingRight(), clipRect.bottom - clipRect.top - view
                        .getPaddingTop() - view.getPaddingBottom(), -view.getPaddingLeft(), (int) y);
            } else {
                BitmapEffects.setCenterCrop(transform, bitmap, clipRect.right - clipRect.left, clipRect.bottom - clipRect.top, 0, (int) y);
            }
            drawMatrix.setConcat(transform, offsetMatrix);

            if(blurred != null) {
                // blurred is reused as the render target, so the previous frame is cleared first.
                blurred.eraseColor(0);
                final Canvas bmpCanvas = new Canvas(blurred);
                // Scaling by 0.25 maps full-size drawMatrix coordinates into the quarter-size
                // target.
                bmpCanvas.scale(0.25f, 0.25f);
                bmpCanvas.drawBitmap(bitmap, drawMatrix, paint);

                // blur() returns the bitmap kept from here on. blurRadius is passed as the fill
                // argument with blurMode, and zero skips the fill.
                blurred = bitmapEffects.blur(blurred, 4, null);
                if(blurRadius != 0) {
                    blurred = bitmapEffects.fillColor(blurred, blurRadius, blurMode, null);
                }
            }
        }
    }

    /**
     * Called when the layout bounds of a view changes due to layout processing.
     *
     * @param v      The view whose state has changed.
     * @param left   The new value of the view's left property.
     * @param top    The new value of the view's top property.
     * @param right  The new value of the view's right property.
     * @param bottom The new value of the view's bottom property.
     * @param oldLeft   The previous value of the view's left property.
     * @param oldTop    The previous value of the view's top property.
     * @param oldRight  The previous value of the view's right property.
     * @param oldBottom The previous value of the view's bottom property.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only size changes rebuild the blur; a view that merely moves keeps the current image.
        if(right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            view.getDrawingRect(clipRect);
            refresh();
            invalidateSelf();
        }
    }

}
