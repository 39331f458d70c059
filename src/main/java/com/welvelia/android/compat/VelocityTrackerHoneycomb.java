/*
 * Forwards to the two-argument computeCurrentVelocity, which caps the result at maxVelocity.
 */
package com.welvelia.android.compat;

import android.view.VelocityTracker;

public class VelocityTrackerHoneycomb
{
	public static void computeCurrentVelocity(VelocityTracker v, int units, float maxVelocity)
	{
		v.computeCurrentVelocity(units, maxVelocity);
	}
}
