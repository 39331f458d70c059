package com.welvelia.android.tv.root.view.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.welvelia.android.common.util.BitmapEffects;

/**
 * Draws the bitmap directly through a centre-crop matrix over the view, shifted vertically. No
 * offscreen copy is kept, so changes only recompute the matrix.
 */
public class ImageReflectionDrawable extends Drawable implements View.OnLayoutChangeListener {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ImageReflectionDrawable.class);

    private final Paint paint = new Paint();
    private Matrix scaleMatrix = new Matrix();
    private Matrix offsetMatrix = new Matrix();
    private Matrix drawMatrix = new Matrix();
    private final ImageView view;
    private Rect viewRect = new Rect();
    private RectF bounds = new RectF();
    private boolean fixed = false;
    private int fixedOffset = 0;
    private int offset = 0;

    private Bitmap bitmap;

    public ImageReflectionDrawable(Bitmap bitmap, ImageView view) {
        this.bitmap = bitmap;
        this.view = view;
        this.view.getDrawingRect(viewRect);

        // Bounds are still empty here, so y is the view height plus offset until setBounds runs.
        refresh();
        this.view.addOnLayoutChangeListener(this);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        refresh();
        invalidateSelf();
    }

    /**
     * Fixed mode stays on once set; the value from setOffset is still added to it.
     */
    public void setFixedOffset(int offset) {
        this.fixed = true;
        this.fixedOffset = offset;
        refresh();
        invalidateSelf();
    }

    public void setOffset(int offset) {
        this.offset = offset;
        refresh();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if(bitmap != null) {
            // Drawn with drawMatrix in canvas coordinates; the bounds only feed the vertical
            // offset.
            canvas.drawBitmap(bitmap, drawMatrix, paint);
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
     * Specify the bounds of the rectangle in which this background should be drawn, and refresh the draw matrix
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

        refresh();
    }

    private void refresh() {

        if(bitmap != null) {

        final float y;

        if(fixed) {
            y = fixedOffset + offset;
        } else {
            // View height minus bounds height plus offset: a 720px view, 200px bounds and offset
            // 10 give 530.
            y = viewRect.bottom - viewRect.top - (bounds.bottom - bounds.top) + offset;
        }

        BitmapEffects.setCenterCrop(scaleMatrix, bitmap, viewRect.right - viewRect.left, viewRect.bottom - viewRect.top, 0, y);
            drawMatrix.setConcat(scaleMatrix, offsetMatrix);
        }
    }

    /**
     * Called when the layout bounds of a view changes due to layout processing.
     *  @param v      The view whose state has changed.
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
        // Recomputes on every layout change, since that only rebuilds a matrix.
        view.getDrawingRect(viewRect);
        refresh();
        invalidateSelf();
    }

}
