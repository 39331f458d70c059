/*
 * A linear layout that keeps its size at a fixed aspect ratio by rewriting the measure specs
 * before the normal measure pass. The ratio settings come from the XML attributes through
 * AspectRatioReader; in the layout editor a default AspectRatio is used instead of reading them.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.welvelia.android.theme.helper.AspectRatioReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFRConstantRatioLinearLayout extends SFRLinearLayout {
    private static final Logger logger = LoggerFactory.getLogger(SFRConstantRatioLinearLayout.class);

    private AspectRatioReader.AspectRatio ratioCalculator = null;

    public SFRConstantRatioLinearLayout(Context context) {
        this(context, null);
    }

    public SFRConstantRatioLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In edit mode a default ratio object is created, so onMeasure always has a non-null
        // calculator.
        if (!isInEditMode()) {
            initRatioCalculator(context, attrs, 0);
        } else {
            ratioCalculator = new AspectRatioReader.AspectRatio();
        }
    }

    public SFRConstantRatioLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            initRatioCalculator(context, attrs, defStyle);
        } else {
            ratioCalculator = new AspectRatioReader.AspectRatio();
        }
    }

    private void initRatioCalculator(Context context, AttributeSet attrs, int defStyle) {
        ratioCalculator = AspectRatioReader.read(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure returns a width spec and a height spec that replace the incoming ones before the
        // parent layout measures its children.
        int[] measures = ratioCalculator.measure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(measures[0], measures[1]);
    }
}
