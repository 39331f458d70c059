/*
 * Turns system broadcasts into commands for RadioService. When audio output becomes noisy, such as
 * when headphones are unplugged, it shows a short toast and pauses playback. Media-button key
 * presses are mapped to toggle, play, pause, stop, next or previous commands. Each command is sent
 * by starting RadioService with an explicit intent whose action string names the command.
 */
package com.welvelia.android.tv.root.background.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;
import com.welvelia.android.tv.root.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadioIntentReceiver extends BroadcastReceiver {

    private final static Logger logger = LoggerFactory.getLogger(RadioIntentReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // One explicit intent is built per broadcast, and only its action string differs between
        // branches.
        final Intent radioService = new Intent(context, RadioService.class);

        if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

            Toast.makeText(context,
                    context.getString(R.string.tvroot_radio_headphone_disconnected),
                    Toast.LENGTH_SHORT).show();

            radioService.setAction("com.welvelia.android.radio.action.PAUSE");
            context.startService(radioService);

        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

            // A single button press delivers both a down and an up event, so acting only on
            // ACTION_DOWN sends one command per press instead of two.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                // Key codes not listed below fall through the switch, and no service is started
                // for them.
                switch (event.getKeyCode()) {

                    // The single headset button shares a branch with play/pause, so both toggle
                    // the current playback state.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        radioService.setAction("com.welvelia.android.radio.action.TOGGLE_PLAYBACK");
                        context.startService(radioService);
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        radioService.setAction("com.welvelia.android.radio.action.PLAY");
                        context.startService(radioService);
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        radioService.setAction("com.welvelia.android.radio.action.PAUSE");
                        context.startService(radioService);
                        break;

                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        radioService.setAction("com.welvelia.android.radio.action.STOP");
                        context.startService(radioService);
                        break;

                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        radioService.setAction("com.welvelia.android.radio.action.NEXT");
                        context.startService(radioService);
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        radioService.setAction("com.welvelia.android.radio.action.PREVIOUS");
                        context.startService(radioService);
                        break;
                }
            }
        }
    }
}
