/*
 * Thin wrappers over MotionEvent's per-pointer getters. MotionEventCompat calls them only after
 * its pointer-API check, and each forwards its index or id unchanged.
 */
package com.welvelia.android.compat;

import android.view.MotionEvent;

public class MotionEventHoneycomb
{
	public static int getPointerId( MotionEvent event, int index )
	{
		return event.getPointerId( index );
	}

	public static int getPointerCount( MotionEvent event )
	{
		return event.getPointerCount();
	}

	public static int findPointerIndex( MotionEvent event, int id )
	{
		return event.findPointerIndex( id );
	}

	public static final float getX( MotionEvent event, int pointerIndex )
	{
		return event.getX( pointerIndex );
	}

	public static final float getY( MotionEvent event, int pointerIndex )
	{
		return event.getY( pointerIndex );
	}
}
