/*
 * Seek bar shown vertically. It swaps width and height when measuring and sizing, rotates the
 * canvas by -90 degrees when drawing, and maps touch Y to progress with the top as the maximum. It
 * holds its own listener instead of giving it to the base class, and calls that listener from
 * onTouchEvent.
 */
package com.welvelia.android.mobiletv.enabler.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar
{
	private int lastProgress = 0;
	private OnSeekBarChangeListener progressListener;

	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas c)
	{
		// Rotating by -90 degrees and then shifting by -height places the start of the horizontal
		// bar at the bottom edge and its end at the top.
		c.rotate(-90);
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Measures as a horizontal bar with the specs swapped, then swaps the result so the view
		// is tall and narrow.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);

		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Swapped sizes make the base class lay out its track for the horizontal length that
		// onDraw then rotates.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if ( false == isEnabled() )
		{
			return false;
		}

		switch ( event.getAction() )
		{
			case MotionEvent.ACTION_DOWN:
				// The listener is optional; these calls are skipped when none has been set.
				if ( progressListener != null )
				{
					progressListener.onStartTrackingTouch(this);
				}
				setPressed(true);
				setSelected(true);
				break;

			case MotionEvent.ACTION_MOVE:
				super.onTouchEvent(event);

				// Y counts from the top, so the top maps to max and the bottom to 0; with max 100
				// and height 400, a touch at y 100 gives 100 - 25 = 75. Touches outside the view
				// give values below 0 or above max, which are clamped next.
				int progress = getMax() - (int) (getMax() * event.getY() / getHeight());

				// Ensure progress stays within boundaries
				if ( progress < 0 )
				{
					progress = 0;
				}
				if ( progress > getMax() )
				{
					progress = getMax();
				}
				// Draw progress
				setProgress(progress);

				// The listener hears only real changes against the last reported value, so
				// repeated moves at one position send nothing.
				if ( progress != lastProgress )
				{
					lastProgress = progress;

					if ( progressListener != null )
					{
						progressListener.onProgressChanged(this, progress, true);
					}
				}

				// Sends the current size back through the swapped onSizeChanged after each move,
				// so the base class lays the bar out again once the progress has been set.
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				setPressed(true);
				setSelected(true);
				break;

			case MotionEvent.ACTION_UP:
				if ( progressListener != null )
				{
					progressListener.onStopTrackingTouch(this);
				}
				setPressed(false);
				setSelected(false);
				break;

			case MotionEvent.ACTION_CANCEL:
				super.onTouchEvent(event);
				setPressed(false);
				setSelected(false);
				break;
		}

		// Every event is consumed while the view is enabled, so the view keeps receiving the rest
		// of the gesture.
		return true;
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
	{
		// The listener is stored only here and never passed to the base class, so every
		// notification it gets comes from onTouchEvent above.
		progressListener = l;
	}
}
