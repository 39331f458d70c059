/*
 * Lists the LaBox command kinds for session status, live, PVR and VOD casting, pulls, recordings,
 * volume and screenshots, and NotificationQueue tags each entry with one of them.
 */
package com.welvelia.android.tv.cast.session;

public enum LaBoxCommand {
    GetSessionsStatus,
    SessionLiveCastStart,
    SessionLiveCastRestart,
    SessionCastStop,
    GetServicePlan,
    SessionLiveCastZap,
    SessionPVRCastStart,
    GetRecordList,
    GetCurrentLiveChannel,
    LaBoxNotification,
    GetMacVod,
    GetVersions,
    SessionVODCastStart,
    SessionVODStart,
    /**
     * Undefined is the one value that NotificationQueue.add drops instead of storing.
     */
    Undefined,
    SessionSeek,
    SessionBack2Live,
    CheckVodShopRight,
    GetVolume,
    SessionResume,
    SessionPause,
    SessionLivePull,
    SessionVodPull,
    SessionPvrPull,
    CreateRecord,
    ModifyRecord,
    DeleteRecord,
    CancelRecord,
    SharecastSessionPing,
    UnlockMoralityLevel,
    ScreenshotTV
}
