// Stand-in for Google Play services' cast framework MediaIntentReceiver (not served here): takes the media
// notification's intents and hands each to its handler with the current cast session.
package com.google.android.gms.cast.framework.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;

public class MediaIntentReceiver extends BroadcastReceiver {

    public static final String ACTION_TOGGLE_PLAYBACK = "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK";
    public static final String ACTION_SKIP_NEXT = "com.google.android.gms.cast.framework.action.SKIP_NEXT";
    public static final String ACTION_SKIP_PREV = "com.google.android.gms.cast.framework.action.SKIP_PREV";
    public static final String ACTION_FORWARD = "com.google.android.gms.cast.framework.action.FORWARD";
    public static final String ACTION_REWIND = "com.google.android.gms.cast.framework.action.REWIND";
    public static final String EXTRA_SKIP_STEP_MS = "googlecast-extra_skip_step_ms";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Session session = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
        long step = intent.getLongExtra(EXTRA_SKIP_STEP_MS, 0);
        switch (action) {
            case ACTION_TOGGLE_PLAYBACK:
                onReceiveActionTogglePlayback(session);
                break;
            case ACTION_SKIP_NEXT:
                onReceiveActionSkipNext(session);
                break;
            case ACTION_SKIP_PREV:
                onReceiveActionSkipPrev(session);
                break;
            case ACTION_FORWARD:
                onReceiveActionForward(session, step);
                break;
            case ACTION_REWIND:
                onReceiveActionRewind(session, step);
                break;
            case Intent.ACTION_MEDIA_BUTTON:
                onReceiveActionMediaButton(session, intent);
                break;
            default:
                onReceiveOtherAction(context, action, intent);
                break;
        }
    }

    protected void onReceiveActionTogglePlayback(Session session) {
        if (session instanceof CastSession && ((CastSession) session).getRemoteMediaClient() != null) {
            ((CastSession) session).getRemoteMediaClient().togglePlayback();
        }
    }

    /**
     * Skip next, skip previous, forward, rewind and the media button do nothing in this stub,
     * while Play services' receiver moves through the queue, seeks by the step, or toggles
     * playback on a play/pause key.
     */
    protected void onReceiveActionSkipNext(Session session) {
    }

    protected void onReceiveActionSkipPrev(Session session) {
    }

    protected void onReceiveActionForward(Session session, long forwardStepMs) {
    }

    protected void onReceiveActionRewind(Session session, long rewindStepMs) {
    }

    protected void onReceiveActionMediaButton(Session session, Intent intent) {
    }

    protected void onReceiveOtherAction(Context context, String action, Intent intent) {
    }
}
