/*
 * Image view that adds a custom favorite drawable state while its flag is set, so a state-list
 * drawable can switch images for favorite items.
 */
package com.welvelia.android.mobiletv.enabler.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welvelia.android.mobiletv.R;

public class PictoFavorite extends ImageView
{
	private static final int[] favoriteStateSet =
	{
		R.attr.state_vod_favorite
	};

	private boolean favorite = false;

	public PictoFavorite(Context context)
	{
		super(context);
	}

	public PictoFavorite(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public final void setFavorite(boolean isFavorite)
	{
		favorite = isFavorite;

		refreshDrawableState();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace)
	{
		// The extra slot holds the favorite state when it is merged; setFavorite triggers
		// refreshDrawableState, so the drawable follows each change of the flag.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if ( favorite )
		{
			mergeDrawableStates(drawableState, favoriteStateSet);
		}

		return drawableState;
	}
}
