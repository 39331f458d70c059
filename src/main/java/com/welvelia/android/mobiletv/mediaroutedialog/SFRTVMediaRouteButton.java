/*
 * Extends the support-library cast route button so its indicator drawable can be swapped and
 * animated. The drawable is installed by writing the superclass's mRemoteIndicator field through
 * reflection. setIndicatorState maps a small integer to one route drawable, startAnimation cycles
 * frames 0 to 2 on the activity's UI thread every 800 ms, and stopAnimation cancels that cycle and
 * may show a final icon.
 */
package com.welvelia.android.mobiletv.mediaroutedialog;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.R;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class SFRTVMediaRouteButton extends MediaRouteButton {
    /**
     * Next animation frame, cycling 0..maxFrame; startAnimation resets it to 0 and stopAnimation
     * sets it to -1.
     */
    private int frameIndex = 0;
    private int maxFrame = 2;
    /**
     * Checked inside each posted UI runnable, so a tick already queued when stopAnimation runs
     * draws nothing.
     */
    private boolean animating = false;
    private Timer cycleTimer;

    public SFRTVMediaRouteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SFRTVMediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SFRTVMediaRouteButton(Context context) {
        super(context);
        // Only this one-argument constructor starts from the off drawable; the XML-inflation
        // constructors keep the superclass's own indicator.
        setRemoteIndicator(getResources().getDrawable(R.drawable.mr_ic_media_route_off_holo_dark));
    }

    private void setRemoteIndicator(Drawable drawable) {
        try {
            // Sets the superclass field by reflection and repeats the callback, state and
            // visibility wiring a drawable needs; if reflection fails, the old indicator stays.
            Field f = MediaRouteButton.class.getDeclaredField("mRemoteIndicator");
            f.setAccessible(true);

            Drawable previousIndicator = (Drawable) f.get(this);
            if (previousIndicator != null) {
                previousIndicator.setCallback(null);
                unscheduleDrawable(previousIndicator);
            }
            f.set(this, drawable);
            if (drawable != null) {
                drawable.setCallback(this);
                drawable.setState(getDrawableState());
                drawable.setVisible(getVisibility() == VISIBLE, false);
            }
        } catch (Exception e) {
            // Ignore this :'(
        }
        refreshDrawableState();
    }

    /**
     * Index 0, 1 and 2 are animation frames and 10 is the off icon. Any other value, such as the
     * -1 passed on success, gives the plain route icon.
     */
    public final void setIndicatorState(final int index, boolean shortDelay) {
        Drawable indicator;
        switch (index) {
            case 0:
                indicator = getResources().getDrawable(R.drawable.mr_ic_media_route_on_0_holo_dark);
                break;
            case 1:
                indicator = getResources().getDrawable(R.drawable.mr_ic_media_route_on_1_holo_dark);
                break;
            case 2:
                indicator = getResources().getDrawable(R.drawable.mr_ic_media_route_on_2_holo_dark);
                break;
            case 10:
                indicator = getResources().getDrawable(R.drawable.mr_ic_media_route_off_holo_dark);
                break;
            default:
                indicator = getResources().getDrawable(R.drawable.mr_ic_media_route_holo_dark);
                break;
        }
        setRemoteIndicator(indicator);

        // The same drawable is installed again one second later, replacing anything set meanwhile;
        // new Handler() needs a Looper on the calling thread.
        if (shortDelay) {
            final Drawable finalIndicator = indicator;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRemoteIndicator(finalIndicator);
                }
            }, 1000);
        }
    }

    public final void startAnimation(final MobileTV activity) {
        // Cancels any running timer without touching the icon, so repeated calls never leave two
        // timers cycling.
        stopAnimation(false, false);
        frameIndex = 0;
        animating = true;
        cycleTimer = new Timer();

        // The TimerTask runs on the Timer's thread, so each tick posts to the UI thread; delay 0
        // shows frame 0 at once.
        cycleTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Loop
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (animating) {
                            setIndicatorState(frameIndex, false);
                            frameIndex++;
                            // With maxFrame 2 the sequence is 0, 1, 2, 0: after frame 2 the index
                            // becomes 3, exceeds 2 and wraps.
                            if (frameIndex > maxFrame) {
                                frameIndex = 0;
                            }
                        }
                    }
                });
            }
        }, 0, 800);
    }

    /**
     * connected false leaves the last frame shown; otherwise success gives the plain icon (-1) and
     * failure the off icon (10).
     */
    public final void stopAnimation(boolean connected, boolean success) {
        if (cycleTimer != null) {
            animating = false;
            frameIndex = -1;
            cycleTimer.cancel();
            cycleTimer = null;
        }

        if (connected) {
            if (success) {
                setIndicatorState(-1, true);
            } else {
                setIndicatorState(10, true);
            }
        }
    }

    public final void enableLongClickHint(final MobileTV activity) {
        setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                int[] screenPos = new int[2];
                getLocationOnScreen(screenPos);
                Context context = getContext();
                final int width = getWidth();
                final int height = getHeight();
                final int midy = screenPos[1] + height / 2;
                final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

                Rect displayFrame = new Rect();
                getWindowVisibleDisplayFrame(displayFrame);

                Toast cheatSheet = Toast.makeText(activity, activity.getString(R.string.cast_media_router_long_click_message), Toast.LENGTH_SHORT);

                // For a top placement in left-to-right layout, the x offset counts from the right
                // edge. With screenWidth 1080, left 900 and width 100 it is 1080 - 900 - 50 = 130,
                // so the toast's right edge meets the button's centre at 950.
                if (midy < displayFrame.height()) {
                    // Show along the top; follow action buttons
                    cheatSheet.setGravity(Gravity.TOP | Gravity.END, screenWidth - screenPos[0] - width / 2, height);
                } else {
                    // Show along the bottom center
                    cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
                }
                cheatSheet.show();
                return true;
            }
        });
    }
}
