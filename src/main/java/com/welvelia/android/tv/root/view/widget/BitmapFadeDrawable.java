/*
 * Draws a bitmap scaled to fill the width of its bounds over a solid overlay colour, or fills with
 * the background colour when there is no bitmap. It then paints a 50-pixel gradient strip across
 * the bottom edge of the scaled bitmap, fading from the background colour to transparent.
 * setBounds computes the scale matrix and scaled height that draw relies on, so bounds must be set
 * before drawing gives a meaningful layout.
 */
package com.welvelia.android.tv.root.view.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapFadeDrawable extends Drawable {

    /**
     *  Class Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(BitmapFadeDrawable.class);

    /**
     * Original bitmap
     */
    private final Bitmap bitmap;

    /**
     * One paint serves both the bitmap draw and the gradient strip, so draw switches its shader
     * between the two.
     */
    private final Paint paint = new Paint();

    private final LinearGradient fadeGradient;

    private Matrix matrix = new Matrix();

    private int backgroundColor = 0;

    private int overlayColor = 0;

    private int scaledHeight = 0;

    public BitmapFadeDrawable(Bitmap bitmap, int color) {
        this(bitmap, color, Color.TRANSPARENT);
    }

    public BitmapFadeDrawable(Bitmap bitmap, int color, int backgroundColorId) {
        this.bitmap = bitmap;
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);
        this.paint.setDither(true);
        this.overlayColor = color;
        this.backgroundColor = backgroundColorId;
        // The gradient runs from backgroundColor at y=0 to transparent at y=50 and is clamped
        // beyond that; it is built once, so it always uses the constructor's background colour.
        this.fadeGradient = new LinearGradient(0, 0, 0, 50, backgroundColor, Color.TRANSPARENT, Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
        // Clearing the shader is needed because the previous draw left the gradient on the paint,
        // which would otherwise tint the bitmap.
        paint.setShader(null);
        if (bitmap != null) {
            canvas.drawColor(overlayColor);
            canvas.drawBitmap(bitmap, matrix, paint);
        } else {
            canvas.drawColor(backgroundColor);
        }
        paint.setShader(fadeGradient);
        canvas.save();
        // Moves the strip so it ends at the bitmap's scaled bottom; with no bitmap scaledHeight
        // stays 0, so the strip lies at y -50 to 0.
        canvas.translate(0, scaledHeight - 50);
        canvas.drawRect(0, 0, getBounds().right - getBounds().left, 50, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    /**
     * We rescale the matrix according to the new size
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        if (bitmap != null && bitmap.getWidth() != 0) {
            // Scales by width only and keeps the aspect ratio: a 1920-wide bound on a 960x540
            // bitmap gives 2.0 and scaledHeight 1080. Bitmaps with zero width are skipped.
            final float scaleFactor = 1f * (right - left) / bitmap.getWidth();
            matrix.setScale(scaleFactor, scaleFactor);
            scaledHeight = (int) (scaleFactor * bitmap.getHeight());
        }
    }
}
