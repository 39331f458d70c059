package com.welvelia.android.theme.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * An image view whose height follows its width in the ratio of the bitmap it shows.
 */
public class SFRConstantRatioImageView extends SFRImageView {

    private float ratio = 0f;

    public SFRConstantRatioImageView(Context context) {
        this(context, null);
    }

    public SFRConstantRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the bitmap and takes its height/width ratio.
     */
    public void setImageBitmapAndRatio(Bitmap bitmap) {
        ratio = (bitmap != null && bitmap.getWidth() > 0) ? (float) bitmap.getHeight() / bitmap.getWidth() : 0f;
        setImageBitmap(bitmap);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ratio > 0f) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, Math.round(width * ratio));
        }
    }
}
