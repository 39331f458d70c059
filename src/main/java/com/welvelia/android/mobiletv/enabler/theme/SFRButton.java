/*
 * Button that, outside edit mode, styles its text from theme attributes through ThemeFontHelper
 * and reads textAllCaps from the same attributes. When all caps is on, a transformation method is
 * installed and setText also upper-cases plain text. setTypeface routes each typeface through
 * ThemeFontHelper and falls back to the platform call if that throws.
 */
package com.welvelia.android.mobiletv.enabler.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.text.AllCapsTransformationMethod;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.theme.helper.ThemeFontHelper;

import java.util.Locale;

public class SFRButton extends Button
{
	private static final String EMPTY = "";

	/**
	 * Holds the style from the first setTypeface call; styleUnset keeps later calls from changing
	 * it, and -1 means no call has been recorded.
	 */
	private int typefaceStyle = -1;
	private boolean allCaps = false;
	private boolean styleUnset = true;

	public SFRButton(Context context)
	{
		this(context, null);
	}

	public SFRButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if ( isInEditMode() )
		{
			// Do nothing
		}
		else
		{
			initAttributes(context, attrs, android.R.attr.buttonStyle);
		}
	}

	public SFRButton(Context context, AttributeSet attrs, int defStyle)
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
		final ThemeFontHelper.ThemeTextStyler textAttrs = new ThemeFontHelper.ThemeTextStyler();
		textAttrs.applyFromAttributes(context, attrs, style);
		if ( textAttrs != null )
		{
			textAttrs.applyTo(context, this);
		}

		// The style argument is passed as the default style attribute, so a textAllCaps set in the
		// theme's button style applies even when the layout omits it.
		final TypedArray buttonAttrs = context.obtainStyledAttributes(attrs, R.styleable.TEXT_STYLE, style, 0);
		allCaps = buttonAttrs.getBoolean(R.styleable.TEXT_STYLE_android_textAllCaps, false);
		buttonAttrs.recycle();

		if ( allCaps )
		{
			setTransformationMethod(new AllCapsTransformationMethod(context));
		}
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type)
	{
		isInEditMode();

		// Only plain text is upper-cased here, using the default locale; spanned text keeps its
		// spans and relies on the transformation method, and null goes straight to the platform
		// setText.
		if ( allCaps && text != null && !(text instanceof Spanned) )
		{
			super.setText(text.toString().toUpperCase(Locale.getDefault()), type);
		}
		else
		{
			super.setText(text, type);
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

		if ( isInEditMode() == false )
		{
			try
			{
				// Any RuntimeException from the helper falls back to the platform typeface with
				// the same style; in edit mode neither call runs.
				ThemeFontHelper.applyTypeface(this, tf, style);
			}
			catch (RuntimeException e)
			{
				super.setTypeface(tf, style);
			}
		}
	}
}
