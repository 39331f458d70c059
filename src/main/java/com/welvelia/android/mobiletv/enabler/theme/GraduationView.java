/*
 * Draws a ruler-like scale: a vertical line inset by the stroke width at each side edge, a
 * full-height line at the horizontal center, and five shorter marks across the middle half of the
 * height at each sixth of the width. The color and stroke width are read from resources once, at
 * construction, and onDraw reuses them on every redraw.
 */
package com.welvelia.android.mobiletv.enabler.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welvelia.android.mobiletv.R;

public class GraduationView extends View
{
	protected Paint paint;

	protected float strokeWidth = 1f;

	public GraduationView(Context context)
	{
		super(context);

		initPaint();
	}

	public GraduationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initPaint();
	}

	public GraduationView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		initPaint();
	}

	private void initPaint()
	{
		final Resources resources = getResources();

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(resources.getColor(R.color.sfr_mid_color));
		// The stroke width is also the inset used for the two border lines in onDraw, so those
		// lines sit just inside the view's edges.
		strokeWidth = resources.getDimension(R.dimen.theme_nps_grad_width);
		paint.setStrokeWidth(strokeWidth);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		final Paint paint = this.paint;

		final int width = getWidth();
		final int height = getHeight();
		final int center = width / 2;

		// Border lines
		canvas.drawLine(strokeWidth, 0, strokeWidth, height, paint);
		canvas.drawLine(width - strokeWidth, 0, width - strokeWidth, height, paint);

		// Center line
		canvas.drawLine(center, 0, center, height, paint);

		// Graduation marks
		int top = height / 4;
		int bottom = height * 3 / 4;
		// Marks fall at step, 2·step … 5·step; for a width of 600 that is x = 100, 200, 300, 400,
		// 500, so the third mark lies on the center line.
		final float step = width / 6f;
		float i = step;
		int j = 1;
		while ( j < 6 )
		{
			final int ix = (int) i;

			canvas.drawLine(ix, top, ix, bottom, paint);

			i += step;
			j++;
		}
	}
}
