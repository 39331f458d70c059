package com.welvelia.android.theme.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

import com.welvelia.android.theme.helper.ThemeColors;
import com.welvelia.android.theme.helper.ThemeFontHelper;

/**
 * Theme enabled AutoCompleteTextView applying the theme text style and
 * tinting its compound drawables.
 */
public class ThemeAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ThemeAutoCompleteTextView.class);

    // Used to apply the theme text style and font
    private ThemeFontHelper.ThemeTextStyler textStyler = null;
    // Used to apply a colorFilter tinting to drawables if provided
    private ThemeColors.DrawableTinter colorFilterHelper = null;


    public ThemeAutoCompleteTextView(final Context context) {
        this(context, null);
    }

    public ThemeAutoCompleteTextView(final Context context, final AttributeSet attrs) {
        // Defaults to the auto-complete style, like a plain AppCompatAutoCompleteTextView.
        this(context, attrs, android.support.v7.appcompat.R.attr.autoCompleteTextViewStyle);
    }

    public ThemeAutoCompleteTextView(final Context context, final AttributeSet attrs,
                                     final int defStyle) {
        super(context, attrs, defStyle);

        // Skipped in the layout editor, so textStyler and colorFilterHelper stay null in the
        // preview.
        if (!isInEditMode()) {
            initHelpers(context, attrs, defStyle);
        }
    }

    /**
     * Each helper first reads the attributes and then applies them. Drawables set by the super
     * constructor were not tinted, so they are tinted here.
     */
    private void initHelpers(Context context, AttributeSet attrs, int defStyle) {
        // Text style helper
        this.textStyler = new ThemeFontHelper.ThemeTextStyler();
        this.textStyler.applyFromAttributes(context, attrs, defStyle);
        this.textStyler.applyTo(context, this);

        // Drawable colorFilter management
        this.colorFilterHelper = new ThemeColors.DrawableTinter();
        this.colorFilterHelper.loadAttributes(context, attrs, defStyle);
        this.colorFilterHelper.applyToCompoundDrawables(this);
    }


    @Override
    public void setInputType(final int type) {
        // Changing the input type can reset the typeface, so the theme style is applied again.
        super.setInputType(type);
        if (!isInEditMode() && textStyler != null) {
            textStyler.applyTo(getContext(), this);
        }
    }


    @Override
    public void setTypeface(Typeface tf, int style) {
        // If the styler throws, the platform typeface is used. While the styler is null (in the
        // layout editor or during the super constructor) the platform typeface is used too.
        if (!isInEditMode() && this.textStyler != null) {
            try {
                this.textStyler.applyTypefaceTo(this, tf, style);
            } catch (RuntimeException runtimeEx) {
                super.setTypeface(tf, style);
            }
        } else {
            super.setTypeface(tf, style);
        }
    }

    /**
     * @param tintColor the tint color to apply to this view drawables
     */
    public void setColorFilter(final ColorStateList tintColor) {
        this.colorFilterHelper.setTintAndApply(tintColor, this);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Tints every drawable set after init. During the super constructor the helper is still
        // null, and initHelpers tints those drawables afterwards.
        if (colorFilterHelper != null) {
            left = colorFilterHelper.tintDrawable(left);
            top = colorFilterHelper.tintDrawable(top);
            right = colorFilterHelper.tintDrawable(right);
            bottom = colorFilterHelper.tintDrawable(bottom);
        }

        super.setCompoundDrawables(left, top, right, bottom);
    }

}
