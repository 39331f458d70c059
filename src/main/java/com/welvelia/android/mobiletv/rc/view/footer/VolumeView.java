/*
 * Horizontal volume footer built from rc_footer_volume: a 0 to 20 seek bar plus increase and
 * decrease buttons. The buttons send VOLUME_MORE or VOLUME_LESS as a press on touch down and as a
 * release on up or cancel, then move the slider one step locally. Slider drags send absolute
 * volumes of step times 5 through setVolume, throttled to one per second while moving, and the
 * final position is sent on release if it differs. Pressed and selected states are passed only to
 * children that duplicate the parent state.
 */
package com.welvelia.android.mobiletv.rc.view.footer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.tv.remote.model.command.RemoteCommand;
import com.welvelia.android.tv.remote.model.command.RemoteCommand.RemoteAction;
import com.welvelia.android.tv.remote.model.command.RemoteCommand.RemoteKey;
import com.welvelia.android.tv.remote.error.RemoteException;

public class VolumeView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private final SeekBar seekBar;

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.rc_footer_volume, this);

        // Looked up into a local first and stored in the field at the end of the constructor; the
        // listeners below read the field only when they run later.
        SeekBar seekBar = (SeekBar)findViewById(R.id.progress_volume);
        seekBar.setOnSeekBarChangeListener(this);

        View increase = findViewById(R.id.volume_increase_btn);
        View decrease = findViewById(R.id.volume_decrease_btn);

        increase.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        SFRTVApplication.getInstance().getRemoteController().sendCommand(new RemoteCommand(RemoteKey.VOLUME_MORE, RemoteAction.PRESS));
                    } catch(RemoteException e) {
                        // ignored
                    }
                } else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        SFRTVApplication.getInstance().getRemoteController().sendCommand(new RemoteCommand(RemoteKey.VOLUME_MORE, RemoteAction.RELEASE));
                        // The slider moves only if the release was sent; the step is set in code,
                        // so onProgressChanged sees fromUser false and does not also send an
                        // absolute volume.
                        incrementVolume();
                    } catch(RemoteException e) {
                        // ignored
                    }
                } else if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    try {
                        SFRTVApplication.getInstance().getRemoteController().sendCommand(new RemoteCommand(RemoteKey.VOLUME_MORE, RemoteAction.RELEASE));
                        incrementVolume();
                    } catch(RemoteException e) {
                        // ignored
                    }
                }
                // Returning true consumes the event; if ACTION_DOWN were not consumed, Android
                // would not deliver the later UP or CANCEL to this listener.
                return true;
            }
        });

        decrease.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        SFRTVApplication.getInstance().getRemoteController().sendCommand(new RemoteCommand(RemoteKey.VOLUME_LESS, RemoteAction.PRESS));
                    } catch(RemoteException e) {
                        // ignored
                    }
                } else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        SFRTVApplication.getInstance().getRemoteController().sendCommand(new RemoteCommand(RemoteKey.VOLUME_LESS, RemoteAction.RELEASE));
                        decrementVolume();
                    } catch(RemoteException e) {
                        // ignored
                    }
                } else if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    try {
                        SFRTVApplication.getInstance().getRemoteController().sendCommand(new RemoteCommand(RemoteKey.VOLUME_LESS, RemoteAction.RELEASE));
                        decrementVolume();
                    } catch(RemoteException e) {
                        // ignored
                    }
                }
                return true;
            }
        });

        this.seekBar = seekBar;
        seekBar.setMax(20);
    }

    public final void incrementVolume() {
        // Clamped to the maximum of 20, so at 20 it stays 20; progress changes made in code are
        // not sent to the controller.
        seekBar.setProgress(Math.min(seekBar.getProgress() + 1, 20));
    }

    public final void decrementVolume() {
        // Clamped at 0, so decreasing from mute leaves the slider where it is.
        seekBar.setProgress((Math.max(seekBar.getProgress() - 1, 0)));
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // Dispatch setPressed to our child views
        for(int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);
            // Only children that opt in to their parent's state get the pressed flag; the others
            // keep their own state.
            if(child.isDuplicateParentStateEnabled()) {
                child.setPressed(pressed);
            }
        }
    }

    @Override
    public void dispatchSetSelected(boolean selected) {
        // Similar contract to dispatchSetPressed, dispatch to children
        for(int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);
            if(child.isDuplicateParentStateEnabled()) {
                child.setSelected(selected);
            }
        }
    }

    /**
     * Last volume sent from the slider and the time it was sent; null until the first successful
     * send, so that send is never throttled.
     */
    private Integer lastVolume = null;
    private long lastSendTime = 0;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // After a send, further drag changes within one second are dropped; for example, after
            // a send at 60, moves to 65 and 70 inside that second send nothing.
            if (lastVolume == null || System.currentTimeMillis() - lastSendTime > 1000) {
                int newValue = progress * 5;
                try {
                    SFRTVApplication.getInstance().getRemoteController().setVolume(newValue);
                    // Recorded only after a successful call, so a failed send does not start the
                    // throttle window.
                    lastVolume = newValue;
                    lastSendTime = System.currentTimeMillis();
                } catch (RemoteException e) {
                    // ignored
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing to do
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Send the final slider position if the throttling above did not send it.
        int newValue = seekBar.getProgress() * 5;
        // Example: the last throttled send was 60 and the thumb is released at step 13, so 65 is
        // sent; a release at 60 sends nothing.
        if (lastVolume == null || lastVolume != newValue) {
            try {
                SFRTVApplication.getInstance().getRemoteController().setVolume(newValue);
                lastVolume = newValue;
                lastSendTime = System.currentTimeMillis();
            } catch (RemoteException e) {
                // ignored
            }
        }
    }
}
