package com.welvelia.android.mobiletv.rc.view.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.rc.view.KeyTouchListener;
import com.welvelia.android.tv.remote.api.command.RemoteCommand;

/**
 * Button part of navigation module
 */
public class DPadButtonView extends LinearLayout
{
    /**
     * Constructor
     * @param context Context
     * @param attrs Style attributes
     */
    public DPadButtonView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        //XML layout inflation for this view
        LayoutInflater.from(context).inflate(R.layout.rc_dpad_button, this);

        //OK Button
        findViewById(R.id.ok_btn).setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.OK));

        //Nav buttons
        findViewById(R.id.l_btn).setOnTouchListener(new NavigationTouchListener(RemoteCommand.RemoteKey.GO_LEFT));
        findViewById(R.id.r_btn).setOnTouchListener(new NavigationTouchListener(RemoteCommand.RemoteKey.GO_RIGHT));
        findViewById(R.id.b_btn).setOnTouchListener(new NavigationTouchListener(RemoteCommand.RemoteKey.GO_DOWN));
        findViewById(R.id.t_btn).setOnTouchListener(new NavigationTouchListener(RemoteCommand.RemoteKey.GO_UP));
    }

    /**
     * Forces a square whose side is the smaller spec size, whatever the spec modes are. For
     * example, 600x400 becomes exactly 400x400. If either spec carries size 0, the pad measures
     * 0x0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        //Re-measure this view so that the width and height get the same value (the min)
        final int max = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        //Super measure with the new values
        super.onMeasure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY));
    }
}
