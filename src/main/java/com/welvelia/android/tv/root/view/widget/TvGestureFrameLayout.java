/*
 * Offers each touch event to an optional gesture detector before normal frame-layout dispatch; an
 * event the detector consumes never reaches the children.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TvGestureFrameLayout extends FrameLayout {

	private static final Logger LOG = LoggerFactory.getLogger(TvGestureFrameLayout.class);

	private GestureDetectorCompat gestureDetector = null;

	public TvGestureFrameLayout(Context context) {
		super(context);
	}

	public TvGestureFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TvGestureFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * While the detector is null, which is the initial value, every event goes straight to normal
	 * dispatch.
	 */
	public void setGestureDetector(final GestureDetectorCompat detector) {
		// Store the detector
		this.gestureDetector = detector;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// Handle Touch
		if (this.gestureDetector != null && this.gestureDetector.onTouchEvent(event)) {
			// Returning true marks the event handled, so super.dispatchTouchEvent is skipped for
			// it.
			return true;
		}

		return super.dispatchTouchEvent(event);

	}
}
