/*
 * Builds the gesture direction pad. It reads the gesture navigation setting once from the
 * application settings and passes that flag to a GestureTouchListener on the not_used view, which
 * hides the three target views before each touch reaches the listener.
 */
package com.welvelia.android.mobiletv.rc.view.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.mobiletv.util.FontHelper;

public class DPadGestureView extends RelativeLayout
{

    /** Context used */
    private final Context context;

    /** Gesture navigation setting, passed to the touch listener */
    private boolean gestureEnabled;

    private View centerTarget;
    private View topTarget;
    private View bottomTarget;

    public DPadGestureView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        //XML layout inflation for this view
        LayoutInflater.from(context).inflate(R.layout.rc_dpad_gesture, this);
        this.context = context;

        // Read only here, so a changed setting reaches the pad only when a new instance is built,
        // as DPadView.setInputMode does on each call.
        gestureEnabled = ((SFRTVApplication) this.context.getApplicationContext()).getSettings().isGestureNavigationEnabled();

        //Views instanciation
        centerTarget = findViewById(R.id.mire_central_btn);
        topTarget = findViewById(R.id.mire_top_btn);
        bottomTarget = findViewById(R.id.mire_bottom_btn);

        //Set touch listener
        findViewById(R.id.not_used).setOnTouchListener(new GestureTouchListener(this.context, gestureEnabled)
        {
            @Override
            public final boolean onTouch(final View v, final MotionEvent event)
            {
                //Hide targets
                centerTarget.setVisibility(GONE);
                topTarget.setVisibility(GONE);
                bottomTarget.setVisibility(GONE);

                return super.onTouch(v, event);
            }
        });

        //Apply font
        FontHelper.applyFont(R.id.mire_desc, this);
    }
}
