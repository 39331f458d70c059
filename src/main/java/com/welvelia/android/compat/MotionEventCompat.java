/*
 * Reads pointer data from touch events. When AndroidVersion.HAS_POINTER_API is set, each call goes
 * to MotionEventHoneycomb's per-pointer methods; otherwise every event is treated as a single
 * pointer.
 */
package com.welvelia.android.compat;

import android.view.MotionEvent;

import com.welvelia.android.core.AndroidVersion;

public class MotionEventCompat
{
	/**
	 * The masks split an action code. For 0x0105, masking with ACTION_MASK gives action 5 (pointer
	 * down), and (0x0105 & 0xff00) >> 8 gives pointer index 1.
	 */
	public static final int ACTION_MASK = 0x000000ff;
	public static final int ACTION_POINTER_DOWN = 5;
	public static final int ACTION_POINTER_INDEX_MASK = 0x0000ff00;
	public static final int ACTION_POINTER_INDEX_SHIFT = 8;
	public static final int ACTION_POINTER_UP = 6;

	public static int getPointerId( MotionEvent event, int index )
	{
		if (AndroidVersion.HAS_POINTER_API)
		{
			return MotionEventHoneycomb.getPointerId( event, index );
		}
		// Without the pointer API there is exactly one pointer, with id 0, index 0 and count 1.
		return 0;
	}

	public static int getPointerCount( MotionEvent event )
	{
		if (AndroidVersion.HAS_POINTER_API)
		{
			return MotionEventHoneycomb.getPointerCount( event );
		}
		return 1;
	}

	public static int findPointerIndex( MotionEvent event, int id )
	{
		if (AndroidVersion.HAS_POINTER_API)
		{
			return MotionEventHoneycomb.findPointerIndex( event, id );
		}
		return 0;
	}

	public static final float getX( MotionEvent event, int pointerIndex )
	{
		if (AndroidVersion.HAS_POINTER_API)
		{
			return MotionEventHoneycomb.getX( event, pointerIndex );
		}
		else
		{
			// The pointer index is ignored, and the event's only coordinates are returned.
			return event.getX();
		}
	}

	public static final float getY( MotionEvent event, int pointerIndex )
	{
		if (AndroidVersion.HAS_POINTER_API)
		{
			return MotionEventHoneycomb.getY( event, pointerIndex );
		}
		else
		{
			return event.getY();
		}
	}
}
