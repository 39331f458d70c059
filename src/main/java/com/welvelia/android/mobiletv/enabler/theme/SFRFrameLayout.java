/*
 * Frame layout that honors maxWidth and maxHeight attributes: it measures normally, and if a
 * measured side exceeds its limit it measures again with that side fixed at exactly the limit.
 */
package com.welvelia.android.mobiletv.enabler.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SFRFrameLayout extends FrameLayout
{
	/**
	 * -1 means no limit; only the constructors that take attributes can replace it with a value
	 * from the layout or style.
	 */
	protected int maxWidth = -1;
	protected int maxHeight = -1;

	public SFRFrameLayout(Context context)
	{
		super(context);
	}

	public SFRFrameLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SFRFrameLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, MaxSizeAttrs.attrs, defStyle, 0);
		// Indices 0 and 1 follow the order of MaxSizeAttrs.attrs: maxWidth, then maxHeight.
		maxWidth = a.getDimensionPixelSize(0, maxWidth);
		maxHeight = a.getDimensionPixelSize(1, maxHeight);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		super.onMeasure(widthSpec, heightSpec);

		boolean needsMeasureAgain = false;
		if ( maxWidth >= 0 && getMeasuredWidth() > maxWidth )
		{
			// Example: with maxWidth 300px and a first pass of 420px, the width spec becomes
			// EXACTLY 300; a side within its limit keeps its original spec, and the second pass
			// runs only if at least one side was clamped.
			widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
			needsMeasureAgain = true;
		}

		if ( maxHeight >= 0 && getMeasuredHeight() > maxHeight )
		{
			heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
			needsMeasureAgain = true;
		}

		if ( needsMeasureAgain )
		{
			super.onMeasure(widthSpec, heightSpec);
		}
	}

	private static final class MaxSizeAttrs
	{
		static final int[] attrs = new int[]
		{
			android.R.attr.maxWidth,
			android.R.attr.maxHeight
		};
	}
}
