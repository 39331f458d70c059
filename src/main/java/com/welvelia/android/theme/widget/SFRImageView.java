/*
 * An image view that color-filters its image with a themeTint color state list, resolved for the
 * current drawable state. The tint is loaded in the constructor outside edit mode and resolved
 * again whenever the drawable state changes and the list is stateful. It is also reapplied after
 * setImageResource. applyTint does nothing while no tint is set.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.welvelia.android.theme.R;

public class SFRImageView extends AppCompatImageView {

    private ColorStateList tint;

    public SFRImageView(Context context) {
        this(context, null);
    }

    public SFRImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            // No default style attribute is passed here, so only the XML attributes and the theme
            // can supply the tint.
            readAttributes(context, attrs, 0);
        }
    }

    public SFRImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            readAttributes(context, attrs, defStyleAttr);
        }
    }

    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemeDrawable, defStyleAttr, 0);

        tint = a.getColorStateList(R.styleable.ThemeDrawable_themeTint);

        a.recycle();
        applyTint();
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
        // colors must not be null, and a state with no matching entry resolves to 0.
        super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }

    private void applyTint() {
        if (tint != null) {
            // Uses ImageView's int overload, so the stored color list is not replaced.
            setColorFilter(tint.getColorForState(getDrawableState(), 0));
        }
    }

    @Override
    public void setImageResource(int resId) {
        // After the image changes through a resource id, the current state's color is applied
        // again.
        super.setImageResource(resId);
        applyTint();
    }
}
