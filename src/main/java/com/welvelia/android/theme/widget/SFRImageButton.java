/*
 * An image button whose image is color-filtered by a themeTint color state list, resolved against
 * the button's current drawable state. The tint is read in the constructor outside edit mode. It
 * is resolved again on every drawable state change when the list is stateful, so pressed or
 * disabled states can show different colors.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.welvelia.android.theme.R;

public class SFRImageButton extends AppCompatImageButton {

    private ColorStateList tint;

    public SFRImageButton(Context context) {
        this(context, null);
    }

    public SFRImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            // The two-argument path passes the platform image-button style attribute only to the
            // tint lookup; the superclass uses its own default style.
            readAttributes(context, attrs, android.R.attr.imageButtonStyle);
        }
    }

    public SFRImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            readAttributes(context, attrs, defStyleAttr);
        }
    }

    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemeDrawable, defStyleAttr, 0);

        tint = a.getColorStateList(R.styleable.ThemeDrawable_themeTint);

        a.recycle();

        if (tint != null) {
            applyTint();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }

    public void setColorFilter(ColorStateList colors) {
        tint = colors;
        // colors must not be null, and any state without a matching entry resolves to color 0.
        super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }

    private void applyTint() {
        // Calls the int overload inherited from ImageView, not the ColorStateList overload above,
        // so the stored tint stays unchanged.
        setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }
}
