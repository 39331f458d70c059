/*
 * Controls call volume and speaker routing, choosing one of three paths by SDK level: level 5 and
 * up uses setSpeakerphoneOn, level 4 uses audio modes, and older levels use the legacy routing
 * call. The constructor fetches the audio and telephony services and registers a call-state
 * listener at once. That listener turns the speakerphone off whenever the phone rings or goes
 * off-hook, and pause unregisters it. On level 4 and up, setSpeakerMode and setNormalMode refuse
 * to change anything unless the telephony call state is idle, and they return false when they
 * refuse.
 */
package com.welvelia.android.device.media;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.welvelia.android.core.AndroidVersion;

/**
 * Manages call volume and speakerphone.
 */
public class CallAudioController {

    public static final int sdkVersion = AndroidVersion.getSdkVersion();

    /**
     * Level 4 and up uses the voice-call stream and audio modes; below that, the music stream is
     * used instead.
     */
    public static final boolean hasModeApi = sdkVersion >= 4;
    /**
     * Level 5 and up calls setSpeakerphoneOn and isSpeakerphoneOn; any level that passes this
     * check also passes hasModeApi.
     */
    public static final boolean hasSpeakerApi = sdkVersion >= 5;

    private final AudioManager audioManager;

    private final TelephonyManager telephonyManager;
    /**
     * The same instance is passed to both startListening and stopListening, because LISTEN_NONE
     * only stops callbacks for the listener instance it is given.
     */
    CallStateListener stateListener;

    public CallAudioController(final Context context) {
        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        stateListener = new CallStateListener();
        // Listening starts here, so the speakerphone guard is active from construction until
        // pause.
        startListening();
    }

    public void pause() {
        stopListening();
    }

    static final String EMPTY = "";
    /** Returns the stream whose volume is controlled. */
    public static int getStreamType() {
        // Gives STREAM_VOICE_CALL from level 4 and STREAM_MUSIC below it; getVolume, getMaxVolume
        // and adjustVolume make the same choice.
        return hasModeApi ? AudioManager.STREAM_VOICE_CALL
                : AudioManager.STREAM_MUSIC;
    }

    /**
     * On level 5 and up, forces MODE_IN_CALL and then switches the speakerphone. On level 4,
     * speaker on maps to MODE_NORMAL and off maps to MODE_IN_CALL. For example, level 4, idle,
     * on=true sets MODE_NORMAL and returns true.
     */
    public boolean setSpeakerMode(final boolean on) {
        AudioManager am = audioManager;
        if (hasSpeakerApi) {
            if (!isCallIdle()) {
                return false;
            }
            am.setMode(AudioManager.MODE_IN_CALL);
            am.setSpeakerphoneOn(on);
        } else if (hasModeApi) {
            if (!isCallIdle()) {
                return false;
            }
            if (on) {
                am.setMode(AudioManager.MODE_NORMAL);
            } else {
                am.setMode(AudioManager.MODE_IN_CALL);
            }
        } else {
            // Below level 4, routes to the speaker for on and the earpiece for off, with no
            // call-state check, so this path always returns true.
            AudioRouter.setRouting(am, on);
        }
        return true;
    }

    /**
     * On level 5 and up, the speakerphone is turned off only when it is on and the mode is
     * MODE_IN_CALL, and then MODE_NORMAL is set.
     */
    public boolean setNormalMode() {
        AudioManager am = audioManager;
        if (hasSpeakerApi) {
            if (!isCallIdle()) {
                return false;
            }
            if (am.isSpeakerphoneOn()) {
                if (am.getMode() == AudioManager.MODE_IN_CALL) {
                    am.setSpeakerphoneOn(false);
                }
            }
            am.setMode(AudioManager.MODE_NORMAL);
        } else if (hasModeApi) {
            if (!isCallIdle()) {
                return false;
            }
            am.setMode(AudioManager.MODE_NORMAL);
        } else {
            // Below level 4, normal mode is treated as the speaker route.
            AudioRouter.setRouting(am, true);
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    public static String callStateName(final int callState) {
        String str;
        switch (callState) {
        case TelephonyManager.CALL_STATE_IDLE:
            str = "CALL_STATE_IDLE";
            break;
        case TelephonyManager.CALL_STATE_RINGING:
            str = "CALL_STATE_RINGING";
            break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
            str = "CALL_STATE_OFFHOOK";
            break;
        default:
            str = String.valueOf(callState);
        }
        return str;
    }

    /**
     * Asks the telephony service each time instead of using a state kept by the listener.
     */
    private boolean isCallIdle() {
        return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    public int getVolume() {
        return hasModeApi ? audioManager
                .getStreamVolume(AudioManager.STREAM_VOICE_CALL) : audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return hasModeApi ? audioManager
                .getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                : audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Raises or lowers the volume by one step with the volume UI shown; below level 4 it suggests
     * the change for the music stream.
     */
    public void adjustVolume(final boolean increase) {
        final AudioManager am = audioManager;
        if (hasModeApi) {
            am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    increase ? AudioManager.ADJUST_RAISE
                            : AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI
                            | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } else {
            am.adjustSuggestedStreamVolume(
                    increase ? AudioManager.ADJUST_RAISE
                            : AudioManager.ADJUST_LOWER,
                    AudioManager.STREAM_MUSIC, AudioManager.FLAG_SHOW_UI
                            | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    void startListening() {
        telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    void stopListening() {
        telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
    }

    public void disableSpeakerphone() {
        // Does nothing below level 5 or when the speaker is already off.
        if (hasSpeakerApi && audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
        }
    }

    final class CallStateListener extends PhoneStateListener {

        @SuppressWarnings("deprecation")
        @Override
        public void onCallStateChanged(final int state, final String str) {
            super.onCallStateChanged(state, str);
            switch (state) {
            default:
            // Idle and unknown states share this branch and leave the speaker unchanged.
            case TelephonyManager.CALL_STATE_IDLE:
                break;
            // Both ringing and off-hook turn the speaker off, so a call never starts on the
            // speakerphone.
            case TelephonyManager.CALL_STATE_RINGING:
                disableSpeakerphone();

                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                disableSpeakerphone();

                break;
            }
        }
    }
}
