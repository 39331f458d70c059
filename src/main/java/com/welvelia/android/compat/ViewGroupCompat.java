/*
 * Sets a view group's layer type through LayerTypeCompat on Honeycomb or later. On older SDK
 * versions the call does nothing.
 */
package com.welvelia.android.compat;

import android.graphics.Paint;
import android.os.Build;
import android.view.ViewGroup;

import com.welvelia.android.core.AndroidVersion;

public class ViewGroupCompat
{
	public static void setLayerType(ViewGroup view, int layerType, Paint paint)
	{
		if (AndroidVersion.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
		{
			LayerTypeCompat.setLayerType(view, layerType, paint);
		}
	}
}
