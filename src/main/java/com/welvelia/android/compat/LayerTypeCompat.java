/*
 * Passes a layer type and paint directly to the view group's setLayerType.
 */
package com.welvelia.android.compat;

import android.graphics.Paint;
import android.view.ViewGroup;

public class LayerTypeCompat
{
	public static void setLayerType(ViewGroup view, int layerType, Paint paint)
	{
		view.setLayerType(layerType, paint);
	}
}
