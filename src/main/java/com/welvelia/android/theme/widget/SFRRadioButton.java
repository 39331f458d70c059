/*
 * A radio button that applies theme fonts and, before Lollipop, tints its background and button
 * itself. initHelpers runs once outside edit mode, reading font attributes and two theme colors.
 * setTypeface goes through the font helper when it exists. setBackgroundDrawable wraps each new
 * background so that DrawableCompat tinting can act on it.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.helper.ThemeColors;
import com.welvelia.android.theme.helper.ThemeFontHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFRRadioButton extends AppCompatRadioButton {

    private static final Logger LOG = LoggerFactory.getLogger(SFRRadioButton.class);

    private ThemeFontHelper.ThemeTextStyler fontHelper;

    private ColorStateList buttonTint = null;
    /**
     * The value -1 marks "no highlight color", and applyTint skips the background while it holds
     * that value.
     */
    private int tintColor = -1;

    public SFRRadioButton(Context context) {
        this(context, null);
    }

    public SFRRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.radioButtonStyle);
    }

    public SFRRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            initHelpers(context, attrs, defStyleAttr);
        }
    }

    private void initHelpers(Context context, AttributeSet attrs, int defStyleAttr) {
        // Create font helper and just apply attributes
        fontHelper = new ThemeFontHelper.ThemeTextStyler();
        fontHelper.applyFromAttributes(context, attrs, defStyleAttr);
        fontHelper.applyTo(context, this);

        // Grab some colors
        buttonTint = ThemeColors.getControlColorStateList(context);
        tintColor = ThemeColors.getThemeColor(context, R.attr.colorControlHighlight);

        // On Lollipop and later, no tint is applied here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            applyTint();
        }
    }

    @Override
    public void setTypeface(Typeface typeface, int i) {
        // fontHelper is null during the superclass constructor and in edit mode, so those calls
        // use the platform typeface directly. A RuntimeException from the helper falls back the
        // same way.
        if (!isInEditMode() && fontHelper != null) {
            try {
                fontHelper.applyTypefaceTo(this, typeface, i);
            } catch (RuntimeException e) {
                super.setTypeface(typeface, i);
            }
        } else {
            super.setTypeface(typeface, i);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // DrawableCompat.wrap returns a drawable that setTint can act on in older platform
        // versions; a null background passes through unwrapped.
        super.setBackgroundDrawable(
            (background != null)? DrawableCompat.wrap(background) : null
        );
    }

    private void applyTint() {
        final Drawable bg = getBackground();
        // Backgrounds set through the override above are already wrapped, so setTint can act on
        // them here.
        if (bg != null && tintColor != -1) {
            DrawableCompat.setTint(bg, tintColor);
        }
        if (buttonTint != null) {
            CompoundButtonCompat.setButtonTintList(this, buttonTint);
        }
    }
}
