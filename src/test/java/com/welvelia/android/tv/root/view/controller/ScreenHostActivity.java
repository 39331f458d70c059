/*
 * Gives screens under test a MainView host: onCreate sets the app theme, then makes an empty
 * FrameLayout the content view. addSubtitleListener keeps a single listener, and onActivityResult
 * hands it the recognizer's first match and then drops it, so each registration gets at most one
 * result. Most other MainView calls do nothing or return null. getTvApplication casts the running
 * application, so these tests need an application that extends SFRTvApplication.
 */
package com.welvelia.android.tv.root.view.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;

import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;

import java.util.ArrayList;

/**
 * The activity hosting the screens (the app's main activity, which is not in the build yet): a frame to show them in,
 * and the speech recognizer's answer handed to the screen that asked for it.
 */
public class ScreenHostActivity extends AppCompatActivity implements MainView {

    /**
     * Public so that tests can place screen views in it directly; it is assigned in onCreate.
     */
    public FrameLayout content;

    /**
     * Holds at most one listener: a later addSubtitleListener call replaces the earlier one, and
     * the field is cleared once a match is delivered.
     */
    private SubtitleListener voiceResultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so that the window and its views are built
        // with this theme.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        content = new FrameLayout(this);
        setContentView(content);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onResult(int resultCode) {
    }

    @Override
    public void logEvent(int code, String category, String action) {
    }

    @Override
    public void setOrientation(Orientation orientation) {
    }

    /** The speech recognizer's first match goes to the listener, once, as the main activity does it. */
    @Override
    public void addSubtitleListener(SubtitleListener listener) {
        voiceResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the launched activity returns no intent, for example a cancelled
        // recognizer, so matches falls back to null instead of throwing.
        ArrayList<String> matches = data != null ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
        // Only request code 1234 with RESULT_OK and a non-empty list counts, and anything else
        // leaves the listener waiting. For example, a cancel keeps the listener, while a success
        // with ["hello", "yellow"] hands over "hello".
        if (requestCode == 1234 && resultCode == RESULT_OK && matches != null && !matches.isEmpty() && voiceResultListener != null) {
            voiceResultListener.onSubtitleChanged(matches.get(0));
            // Cleared so that a second result for the same request reaches no one.
            voiceResultListener = null;
        }
    }

    @Override
    public void addTitleListener(TitleListener listener) {
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    @Override
    public void showMessage(String message, Bundle data) {
    }

    @Override
    public void setToolbarVisible(boolean visible) {
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public void reload() {
    }

    @Override
    public void enterImmersiveMode() {
    }

    @Override
    public SFRTvApplication getTvApplication() {
        // Throws ClassCastException if the application in use does not extend SFRTvApplication.
        return (SFRTvApplication) getApplication();
    }

    @Override
    public BezelThemeDelegate getThemeHelper() {
        return null;
    }
}
