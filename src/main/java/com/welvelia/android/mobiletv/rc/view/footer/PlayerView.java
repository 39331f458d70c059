/*
 * Footer page of playback controls inflated from rc_footer_player. Play/pause, record and stop use
 * KeyTouchListener, while backward and forward use NavigationTouchListener; setDecoderType decides
 * whether stop is shown.
 */
package com.welvelia.android.mobiletv.rc.view.footer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.domain.model.DecoderType;
import com.welvelia.android.mobiletv.rc.view.KeyTouchListener;
import com.welvelia.android.mobiletv.rc.view.navigation.NavigationTouchListener;
import com.welvelia.android.tv.remote.model.command.RemoteCommand.RemoteKey;

public class PlayerView extends LinearLayout {

    /**
     * Kept as a field because stop is the only button whose visibility changes after construction;
     * the other buttons are wired once and not kept.
     */
    private final ImageView stopButton;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.rc_footer_player, this);

        ImageView backButton = (ImageView) findViewById(R.id.player_back);
        ImageView playButton = (ImageView) findViewById(R.id.player_play);
        ImageView forwardButton = (ImageView) findViewById(R.id.player_forward);
        stopButton = (ImageView) findViewById(R.id.player_stop);
        ImageView recordView = (ImageView) findViewById(R.id.player_register);

        playButton.setOnTouchListener(new KeyTouchListener(RemoteKey.PLAY_PAUSE));
        recordView.setOnTouchListener(new KeyTouchListener(RemoteKey.RECORD));
        stopButton.setOnTouchListener(new KeyTouchListener(RemoteKey.STOP));

        backButton.setOnTouchListener(new NavigationTouchListener(RemoteKey.BACKWARD));
        forwardButton.setOnTouchListener(new NavigationTouchListener(RemoteKey.FORWARD));
    }

    /**
     * The hidden stop button is set to GONE, so its slot takes no space and the remaining buttons
     * close the gap.
     */
    public final void setDecoderType(DecoderType decoderType) {
        switch (decoderType) {
            // Only this decoder type makes stop visible. Other types hide it.
            case DECODEUR_FIBRE_ONE_BOX:
                if (stopButton != null) {
                    stopButton.setVisibility(View.VISIBLE);
                }
                break;
            default:
                if (stopButton != null) {
                    stopButton.setVisibility(View.GONE);
                }
                break;
        }
    }
}
