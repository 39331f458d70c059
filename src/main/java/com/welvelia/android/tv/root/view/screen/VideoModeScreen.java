/*
 * Shows a radio group with a default and a native video mode and reports the user's choice through
 * a VideoModeListener. selectVideoMode checks the radio for the given mode and only then installs
 * the group's checked-change listener, so choices are reported only after it has been called once.
 * release drops the listener, so later changes are ignored.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welvelia.android.theme.common.view.screen.LegacyScreen;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ecran des réglages du mode vidéo.
 */
public class VideoModeScreen extends LegacyScreen {

    public enum VideoMode {
        DEFAULT,
        NATIVE
    }

    public interface VideoModeListener {

        void onVideoModeSelected(VideoMode mode);
    }

    private static final Logger logger = LoggerFactory.getLogger(VideoModeScreen.class);

    private VideoModeListener listener;

    private RadioGroup videoModeGroup;

    private RadioButton defaultRadio;

    private RadioButton nativeRadio;

    /**
     * Constructeur pour wrapper la vue.
     */
    public VideoModeScreen(Activity activity, LayoutInflater inflater, ViewGroup container) {
        super(activity, inflater, container, R.layout.tv_settings_video_mode_screen, ((MainView) activity).getThemeHelper());

        this.videoModeGroup = (RadioGroup) view.findViewById(R.id.tv_settings_video_mode_advance);
        this.defaultRadio = (RadioButton) view.findViewById(R.id.tv_settings_video_mode_choice_default);
        this.nativeRadio = (RadioButton) view.findViewById(R.id.tv_settings_video_mode_choice_natif);
    }

    /**
     * Sélection radio du type de mode vidéo.
     */
    public void selectVideoMode(VideoMode mode) {
        // mode must not be null, since switching on a null enum throws NullPointerException; the
        // default branch falls back to the default radio.
        switch (mode) {
            case DEFAULT:
                defaultRadio.setChecked(true);
                break;
            case NATIVE:
                nativeRadio.setChecked(true);
                break;
            default:
                defaultRadio.setChecked(true);

        }
        // Installed after setChecked, so the first programmatic selection is not reported. On a
        // later call the previous listener is still in place while setChecked runs, so a change of
        // mode is reported then. Each call replaces the previous listener.
        videoModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                if (listener != null) {
                    // Ids other than those of the two radios are ignored.
                    if (id == defaultRadio.getId()) {
                        listener.onVideoModeSelected(VideoMode.DEFAULT);
                    } else if (id == nativeRadio.getId()) {
                        listener.onVideoModeSelected(VideoMode.NATIVE);
                    }
                }
            }
        });
    }

    /**
     * Ajout d'un listener de sélection de video mode.
     */
    public void setVideoModeListener(VideoModeListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        super.release();
        this.listener = null;
    }
}
