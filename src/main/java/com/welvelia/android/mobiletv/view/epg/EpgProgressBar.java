/*
 * A ProgressBar whose secondary progress shows a buffered fraction as a percentage.
 */
package com.welvelia.android.mobiletv.view.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class EpgProgressBar extends ProgressBar {

    public EpgProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setBufferPercent(float bufferLength) {
        // The fraction is scaled and truncated, so 0.456 gives 45. This assumes a max of 100.
        setSecondaryProgress((int)(100 * bufferLength));
    }
}
