/*
 * Edit text that, outside edit mode, loads font attributes through TypefaceHelper, applies them,
 * and keeps them so setInputType can apply the font again. setTypeface also goes through the
 * helper and falls back to the platform call when it throws.
 */
package com.welvelia.android.mobiletv.enabler.theme;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class SFREditText extends EditText
{
	private static final String EMPTY = "";

	protected int typefaceStyle = -1;
	protected boolean styleUnset = true;

	/**
	 * Stays null in edit mode or when the helper returns no attributes; setInputType then skips
	 * applying the font again.
	 */
	protected TypefaceHelper.FontAttributes textAttrs = null;

	public SFREditText(Context context)
	{
		this(context, null);
	}

	public SFREditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if ( isInEditMode() )
		{
			// Do nothing
		}
		else
		{
			initAttributes(context, attrs, android.R.attr.editTextStyle);
		}
	}

	public SFREditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		if ( isInEditMode() )
		{
			// Do nothing
		}
		else
		{
			initAttributes(context, attrs, defStyle);
		}
	}

	private void initAttributes(Context context, AttributeSet attrs, int style)
	{
		final TypefaceHelper.FontAttributes attrsHolder = TypefaceHelper.obtainFontAttributes(context, attrs, style);
		if ( attrsHolder != null )
		{
			textAttrs = attrsHolder;

			// typefaceStyle is the style from the first setTypeface call, or -1 if none has been
			// recorded.
			TypefaceHelper.applyFont(this, textAttrs, typefaceStyle);
		}
	}

	@Override
	public void setInputType(int type)
	{
		super.setInputType(type);

		// Changing the input type resets the typeface, so apply the font again
		if (textAttrs != null)
		{
			TypefaceHelper.applyFont(this, textAttrs, typefaceStyle);
		}
	}

	@Override
	public void setTypeface(Typeface tf, int style)
	{
		if ( styleUnset )
		{
			styleUnset = false;

			typefaceStyle = style;
		}

		try
		{
			// On a RuntimeException the platform typeface is used with the same style; unlike the
			// button and text view, this path also runs in edit mode.
			TypefaceHelper.applyTypeface(this, tf, style);
		}
		catch (RuntimeException e)
		{
			super.setTypeface(tf, style);
		}
	}
}
