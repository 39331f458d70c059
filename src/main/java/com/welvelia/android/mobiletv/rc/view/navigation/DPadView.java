/*
 * Hosts the direction pad in a container and swaps its content between a button pad and a gesture
 * pad on each setInputMode call.
 */
package com.welvelia.android.mobiletv.rc.view.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welvelia.android.mobiletv.R;

public class DPadView extends LinearLayout
{
    /**
     * Empty until the first setInputMode call fills it.
     */
    private FrameLayout container;

    public DPadView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.rc_dpad, this);

        container = (FrameLayout) findViewById(R.id.dpad_view_container);
    }

    public final void setInputMode(final boolean useButton)
    {
        //Cleaning up
        container.removeAllViews();

        // Clearing first keeps exactly one pad in the container however often this is called; each
        // call builds a fresh child, so a gesture pad rereads the gesture setting.
        if (useButton) {
            DPadButtonView btnView = new DPadButtonView(getContext(), null);

            container.addView(btnView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    Gravity.CENTER_HORIZONTAL));
        } else {
            // With null attributes the pad gets no XML attributes and is sized only by the layout
            // params added below.
            DPadGestureView gestureView = new DPadGestureView(getContext(), null);

            container.addView(gestureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                                                        Gravity.CENTER_HORIZONTAL));
        }
    }
}
