/*
 * An edit text that applies theme font settings and compound-drawable tinting read from its XML
 * attributes. Outside layout-editor preview, initHelpers builds a font styler and a drawable
 * tinter, and the overrides below route input-type changes, typefaces and compound drawables
 * through them. While the helpers are null, which covers calls from the superclass constructor and
 * preview mode, the overrides fall back to plain EditText behaviour.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.welvelia.android.theme.helper.ThemeColors;
import com.welvelia.android.theme.helper.ThemeFontHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFREditText extends AppCompatEditText {

    private static final Logger LOG = LoggerFactory.getLogger(SFREditText.class);

    private ThemeFontHelper.ThemeTextStyler fontHelper = null;
    private ThemeColors.DrawableTinter tintHelper = null;

    public SFREditText(Context context) {
        this(context, null);
    }

    public SFREditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public SFREditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            // Initialize helper objects
            initHelpers(context, attrs, defStyleAttr);
        }
    }

    private void initHelpers(Context context, AttributeSet attrs, int defStyleAttr) {
        // Create font helper and just apply attributes
        fontHelper = new ThemeFontHelper.ThemeTextStyler();
        fontHelper.applyFromAttributes(context, attrs, defStyleAttr);
        fontHelper.applyTo(context, this);

        tintHelper = new ThemeColors.DrawableTinter();
        tintHelper.loadAttributes(context, attrs, defStyleAttr);

        tintHelper.applyToCompoundDrawables(this);
    }

    @Override
    public void setInputType(int type) {
        // Changing the input type can make the superclass swap the typeface, so the helper's font
        // is applied again afterwards.
        super.setInputType(type);
        if (!isInEditMode() && fontHelper != null) {
            fontHelper.applyTo(getContext(), this);
        }
    }

    @Override
    public void setTypeface(Typeface typeface, int i) {
        if (!isInEditMode() && fontHelper != null) {
            // If the helper throws a RuntimeException, the call falls back to the platform
            // typeface handling instead of propagating.
            try {
                fontHelper.applyTypefaceTo(this, typeface, i);
            } catch (RuntimeException e) {
                super.setTypeface(typeface, i);
            }
        } else {
            super.setTypeface(typeface, i);
        }
    }

    public void setColorFilter(ColorStateList colors) {
        // Depends on tintHelper, which exists only when the view was constructed outside edit
        // mode.
        tintHelper.setTintAndApply(colors, this);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Each side is tinted before it reaches the superclass. Drawables set before initHelpers
        // ran are tinted by applyToCompoundDrawables instead.
        if (tintHelper != null) {
            super.setCompoundDrawables(
                    tintHelper.tintDrawable(left), tintHelper.tintDrawable(top),
                    tintHelper.tintDrawable(right), tintHelper.tintDrawable(bottom));
        } else {
            super.setCompoundDrawables(left, top, right, bottom);
        }
    }
}
