/*
 * Reads the horizontal and vertical velocity of the pointer with the given id from the tracker.
 */
package com.welvelia.android.compat;

import android.view.VelocityTracker;

public class VelocityTrackerXyHoneycomb
{
	public static float getXVelocity(VelocityTracker tracker, int id)
	{
		return tracker.getXVelocity(id);
	}

	public static float getYVelocity(VelocityTracker tracker, int id)
	{
		return tracker.getYVelocity(id);
	}
}
