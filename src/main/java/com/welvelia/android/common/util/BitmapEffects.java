package com.welvelia.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Effects drawn on bitmaps: blur, colour fills, channel scaling and overlays, plus the matrices
 * that place a bitmap in a view.
 */
public class BitmapEffects {

    /** Number of box blur passes, which together come close to a gaussian blur. */
    private static final int BLUR_PASSES = 3;

    /** When true, a mutable source bitmap is changed in place; otherwise a copy is changed. */
    private final boolean mutateSource;

    public BitmapEffects() {
        this(true);
    }

    public BitmapEffects(boolean mutateSource) {
        this.mutateSource = mutateSource;
    }

    private Bitmap target(final Bitmap source) {
        return (mutateSource && source.isMutable()) ? source : source.copy(Bitmap.Config.ARGB_8888, true);
    }

    private static Rect area(final Bitmap bitmap, final Rect bounds) {
        final Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if ((bounds != null) && !r.intersect(bounds)) {
            r.setEmpty();
        }
        return r;
    }

    /**
     * Blurs the bounds of the bitmap (all of it when bounds is null) with the given radius.
     */
    public Bitmap blur(final Bitmap source, final int radius, final Rect bounds) {
        if ((source == null) || (radius < 1)) {
            return source;
        }
        final Bitmap out = target(source);
        final Rect r = area(out, bounds);
        final int w = r.width();
        final int h = r.height();
        if ((w == 0) || (h == 0)) {
            return out;
        }
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        out.getPixels(pixels, 0, w, r.left, r.top, w, h);
        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        out.setPixels(pixels, 0, w, r.left, r.top, w, h);
        return out;
    }

    /**
     * One box blur pass along the rows (horizontal) or the columns, from in to out.
     */
    private static void boxBlur(final int[] in, final int[] out, final int w, final int h, final int radius, final boolean horizontal) {
        final int lines = horizontal ? h : w;
        final int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -radius; i <= radius; i++) {
                final int c = in[index(line, clamp(i, length), w, horizontal)];
                a += c >>> 24; red += (c >> 16) & 0xff; green += (c >> 8) & 0xff; blue += c & 0xff;
            }
            final int size = 2 * radius + 1;
            for (int i = 0; i < length; i++) {
                out[index(line, i, w, horizontal)] = ((a / size) << 24) | ((red / size) << 16) | ((green / size) << 8) | (blue / size);
                final int leaving = in[index(line, clamp(i - radius, length), w, horizontal)];
                final int entering = in[index(line, clamp(i + radius + 1, length), w, horizontal)];
                a += (entering >>> 24) - (leaving >>> 24);
                red += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                green += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                blue += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int index(final int line, final int i, final int w, final boolean horizontal) {
        return horizontal ? (line * w + i) : (i * w + line);
    }

    private static int clamp(final int i, final int length) {
        return (i < 0) ? 0 : ((i >= length) ? length - 1 : i);
    }

    public Bitmap applyRegion(final Context context, final Bitmap source, final int radius, final Rect bounds) {
        return blur(source, radius, bounds);
    }

    /**
     * Draws the colour over the bounds (all of the bitmap when null) with the given mode.
     */
    public Bitmap fillColor(final Bitmap source, final int color, final PorterDuff.Mode mode, final Rect bounds) {
        if (source == null) {
            return null;
        }
        final Bitmap out = target(source);
        final Paint paint = new Paint();
        paint.setColor(color);
        paint.setXfermode(new PorterDuffXfermode(mode));
        new Canvas(out).drawRect(area(out, bounds), paint);
        return out;
    }

    public Bitmap applyColor(final Bitmap source, final int color, final PorterDuff.Mode mode, final Rect bounds) {
        return fillColor(source, color, mode, bounds);
    }

    /**
     * Scales the red, green and blue channels by the given values out of 255.
     */
    public Bitmap applyRgb(final Bitmap source, final int red, final int green, final int blue) {
        if (source == null) {
            return null;
        }
        final Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(red / 255f, green / 255f, blue / 255f, 1f);
        final Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(source, 0, 0, paint);
        return out;
    }

    /**
     * Draws the overlay at the width of the bitmap, its top at (x, y).
     */
    public Bitmap drawBitmapOverlay(final Bitmap source, final Bitmap overlay, final int x, final int y) {
        if ((source == null) || (overlay == null)) {
            return source;
        }
        final Bitmap out = target(source);
        final float scale = (float) out.getWidth() / overlay.getWidth();
        final Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(x, y);
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        new Canvas(out).drawBitmap(overlay, matrix, paint);
        return out;
    }

    /**
     * Draws the layout, with the text in its text view, across the bitmap, its top at edgeX + edgeY.
     */
    public Bitmap drawTextOverlay(final Context context, final Bitmap source, final String text, final int layoutRes, final int edgeX, final int edgeY) {
        if (source == null) {
            return null;
        }
        final Bitmap out = target(source);
        final View view = LayoutInflater.from(context).inflate(layoutRes, null);
        final TextView textView = findTextView(view);
        if (textView != null) {
            textView.setText(text);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(out.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(out.getHeight(), View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        final Canvas canvas = new Canvas(out);
        canvas.translate(0, edgeX + edgeY);
        view.draw(canvas);
        return out;
    }

    private static TextView findTextView(final View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * @return the activity's window content as it is drawn now
     */
    public Bitmap screenshot(final Activity activity) {
        final View root = activity.getWindow().getDecorView();
        final int w = Math.max(1, root.getWidth());
        final int h = Math.max(1, root.getHeight());
        final Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(out));
        return out;
    }

    /**
     * @return a drawable that draws nothing
     */
    public static Drawable createEmptyDrawable(final Context context) {
        return new ColorDrawable(Color.TRANSPARENT);
    }

    /**
     * Sets the matrix that scales the bitmap to fill width x height, centred, then moves it by
     * (dx, dy).
     */
    public static void setCenterCrop(final Matrix matrix, final Bitmap bitmap, final int width, final int height, final float dx, final float dy) {
        place(matrix, bitmap, width, height, dx, dy, true);
    }

    /**
     * Sets the matrix that scales the bitmap to fit inside width x height, centred, then moves it
     * by (dx, dy).
     */
    public static void setFitCenter(final Matrix matrix, final Bitmap bitmap, final int width, final int height, final float dx, final float dy) {
        place(matrix, bitmap, width, height, dx, dy, false);
    }

    private static void place(final Matrix matrix, final Bitmap bitmap, final int width, final int height, final float dx, final float dy, final boolean crop) {
        final float sx = (float) width / bitmap.getWidth();
        final float sy = (float) height / bitmap.getHeight();
        final float scale = crop ? Math.max(sx, sy) : Math.min(sx, sy);
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f + dx, (height - bitmap.getHeight() * scale) / 2f + dy);
    }
}
