/*
 * Fits the text to the view's width by trying smaller text sizes, measuring the whole text as one
 * line: maxTextSize remembers the size last set from attributes or setTextSize, and each text or
 * width change runs resizeText again from that maximum down. The shrunk size is applied through
 * super.setTextSize, so the public override only ever records sizes a caller chose, and text can
 * grow back when the width allows.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Theme text view whose text size shrinks, down to a minimum, until the text fits the width.
 */
public class SFRAutoResizeTextView extends SFRTextView {

    /** Smallest size the text is shrunk to, in scaled pixels. */
    private static final float MIN_TEXT_SIZE_SP = 10f;

    private float maxTextSize;

    public SFRAutoResizeTextView(Context context) {
        this(context, null);
    }

    public SFRAutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SFRAutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Read after super so the attribute text size is the starting maximum; while super is
        // constructing, resizeText returns early because the width is still zero.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Height changes do not affect the fit, so only a new width runs the resize again.
        if (w != oldw) {
            resizeText(w);
        }
    }

    private void resizeText(int width) {
        final int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Nothing to do before layout gives a width, or without a usable maximum size.
        if (available <= 0 || maxTextSize <= 0 || getText() == null) {
            return;
        }
        final float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        // A copy is measured so trial sizes never touch the paint the view draws with.
        final TextPaint paint = new TextPaint(getPaint());
        final String text = getText().toString();
        float size = maxTextSize;
        paint.setTextSize(size);
        // Steps down 1 px at a time, clamped to minSize: e.g. with a 48 px maximum, 500 px
        // available and text measuring 600 px, sizes 47, 46 and so on are tried until it fits,
        // never going below minSize.
        while (size > minSize && paint.measureText(text) > available) {
            size = Math.max(minSize, size - 1f);
            paint.setTextSize(size);
        }
        // Skips the call when the size already matches, so repeated text changes at the same size
        // leave the view alone.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Any size set from outside becomes the new ceiling that resizeText shrinks from.
        maxTextSize = getTextSize();
    }
}
