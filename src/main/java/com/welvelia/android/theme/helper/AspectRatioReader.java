/*
 * Reads aspect-ratio attributes from the ThemeDrawable styleable and turns a pair of measure specs
 * into an exact size with that ratio. read fills an AspectRatio from XML, and measure then maps
 * incoming specs to the result. With fixSize 0 the width is kept and the height derived; otherwise
 * the height is kept and the width derived. Inner margins, each multiplied by its count, are
 * removed before the ratio is applied and added back after.
 */
package com.welvelia.android.theme.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.welvelia.android.theme.R;

public class AspectRatioReader {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AspectRatioReader.class);

    public static AspectRatio read(Context context, AttributeSet attrs, int defStyleAttr) {
        AspectRatio result = new AspectRatio();

        // The defaults match the field initialisers: no fixed side, ratio 1:1, zero margins, and a
        // count of one for each margin. recycle releases the TypedArray once every value is read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemeDrawable, defStyleAttr, 0);
        result.fixSize = a.getInt(R.styleable.ThemeDrawable_themeFixSize, 0);
        result.ratioW = a.getInt(R.styleable.ThemeDrawable_themeRatioW, 1);
        result.ratioH = a.getInt(R.styleable.ThemeDrawable_themeRatioH, 1);
        result.innerMarginW = a.getDimensionPixelSize(R.styleable.ThemeDrawable_themeInnerMarginW, 0);
        result.innerMarginH = a.getDimensionPixelSize(R.styleable.ThemeDrawable_themeInnerMarginH, 0);
        result.innerMarginNbW = a.getInt(R.styleable.ThemeDrawable_themeInnerMarginNbW, 1);
        result.innerMarginNbH = a.getInt(R.styleable.ThemeDrawable_themeInnerMarginNbH, 1);

        a.recycle();

        return result;
    }


    public static class AspectRatio {
        private int fixSize = 0;
        private int ratioW = 1;
        private int ratioH = 1;

        private int innerMarginW = 0;
        private int innerMarginH = 0;
        private int innerMarginNbW = 1;
        private int innerMarginNbH = 1;


        public int[] measure(int widthMeasureSpec, int heightMeasureSpec) {
            int [] result = new int[2];

            // Width-driven case: width 300 with ratio 3:2 and no margins gives an exact height of
            // 300*2/3 = 200.
            if ( fixSize == 0 ) {
                int width = View.MeasureSpec.getSize(widthMeasureSpec);

                result[0] = widthMeasureSpec;
                result[1] = View.MeasureSpec.makeMeasureSpec((((int)((width - innerMarginW*innerMarginNbW) * (ratioH * 1.0f)/ratioW))+innerMarginH*innerMarginNbH), View.MeasureSpec.EXACTLY);
            }
            else {
                int height = View.MeasureSpec.getSize(heightMeasureSpec);
                int optWidth = ((int)((height-innerMarginH*innerMarginNbH)*1.0f*ratioW/ratioH));

                int optSpecW = optWidth+innerMarginW*innerMarginNbW;
                // Height-driven case: the width for height+1 is also tried, and it is kept if it
                // maps back to the same height, which picks the widest width under truncation.
                // With height 200 and ratio 3:2, optWidth is 300 and reverseWidth is (int)301.5 =
                // 301; mapping back gives (int)200.67 = 200, so 301 is used.
                int reverseWidth = (int)((height+1-innerMarginH*innerMarginNbH)*1.0f*ratioW/ratioH);

                int reverseSpecW = reverseWidth +innerMarginW*innerMarginNbW;

                // Height obtained back from the reverse width
                int reverseSpecH = (((int)(ratioH * 1.0f * (reverseSpecW-innerMarginW*innerMarginNbW)/ratioW))+innerMarginH*innerMarginNbH);

                result[0] = View.MeasureSpec.makeMeasureSpec( (reverseSpecH == height) ? reverseSpecW : optSpecW, View.MeasureSpec.EXACTLY);
                result[1] = heightMeasureSpec;
            }

            return result;
        }
        @Override
        public String toString() {
            return "";
        }

        public void setRatio(int ratioW, int ratioH) {
            this.ratioW = ratioW;
            this.ratioH = ratioH;
        }

    }

}
