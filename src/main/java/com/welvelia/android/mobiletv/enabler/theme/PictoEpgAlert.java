/*
 * Image view that adds a custom alert drawable state while its flag is set, so a state-list
 * drawable can show a different image for alert items.
 */
package com.welvelia.android.mobiletv.enabler.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welvelia.android.mobiletv.R;

public class PictoEpgAlert extends ImageView
{

	private static final int[] alertStateSet =
	{
		R.attr.state_alert_set
	};

	private boolean alert = false;

	public PictoEpgAlert(Context context)
	{
		super(context);
	}

	public PictoEpgAlert(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public final void setAlert(boolean isAlert)
	{
		alert = isAlert;

		refreshDrawableState();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace)
	{
		// One extra slot is reserved so mergeDrawableStates has room for the alert state; setAlert
		// calls refreshDrawableState, which runs this method again and updates the drawable.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if ( alert )
		{
			mergeDrawableStates(drawableState, alertStateSet);
		}

		return drawableState;
	}
}
