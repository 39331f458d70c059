/*
 * Computes and reads tracker velocities. It uses the max-velocity and per-pointer-id tracker calls
 * when AndroidVersion flags allow, and the older single-pointer calls otherwise.
 */
package com.welvelia.android.compat;

import android.view.VelocityTracker;

import com.welvelia.android.core.AndroidVersion;

public class VelocityTrackerCompat
{
	public static void computeCurrentVelocity(VelocityTracker tracker, int units, float maxVelocity)
	{
		if (AndroidVersion.HAS_VELOCITY_UNITS)
		{
			VelocityTrackerHoneycomb.computeCurrentVelocity(tracker, units, maxVelocity);
		}
		else
		{
			// The fallback applies no maximum, so maxVelocity has no effect here.
			tracker.computeCurrentVelocity(units);
		}
	}

	public static float getXVelocity(VelocityTracker tracker, int id)
	{
		if (AndroidVersion.HAS_XY_VELOCITY)
		{
			return VelocityTrackerXyHoneycomb.getXVelocity(tracker, id);
		}
		else
		{
			// The pointer id is ignored here, and the tracker's single-pointer velocity is
			// returned.
			return tracker.getXVelocity();
		}
	}

	public static float getYVelocity(VelocityTracker tracker, int id)
	{
		if (AndroidVersion.HAS_XY_VELOCITY)
		{
			return VelocityTrackerXyHoneycomb.getYVelocity(tracker, id);
		}
		else
		{
			return tracker.getYVelocity();
		}
	}
}
