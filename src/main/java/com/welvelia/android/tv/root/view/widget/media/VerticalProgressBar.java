package com.welvelia.android.tv.root.view.widget.media;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A standard ProgressBar laid out with width and height swapped and drawn rotated, so it fills
 * from the bottom up.
 */
public class VerticalProgressBar extends ProgressBar {

	/**
	 * Ctor.
	 * @param context application context
	 */
	public VerticalProgressBar(Context context) {
		super(context);
	}

	/**
	 * Ctor.
	 * @param context application context
	 * @param attrs XML attributes
	 * @param defStyle custom style
	 */
	public VerticalProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Ctor.
	 * @param context application context
	 * @param attrs XML attributes
	 */
	public VerticalProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The superclass sizes its drawable in the rotated frame, so it gets height as width and width
	 * as height.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Swap sizes.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	/**
	 * This is actually the key part: by swapping width and height measure
	 */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Totally inverted, use width/height for height/width and working
        // with that for the rest of the method with all help of Android :)
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
		// Rotating -90° and then shifting by -height maps a local x of 0 to the bottom edge and x
		// = height to the top, so progress fills upward.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
    	super.setProgress(progress);
    	// Forces a redraw after each change, because drawing goes through the rotated canvas.
    	invalidate();
    }
}
