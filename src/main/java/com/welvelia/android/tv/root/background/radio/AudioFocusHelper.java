package com.welvelia.android.tv.root.background.radio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Classe responsable de la prise de l'<i>audio focus</i>.
 *
 */
public class AudioFocusHelper {

	/**
	 * Le manager audio.
	 */
	AudioManager audioManager;

	/**
	 * L'appelant.
	 */
	RadioStateListener callback;

	/**
	 * Listener qui redirige les appels reçus au caller.
	 */
	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
            // Focus changes are dropped while callback is null.
            if (AudioFocusHelper.this.callback != null) {
                switch (focusChange) {
                    // A duckable loss is reported with true, and transient or permanent losses
                    // with false. Only a full AUDIOFOCUS_GAIN maps to onStopped; other codes are
                    // ignored.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        AudioFocusHelper.this.callback.onMuteChanged(true);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS:
                        AudioFocusHelper.this.callback.onMuteChanged(false);
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        AudioFocusHelper.this.callback.onStopped();
                        break;
                    default:
                        break;
                }
            }
		}
	};

	/**
	 * Constructeur.
	 *
	 * @param ctx      le contexte
	 * @param listener le listener
	 */
	public AudioFocusHelper(Context ctx, RadioStateListener listener) {
		this.audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		this.callback = listener;
	}

	/**
	 * Redemande l'<i>audio focus</i>.
	 *
	 * @return true Si on l'a eu
	 */
	public boolean requestFocus() {
		// Asks for lasting focus on the music stream. Returns false when the system refuses.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED
				== this.audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * Abandonne l'<i>audio focus</i>.
	 *
	 * @return true si l'abandon a été accepté.
	 */
	public boolean abandonFocus() {
		// Passes the same listener as requestFocus, because the system identifies the request by
		// that listener.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED
				== this.audioManager.abandonAudioFocus(this.focusListener);
	}
}
