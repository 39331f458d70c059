/*
 * Builds one footer page from the rc_footer_back layout: a back button that sends the BACK remote
 * key on touch, a volume button whose icon follows a volume level, and a right button whose image
 * depends on the mode given at construction. The owner sets click listeners for the volume and
 * right buttons, shows or hides the right button, and hides the back button when no decoder type
 * is set. setVolumeLevel remembers the current level, so the icon is replaced only when the volume
 * crosses into another level.
 */
package com.welvelia.android.mobiletv.rc.view.footer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.domain.model.DecoderType;
import com.welvelia.android.mobiletv.util.FontHelper;
import com.welvelia.android.mobiletv.rc.view.KeyTouchListener;
import com.welvelia.android.tv.remote.model.command.RemoteCommand.RemoteKey;

public final class BackView extends LinearLayout {

    private final TextView backButton;
    private final ImageView volumeButton;
    private final View rightButton;
    private final ImageView rightButtonImage;
    /**
     * Last level applied to the volume icon; null until the first setVolumeLevel call, so that
     * first call always sets an icon.
     */
    private VolumeLevel volumeLevel;

    public enum BackViewMode {
        SHORTCUT, DPAD
    }

    public BackView(Context context, AttributeSet attrs, BackViewMode mode) {
        super(context, null);

        LayoutInflater.from(context).inflate(R.layout.rc_footer_back, this);

        backButton = (TextView) findViewById(R.id.back_btn);
        volumeButton = (ImageView) findViewById(R.id.main_volume_btn);
        rightButton =  findViewById(R.id.rc_right_btn);
        rightButtonImage = (ImageView) findViewById(R.id.rc_right_btn_image);

        // DPAD shows the d-pad image; SHORTCUT and any other mode fall through to the shortcut
        // image.
        switch (mode) {
            case DPAD:
                rightButtonImage.setImageResource(R.drawable.remote_dpad);
                break;
            default:
                rightButtonImage.setImageResource(R.drawable.remote_shortcut);
                break;
        }

        FontHelper.applyFont(backButton);

        backButton.setOnTouchListener(new KeyTouchListener(RemoteKey.BACK));
    }

    public final void setVolumeClickListener(View.OnClickListener listener) {
        volumeButton.setOnClickListener(listener);
    }

    public final void setRightClickListener(View.OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    /**
     * A null type is handled like NONE. INVISIBLE rather than GONE keeps the button's space, so
     * the other footer buttons do not shift.
     */
    public final void setDecoderType(DecoderType decoderType) {
        if (decoderType == null) {
            backButton.setVisibility(View.INVISIBLE);
        } else {
            switch (decoderType) {
                case NONE:
                    backButton.setVisibility(View.INVISIBLE);
                    break;
                default:
                    backButton.setText(R.string.back);
                    // Zero resource ids remove any left, top, right and bottom drawables, leaving
                    // the button as text only.
                    backButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    backButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    public final void setRightVisible(boolean visible) {
        this.rightButton.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public final void setVolumeLevel(int volume) {

        // Update the icon only when the volume moves to another level
        VolumeLevel newLevel;

        // Levels: 0 or below is MUTE, 1 to 35 LOW, 36 to 70 MEDIUM, above 70 HIGH; for example 35
        // gives LOW and 36 gives MEDIUM.
        if (volume <= 0) {
            newLevel = VolumeLevel.MUTE;
        } else if (volume > 0 && volume <= 35) {
            newLevel = VolumeLevel.LOW;
        } else if (volume > 35 && volume <= 70) {
            newLevel = VolumeLevel.MEDIUM;
        } else {
            newLevel = VolumeLevel.HIGH;
        }

        if (newLevel != volumeLevel) {
            volumeLevel = newLevel;
            switch (volumeLevel) {
                case HIGH:
                    volumeButton.setImageResource(R.drawable.remote_vol_high);
                    break;
                case MEDIUM:
                    volumeButton.setImageResource(R.drawable.remote_vol_medium);
                    break;
                case LOW:
                    volumeButton.setImageResource(R.drawable.remote_vol_low);
                    break;
                case MUTE:
                    volumeButton.setImageResource(R.drawable.remote_vol_mute);
                    break;
                default:
                    volumeButton.setImageResource(R.drawable.remote_vol_medium);
                    break;
            }
        }
    }

    enum VolumeLevel {
        MUTE, LOW, MEDIUM, HIGH
    }
}
