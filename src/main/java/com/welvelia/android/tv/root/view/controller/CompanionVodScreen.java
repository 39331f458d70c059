/*
 * Shows the details of the VOD item that is playing on a connected decoder, on top of the item
 * presenter it extends. When the screen is created, it reads the decoder type and the current VOD
 * session from the remote control and starts a detail fetch. Later session updates through
 * onSessionChanged start a new fetch only when the playing file changes. Fetches run only for
 * DECODEUR_FIBRE_ONE_BOX decoders and are keyed by the item's file name. At most one fetch is kept
 * pending, because a new fetch or a title change cancels the previous one.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.remote.session.ApplicationSession;
import com.welvelia.android.tv.remote.session.VodSession;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.account.VodNCRepository;
import com.welvelia.android.tv.root.view.screen.GenericScreen;
import com.welvelia.android.tv.service.RemoteControl;

public class CompanionVodScreen extends VodNcItemPresenter {

    private final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CompanionVodScreen.class);

    /**
     * The one pending detail fetch. It is cancelled before a new fetch replaces it, and when the
     * title changes.
     */
    private AsyncTask sessionTask;

    /**
     * File name of the last session seen by onSessionChanged. It is null until a session with an
     * item arrives, and again after a session without one, so the next item after that always
     * triggers a reload.
     */
    private String sessionId = null;

    public CompanionVodScreen(ActivityHost host, Bundle params) {
        super(host, params);
    }

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String basePath, Bundle params) {
        return createScreen(inflater, container, basePath, params);
    }

    @Override
    public GenericScreen createScreen(LayoutInflater inflater, ViewGroup container, String basePath, Bundle params) {
        screen = super.createScreen(inflater, container, basePath, params);
        try {
            RemoteControl remoteControl = ((SFRTvApplication) app).getServiceProvider().getRemoteControl();
            ApplicationSession appSession = (ApplicationSession) remoteControl.getRemoteBase();
            DecoderType type = remoteControl.getDecoderType();
            // Without an application session, loadVodItem gets a null session and starts no fetch.
            if (appSession != null) {
                loadVodItem(appSession.getVodSession(), type, false);
            } else {
                loadVodItem(null, type, false);
            }
        }
        catch (RemoteControl.RemoteControlException e) {
            // If the remote control cannot be reached, no fetch is started, but the screen built
            // by the base class is still returned.
            loadVodItem(null, null, false);
        }

        return (GenericScreen) screen;
    }

    public void onSessionChanged(VodSession session, DecoderType type) {
        if (session != null && session.getVodItem() != null) {
            // The item's file name is used as the session id. Details are reloaded, with
            // animation, only when it changes or either id is null.
            String newSessionId = session.getVodItem().getFileName();
            // Example: ids "a" then "a" give no reload, "a" then "b" reloads, and after a session
            // without an item, "a" reloads again.
            if ((sessionId == null) || (newSessionId == null) || (!newSessionId.equals(sessionId))) {
                loadVodItem(session, type, true);
            }
            sessionId = newSessionId;
        } else {
            sessionId = null;
        }
    }

    /**
     * Starts a fetch only when a session is given, the decoder is DECODEUR_FIBRE_ONE_BOX and the
     * session item has a non-empty file name. Every other case returns without touching the
     * pending fetch.
     */
    private void loadVodItem(VodSession session, DecoderType type, boolean animate) {
        if (session != null) {
            switch (type) {
                case DECODEUR_FIBRE_ONE_BOX: {
                    if (session.vodItem != null && !TextUtils.isEmpty(session.vodItem.getFileName())) {
                        String id = session.vodItem.getFileName();

                        // A minimal item carrying only the file name, used as the lookup key for the
                        // detail fetch.
                        VodNCItem item = VodNCItem.newBuilder().setFilename(id).build();

                        VodNCRepository fetcher = new VodNCRepository((SFRTvApplication) app);
                        // Cancels the earlier fetch so only the latest request stays running. The
                        // presenter itself is passed as the callback for the result.
                        if ((sessionTask != null)) {
                            sessionTask.cancel(true);
                        }
                        sessionTask = fetcher.performItemAction(item, this);
                    }

                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onTitleChanged(String basePath) {
        super.onTitleChanged(basePath);
        // A title change stops the pending fetch of this screen.
        if (sessionTask != null) {
            sessionTask.cancel(true);
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/companion/current_vod_session"};
    }
}
