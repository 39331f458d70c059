/*
 * A SwitchCompat whose text and typeface pass through a theme font styler configured from its XML
 * attributes. The styler is created only outside edit mode and only after the superclass
 * constructor returns. Until then, and in edit mode, setText and setTypeface behave as in
 * SwitchCompat.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.helper.ThemeFontHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFRSwitch extends SwitchCompat {

    private static final Logger LOG = LoggerFactory.getLogger(SFRSwitch.class);

    private ThemeFontHelper.ThemeTextStyler fontHelper = null;

    public SFRSwitch(Context context) {
        this(context, null);
    }

    public SFRSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.switchStyle);
    }

    public SFRSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // Applying the styler right after reading the attributes makes the attribute-driven font
        // visible without waiting for a later setText or setTypeface call.
        fontHelper.applyTo(context, this);

        // Don't need any other helper
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!isInEditMode() && fontHelper != null) {
            // Text set after construction passes through the helper's transform before display.
            // Text assigned by the superclass constructor is not transformed, because fontHelper
            // is still null at that point.
            super.setText(fontHelper.transform(text), type);
        } else {
            super.setText(text, type);
        }
    }

    @Override
    public void setTypeface(Typeface typeface, int i) {
        if (!isInEditMode() && fontHelper != null) {
            try {
                // If the helper throws a RuntimeException, SwitchCompat applies the requested
                // typeface and style instead.
                fontHelper.applyTypefaceTo(this, typeface, i);
            } catch (RuntimeException e) {
                super.setTypeface(typeface, i);
            }
        } else {
            super.setTypeface(typeface, i);
        }
    }
}
