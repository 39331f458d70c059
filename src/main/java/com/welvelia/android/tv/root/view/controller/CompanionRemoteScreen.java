/*
 * Runs the remote-control tab of the companion screens. The first inflateScreen call builds a
 * RemoteControlView and caches it in the inherited screen field, and later calls reuse it. Each
 * call applies the decoder type passed in the params bundle. The view reports key presses back
 * through RemoteListener, and each one is sent to the decoder through the application's
 * remote-control service. onTitleChanged unbinds the view and clears the field, so the next
 * inflate builds a new one.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.remote.VoiceSearchLauncher;
import com.welvelia.android.tv.root.view.screen.RemoteControlView;
import com.welvelia.android.tv.service.RemoteControl.RemoteControlException;

public class CompanionRemoteScreen extends BaseTvScreen implements RemoteControlView.RemoteListener {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CompanionRemoteScreen.class);
    
    public CompanionRemoteScreen(ActivityHost host, Bundle savedState) {
        super(host, savedState);
    }

    @Override
    public RemoteControlView inflateScreen(LayoutInflater inflater, ViewGroup container, String title, Bundle params) {
        if (screen == null) {
            screen = new RemoteControlView(inflater, container, this);
            ((RemoteControlView) screen).attachActivity(activity);
        }
        // On charge le type du décodeur.
        final String stbTypeString = params.getString("bundle_key_stb_type");
        if (stbTypeString != null) {
            final DecoderType stbType = DecoderType.valueOf(stbTypeString);
            // On applique le type du décodeur à la vue.
            ((RemoteControlView) screen).applyDecoderType(stbType);
        }
        return (RemoteControlView) screen;
    }

    @Override
    protected void applyDefaultBackground() {
    }

    /**
     * The mode is forwarded to the view and not stored here, so a call made before inflateScreen,
     * or after onTitleChanged, has no effect.
     */
    public void setInputMode(InputMode imputMode) {
        if (screen != null) {
            ((RemoteControlView) screen).setInputMode(imputMode);
        }
    }

    @Override
    public void onTitleChanged(final String newTitle) {
        super.onTitleChanged(newTitle);
        // Libération de l'écran.
        if (screen != null) {
            ((RemoteControlView) screen).unbind();
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[] {"/companion/remote"};
    }

    @Override
    public PanelPosition resolvePanel(final String joinedView, final Bundle savedState) {
        return PanelPosition.INNER_RIGHT;
    }

    // //////////////////////////////////////////////////////////////////////////
    // RemoteControlView.RemoteListener
    @Override
    public void onNavigateBack() {
        VoiceSearchLauncher.startSearch(activity);
    }

    @Override
    public void onKey(RcCommand.RcKeyCode key) {
        // Each key is sent as a single RELEASE press. A failure is passed to handleRemoteError and
        // not rethrown, so the view keeps working.
        try {
            ((SFRTvApplication) app).getServiceProvider().getRemoteControl()
                    .sendCommand(new RcCommand(key, RcCommand.RcPressType.RELEASE));
        } catch (RemoteControlException e) {
            handleRemoteError(e);
        }
    }

    private void handleRemoteError(RemoteControlException error) {
        LOG.warn("Remote control command could not be sent", error);
        if (error.getErrorCode().getCode() != null) {
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    /**
     * Input layouts that the view can show, passed through setInputMode.
     */
    public enum InputMode {
        NUMPAD, KEYPAD, TOUCHPAD;
    }

}
