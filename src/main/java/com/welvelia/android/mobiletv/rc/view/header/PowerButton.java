package com.welvelia.android.mobiletv.rc.view.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.tv.root.helpers.DisplayDensity;

/**
 * Power button module for remote control
 */
public class PowerButton extends FrameLayout
{
    /** Power ON/OFF */
    private boolean powerOn = true;

    /** Icon, remote_powerbutton or remote_powerbutton_off */
    private final ImageView icon;

    /**
     * Constructor
     * @param context Context
     * @param attrs Style attributes
     */
    public PowerButton(Context context, AttributeSet attrs)
    {
        // Starts in the powered-on state, which matches the default of powerOn.
        super(context, attrs);

        //Add 5dp of padding for this view
        final int swipeMargin = DisplayDensity.dpToPx(context, 5.0F);
        // The same 5dp padding is applied on all four sides.
        this.setPadding(swipeMargin, swipeMargin, swipeMargin, swipeMargin);

        //Background
        this.setBackgroundResource(R.drawable.rc_button_upper_view);

        //Inner image
        icon = new ImageView(context);
        // This starting image must match powerOn = true. If they disagree, the first toggle shows
        // the wrong icon.
        icon.setImageResource(R.drawable.remote_powerbutton);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                          ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                          Gravity.CENTER);
        this.addView(icon, imgParams);
    }

    /**
     * Toggle power button: swap images
     */
    public final void togglePower()
    {
        //Switch values
        setPowerOn(!powerOn);
    }

    /**
     * Set it to be power on/off, changing image accordingly
     * @param on True if set to power on
     */
    public final void setPowerOn(final boolean on)
    {
        // The image is swapped only on a real change, so repeated calls with the same value do
        // nothing.
        if (on != powerOn) {
            powerOn = on;
            if (powerOn) {
                icon.setImageResource(R.drawable.remote_powerbutton);
            } else {
                icon.setImageResource(R.drawable.remote_powerbutton_off);
            }
        }
    }
}
