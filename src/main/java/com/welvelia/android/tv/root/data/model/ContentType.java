package com.welvelia.android.tv.root.data.model;

/**
 * Base enumeration used to identify content types
 */
public enum ContentType {

    /**
     * A constant left out of a wrapper switch silently gets that switch's default icon or label.
     */
    LIVE, LIVE_BY_SFR, LIVE_BY_NC, GUIDE, GUIDE_BY_NC, REPLAY, REPLAY_BY_SFR, REPLAY_BY_NC, NEO,

    VIDEO_CLUB, VIDEO_CLUB_NC, VIDEO_STORE, CANAL_PLAY, PASS_CINEMA, PASS_KIDS, PACK_3_VOD,

    MY_VIDEOS, MY_VIDEOS_NC
}
