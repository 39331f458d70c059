/*
 * Handles intents from the Cast media notification. The skip and play-toggle actions are logged
 * and handed to the Cast framework, while forward, rewind and media-button actions are only
 * logged. Two custom actions, SKIP_NEXT and SKIP_PREV, move the running cast to the neighbouring
 * radio station or live TV channel. onReceiveOtherAction reads the current session's MediaInfo
 * JSON to choose between radio (contentType containing "audio") and live TV (streamType containing
 * "LIVE"). It fetches providers from the application's ITvMasterProvider and asks the
 * IGoogleCastProvider to cast the neighbour. Missing providers, session or media end the call with
 * at most a debug log, and exceptions are swallowed.
 */
package com.welvelia.android.chromecast;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.welvelia.android.theme.config.DebugFlags;
import com.welvelia.android.util.AppLogger;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.radio.SFRRadio;
import com.welvelia.android.tv.provider.IGoogleCastProvider;
import com.welvelia.android.tv.provider.ITvApplication;
import com.welvelia.android.tv.provider.ITvEsgProvider;
import com.welvelia.android.tv.provider.ITvMasterProvider;
import com.welvelia.android.tv.provider.ITvRadioProvider;
import com.welvelia.android.tv.provider.TvProviderException;

import org.slf4j.LoggerFactory;
import org.json.JSONException;

/**
 * Framework callbacks arrive through onReceive; actions the Cast framework does not know are
 * routed to onReceiveOtherAction.
 */
public class MyMediaIntentReceiver extends MediaIntentReceiver {

    /**
     * Debugging and Logging
     **/
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(MyMediaIntentReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        if (DebugFlags.ENABLED) {
            AppLogger.debug(log, "onReceive({},{})", context, intent);
        }

        // The superclass decodes the action and calls the matching onReceiveAction method or
        // onReceiveOtherAction below.
        super.onReceive(context, intent);
    }

    @Override
    protected void onReceiveActionSkipNext(final Session session) {

        if (DebugFlags.ENABLED) {
            AppLogger.debug(log, "onReceiveActionSkipNext({})", session);
        }
        super.onReceiveActionSkipNext(session);
    }

    @Override
    protected void onReceiveActionSkipPrev(final Session session) {

        if (DebugFlags.ENABLED) {
            AppLogger.debug(log, "onReceiveActionSkipPrev({})", session);
        }
        super.onReceiveActionSkipPrev(session);
    }

    @Override
    protected void onReceiveActionTogglePlayback(final Session session) {

        if (DebugFlags.ENABLED) {
            AppLogger.debug(log, "onReceiveActionTogglePlayback({})", session);
        }
        super.onReceiveActionTogglePlayback(session);
    }

    @Override
    protected void onReceiveActionForward(final Session session, final long mediaIntentDefaultActionsExtras) {

        // Only logs; super is not called, so a forward request from the notification causes no
        // seek here.
        if (DebugFlags.ENABLED) {
            AppLogger.debug(log, "onReceiveActionForward({},{})", session, mediaIntentDefaultActionsExtras);
        }
    }

    @Override
    protected void onReceiveActionRewind(final Session session, final long mediaIntentDefaultActionsExtras) {

        // Only logs; super is not called, so a rewind request causes no seek here.
        if (DebugFlags.ENABLED) {
            AppLogger.debug(log, "onReceiveActionRewind({},{})", session, mediaIntentDefaultActionsExtras);
        }
    }

    @Override
    protected void onReceiveActionMediaButton(final Session session, final Intent mediaIntentCustomActionsExtras) {

        // Only logs; the media-button intent is not passed on to the superclass.
        if (DebugFlags.ENABLED) {
            AppLogger.debug(log, "onReceiveActionMediaButton({},{})", session, mediaIntentCustomActionsExtras);
        }
    }

    @Override
    protected void onReceiveOtherAction(final Context context, final String action, final Intent intent) {

        if (DebugFlags.ENABLED) {
            AppLogger.debug(log, "onReceiveOtherAction({},{},{})", context, action, intent);
        }
        // Everything runs inside this try, so any runtime failure, including a ClassCastException
        // when the application context is not an ITvApplication, ends in the final catch and never
        // leaves the receiver.
        try {
            final SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
            if (DebugFlags.ENABLED) {
                AppLogger.debug(log, "onReceiveOtherAction() - mediaInfo {}", sessionManager.getCurrentCastSession().getRemoteMediaClient().getMediaInfo().toJson());
            }

            // Récupération du provider Google Cast
            final ITvApplication mAppActivity = (ITvApplication) context.getApplicationContext();
            // Without a master provider no other provider can be reached, so the else branch at
            // the end only logs.
            final ITvMasterProvider mMasterProvider = mAppActivity.getTvMasterProvider();
            if (mMasterProvider != null) {
                final IGoogleCastProvider googleCastProvider = mMasterProvider.getGoogleCastProvider();
                // Both branches finish by casting through this provider, so without it there is
                // nothing to do.
                if (googleCastProvider == null) {
                    if (DebugFlags.ENABLED) {
                        AppLogger.debug(log, "no IGoogleCastProvider - do nothing");
                    }
                    return;
                }

                try {
                    // The session is fetched again here and null-checked, so the rest of the
                    // method works on a confirmed session.
                    final CastSession castSession = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
                    if (castSession != null) {
                        // Media that has no remote client or no MediaInfo leaves the method
                        // without any log.
                        if (castSession.getRemoteMediaClient() != null && castSession.getRemoteMediaClient().getMediaInfo() != null) {
                            final MediaInfo mediaInfo;
                            try {
                                mediaInfo = castSession.getRemoteMediaClient().getMediaInfo();
                                // getString throws JSONException when the key is absent, which the
                                // JSON catch below turns into a silent no-op. Audio content is
                                // checked before streamType, so an audio live stream is handled as
                                // radio.
                                if (mediaInfo.toJson().getString("contentType").contains("audio")) {
                                    // Contenu radio
                                    final ITvRadioProvider mRadioProvider = mMasterProvider.getRadioProvider();
                                    if (mRadioProvider == null) {
                                        if (DebugFlags.ENABLED) {
                                            AppLogger.debug(log, "no ITvRadioProvider - do nothing");
                                        }
                                        return;
                                    }
                                    // The station is matched by the metadata title shown on the
                                    // receiver, so a renamed or unknown title gives a null
                                    // currentRadio and no skip.
                                    final String currentRadioTitle = castSession.getRemoteMediaClient().getMediaInfo().toJson().getJSONObject("metadata").getString("title");
                                    final SFRRadio currentRadio = mRadioProvider.getRadioByTitle(currentRadioTitle);
                                    if (DebugFlags.ENABLED) {
                                        AppLogger.debug(log, "onReceiveOtherAction() - currentRadio : {}", currentRadio);
                                    }
                                    // The action strings must match the ones the notification
                                    // sends; any other action, or an unresolved radio, falls to
                                    // the final else and only logs.
                                    if ("com.welvelia.android.chromecast.action.SKIP_NEXT".equals(action) && (currentRadio != null)) {
                                        // skip next
                                        googleCastProvider.castRadio(mRadioProvider.getNextRadio(currentRadio));
                                    } else if ("com.welvelia.android.chromecast.action.SKIP_PREV".equals(action) && (currentRadio != null)) {
                                        // skip previous
                                        googleCastProvider.castRadio(mRadioProvider.getPreviousRadio(currentRadio));
                                    } else {
                                        if (DebugFlags.ENABLED) {
                                            AppLogger.debug(log, "onReceiveOtherAction() - impossible to resolve radio - do nothing");
                                        }
                                    }
                                } else if (mediaInfo.toJson().getString("streamType").contains("LIVE")) {
                                    // Contenu TV
                                    final ITvEsgProvider mTvEsgProvider = mMasterProvider.getProvider(ITvEsgProvider.class);
                                    // Unlike the other provider checks, this log is written even
                                    // when DebugFlags is off.
                                    if (mTvEsgProvider == null) {
                                        AppLogger.debug(log, "no ITvEsgProvider - do nothing");
                                        return;
                                    }

                                    SFRChannel nextSFRChannel;
                                    SFRChannel prevSFRChannel;
                                    // The channel is identified by
                                    // customData.contentMetadata.channelId of the media now
                                    // playing; any missing level throws JSONException into the
                                    // JSON catch.
                                    final String currentChannelId = castSession.getRemoteMediaClient().getMediaInfo().toJson().getJSONObject("customData").getJSONObject(
                                            "contentMetadata").getString("channelId");
                                    AppLogger.debug(log, "onReceiveOtherAction() - currentChannelId : {}", currentChannelId);
                                    // Starts as null and stays null when findStreams returns no
                                    // streams; it is then passed to castLiveStream as it is.
                                    SFRStream stream = null;
                                    if ("com.welvelia.android.chromecast.action.SKIP_NEXT".equals(action) && (currentChannelId != null)) {
                                        // Neighbours are taken from the DEFAULT thematic channel
                                        // list; the last argument true asks for the next channel,
                                        // and the SKIP_PREV branch passes false.
                                        nextSFRChannel = SFRChannel.Navigation.getAdjacentChannel(mTvEsgProvider,
                                                mTvEsgProvider.getChannels(SFRChannelThematic.DEFAULT, true), currentChannelId, true);
                                        AppLogger.debug(log, "onReceiveOtherAction() - nextSFRChannel : {}", nextSFRChannel);
                                        try {
                                            // The last stream wins, except that an HLS stream
                                            // never replaces an SS one. Example: for [HLS, SS,
                                            // HLS, DASH] the pick goes HLS, then SS, keeps SS over
                                            // the second HLS, and ends on DASH.
                                            for (SFRStream s : mTvEsgProvider.findStreams(SFRStream.Target.GOOGLECAST, nextSFRChannel).getStreams()) {
                                                AppLogger.verbose(log, "playChannel() - Available Stream : " + s);
                                                // keep an SS stream rather than replacing it by an HLS one
                                                if (stream == null || !(s.getFormat() == SFRStream.Format.HLS && stream.getFormat() == SFRStream.Format.SS)) {
                                                    stream = s;
                                                }
                                            }
                                        } catch (TvProviderException e) {
                                            // A stream lookup failure aborts the skip, so the
                                            // current channel keeps playing.
                                            if (DebugFlags.ENABLED) {
                                                AppLogger.verbose(log, "onReceiveOtherAction - Silent Exception:{} ", e);
                                            }
                                            return;
                                        }
                                        // The live programme is looked up by channel id for the
                                        // new channel and sent with the cast.
                                        final SFREpgProgram epgProgramLive = mMasterProvider.getEpgProvider().getLiveProgram(SFRChannel.IdType.CHANNEL_ID, nextSFRChannel.getChannelId());
                                        // The token stored in customData.customData of the current
                                        // media is reused, so the new channel is cast with the
                                        // same credentials.
                                        final String authToken = castSession.getRemoteMediaClient().getMediaInfo().toJson().getJSONObject(
                                                "customData").getString("customData");
                                        AppLogger.verbose(log, "GoogleCastProvider 1 castLiveStream()");
                                        // Casting the new stream replaces the current media in the
                                        // session.
                                        googleCastProvider.castLiveStream(stream, authToken, nextSFRChannel, epgProgramLive);
                                    } else if ("com.welvelia.android.chromecast.action.SKIP_PREV".equals(action) && (currentChannelId != null)) {
                                        // Mirror of the SKIP_NEXT branch with direction false,
                                        // giving the previous channel.
                                        prevSFRChannel = SFRChannel.Navigation.getAdjacentChannel(mTvEsgProvider,
                                                mTvEsgProvider.getChannels(SFRChannelThematic.DEFAULT, true), currentChannelId, false);
                                        AppLogger.debug(log, "onReceiveOtherAction() - prevSFRChannel : {}", prevSFRChannel);
                                        try {
                                            // Same selection rule as the SKIP_NEXT loop: the last
                                            // stream wins, but an HLS stream never replaces an SS
                                            // one.
                                            for (SFRStream s : mTvEsgProvider.findStreams(SFRStream.Target.GOOGLECAST, prevSFRChannel).getStreams()) {
                                                AppLogger.verbose(log, "playChannel() - Available Stream : " + s);
                                                // keep an SS stream rather than replacing it by an HLS one
                                                if (stream == null || !(s.getFormat() == SFRStream.Format.HLS && stream.getFormat() == SFRStream.Format.SS)) {
                                                    stream = s;
                                                }
                                            }
                                        } catch (TvProviderException e) {
                                            if (DebugFlags.ENABLED) {
                                                AppLogger.verbose(log, "nextChannel - Silent Exception:{} ", e);
                                            }
                                            return;
                                        }
                                        // The live programme is looked up by channel id for the
                                        // previous channel and sent with the cast.
                                        final SFREpgProgram epgProgramLive = mMasterProvider.getEpgProvider().getLiveProgram(SFRChannel.IdType.CHANNEL_ID, prevSFRChannel.getChannelId());
                                        // The token stored in customData.customData of the current
                                        // media is reused for the previous channel.
                                        final String authToken = castSession.getRemoteMediaClient().getMediaInfo().toJson().getJSONObject("customData").getString(
                                                "customData");
                                        AppLogger.verbose(log, "GoogleCastProvider 2 castLiveStream()");
                                        googleCastProvider.castLiveStream(stream, authToken, prevSFRChannel, epgProgramLive);
                                    } else {
                                        // Reached for any action other than the two skips, and
                                        // this log is not gated by DebugFlags.
                                        AppLogger.debug(log, "onReceiveOtherAction() - impossible to resolve tv channel - do nothing");
                                    }
                                } else {
                                    // Media that is neither audio nor LIVE, such as on-demand
                                    // video, gets no skip handling.
                                    if (DebugFlags.ENABLED) {
                                        AppLogger.debug(log, "onReceiveOtherAction() - impossible to resolve tv channel - do nothing");
                                    }
                                }
                            } catch (JSONException e) {
                                // Reached when a JSON key used above is missing or of the wrong
                                // type; the action is dropped.
                                if (DebugFlags.ENABLED) {
                                    AppLogger.verbose(log, "onReceiveOtherAction - Silent Exception:{} ", e);
                                }
                            }
                        }
                    }
                } catch (TvProviderException e) {
                    // Catches TvProviderException from provider calls outside the stream loops,
                    // such as the radio lookups or getChannels, and drops the action.
                    if (DebugFlags.ENABLED) {
                        AppLogger.verbose(log, "onReceiveOtherAction - Silent Exception:{} ", e);
                    }
                }
            } else {
                // The application gave no master provider, so no provider can be looked up.
                if (DebugFlags.ENABLED) {
                    AppLogger.debug(log, "no ITvMasterProvider - do nothing");
                }
            }
        } catch (Exception exception) {
            // Last resort for any other exception in the method; it is logged only in debug builds
            // and the intent is otherwise ignored.
            if (DebugFlags.ENABLED) {
                AppLogger.verbose(log, "Exception {} - Do nothing", exception);
            }
        }
    }
}
