/*
 * Lists the action names a box message can carry, with fromName mapping a raw name to its
 * constant.
 */
package com.welvelia.android.tv.remote.ncbox.data.model.labox;

public enum LaBoxAction {
	UNKNOWN_ACTION,
	GetToken,
	GetSessionsStatus,
	SessionLiveCastStart,
	SessionLiveCastRestart,
	SessionCastStop,
	GetServicePlan,
	SessionLiveCastZap,
	SessionPVRCastStart,
	GetRecordsList,
	GetCurrentLiveChannel,
	LaBoxNotification,
	GetMacVod,
	GetVersions,
	SessionVODCastStart,
	SessionVODStart,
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
	ScreenshotTV,
	GetDiagnostic;
	
	public static LaBoxAction fromName(String actName){
		try {
			// valueOf needs an exact, case-sensitive name. A null name, an unmatched name such as
			// "getToken", or any other failure falls through to UNKNOWN_ACTION instead of
			// throwing.
			return valueOf(actName);
		} catch (Exception exc) {
		}
		return UNKNOWN_ACTION;
	}
	
}
