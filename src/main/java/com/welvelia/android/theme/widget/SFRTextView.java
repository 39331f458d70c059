/*
 * A text view that transforms its text, applies theme fonts and tints compound drawables according
 * to its XML attributes. initHelpers, run only outside edit mode, creates the font styler and the
 * drawable tinter and applies both immediately. After that, setText, setTypeface and
 * setCompoundDrawables route through them. Each override defers to AppCompatTextView while its
 * helper is null, as during the superclass constructor.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.welvelia.android.theme.helper.ThemeColors;
import com.welvelia.android.theme.helper.ThemeFontHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFRTextView extends AppCompatTextView {

    private static final Logger LOG = LoggerFactory.getLogger(SFRTextView.class);

    private ThemeFontHelper.ThemeTextStyler fontHelper = null;
    private ThemeColors.DrawableTinter tintHelper = null;

    public SFRTextView(Context context) {
        this(context, null);
    }

    public SFRTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SFRTextView(Context context, AttributeSet attrs, int defStyleAttr) {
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

        // Drawables assigned during the superclass constructor were not tinted because tintHelper
        // was null then, so they are tinted here.
        tintHelper.applyToCompoundDrawables(this);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!isInEditMode() && fontHelper != null) {
            // Text set by the superclass constructor skips the transform, since fontHelper did not
            // exist yet.
            super.setText(fontHelper.transform(text), type);
        } else {
            super.setText(text, type);
        }
    }

    @Override
    public void setTypeface(Typeface typeface, int i) {
        if (!isInEditMode() && fontHelper != null) {
            try {
                // Falls back to the platform handling if the helper throws a RuntimeException.
                fontHelper.applyTypefaceTo(this, typeface, i);
            } catch (RuntimeException e) {
                super.setTypeface(typeface, i);
            }
        } else {
            super.setTypeface(typeface, i);
        }
    }

    /**
     * Applies the helper's font again, for example after something replaced the typeface directly.
     * It does nothing in edit mode, where no helper exists.
     */
    public void refreshFont() {
        if (fontHelper != null) {
            fontHelper.applyTo(getContext(), this);
        }
    }

    public void setColorFilter(ColorStateList colors) {
        // Needs tintHelper, which exists only outside edit mode.
        tintHelper.setTintAndApply(colors, this);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Each side is tinted separately before being handed to the superclass.
        if (tintHelper != null) {
            super.setCompoundDrawables(
                tintHelper.tintDrawable(left), tintHelper.tintDrawable(top),
                tintHelper.tintDrawable(right), tintHelper.tintDrawable(bottom)
            );
        } else {
            super.setCompoundDrawables(left, top, right, bottom);
        }

    }
}
