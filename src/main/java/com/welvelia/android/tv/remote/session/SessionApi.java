/*
 * Declares what the app can ask of one connected set-top box: identity and state queries, a start
 * call that takes the remote, settings and scan listeners, key, text, raw and volume sends,
 * home-section and playback requests, subscription checks and release. Box operations report
 * failure as RemoteControl.RemoteControlException, while checkSubscription throws
 * ServiceException.
 */
package com.welvelia.android.tv.remote.session;

import android.os.Bundle;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.HomeSection;
import com.welvelia.android.tv.model.remote.PlayTarget;
import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.model.remote.RcKey;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.remote.callback.RemoteListener;
import com.welvelia.android.tv.remote.callback.ScanListener;
import com.welvelia.android.tv.remote.callback.SettingsListener;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.upnp.ResultCallback2;

public interface SessionApi {

    RcKey getInfo();
    DecoderType getDeviceModel();
    int getState();

    void start(RemoteListener listener, SettingsListener navigateResult, ScanListener discoverResult);
    void setHomeSection(HomeSection section) throws RemoteControl.RemoteControlException;
    boolean checkSubscription(Subscription element) throws ServiceException;
    boolean requestVolume(ResultCallback2<Integer> callback);

    void release();

    void sendChar(final char key) throws RemoteControl.RemoteControlException;
    void setVolume(final int key) throws RemoteControl.RemoteControlException;
    void sendText(final String text) throws RemoteControl.RemoteControlException;
    void sendRaw(final String text) throws RemoteControl.RemoteControlException;
    void sendSpace() throws RemoteControl.RemoteControlException;
    void sendCommand(final RcCommand command) throws RemoteControl.RemoteControlException;

    /**
     * Gives the box's parsed application state, including any live or VOD sub-session.
     */
    ApplicationSession getRemoteSession();
    /**
     * The target and Bundle describe what to play; the outcome is handed to playResult rather than
     * returned.
     */
    void playContent(final PlayTarget target, Bundle what, final ResultCallback2<Void> playResult) throws RemoteControl.RemoteControlException;
}
