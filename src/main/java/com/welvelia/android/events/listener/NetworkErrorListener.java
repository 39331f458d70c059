/*
 * Maps each NetworkModuleCheck event one-to-one onto a NetworkErrorCode and hands it, with the
 * untouched payload, to the single abstract onNetworkError. Events are compared by reference, and
 * an event without a branch is dropped silently. The dispatch method is final, so subclasses
 * receive only codes.
 */
package com.welvelia.android.events.listener;

import com.welvelia.android.appmanager.init.NetworkModuleCheck;
import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NetworkErrorListener extends EventListener2 {
	private static final Logger logger = LoggerFactory.getLogger( NetworkErrorListener.class );

	@Override
	public final void onModuleEvent( Module pModule, ModuleEvent pEvent, Object... pObjs) {
		// Each of the 19 enum constants is produced by exactly one branch; adding an error means
		// adding both a constant and a branch here, or the new event never reaches onNetworkError.
		if ( NetworkModuleCheck.checkProbesKo == pEvent ) {
			onNetworkError(NetworkErrorCode.CHECK_PROBES_KO, pObjs);

		} else if ( NetworkModuleCheck.mobileCheckProbesKo == pEvent ) {
			onNetworkError(NetworkErrorCode.MOBILE_CHECK_PROBES_KO, pObjs);

		} else if ( NetworkModuleCheck.telephonyNotSupported == pEvent ) {
			onNetworkError(NetworkErrorCode.TELEPHONY_NOT_SUPPORTED, pObjs);

		} else if ( NetworkModuleCheck.planeMode == pEvent ) {
			onNetworkError(NetworkErrorCode.PLANE_MODE, pObjs);

		} else if ( NetworkModuleCheck.srrSim == pEvent ) {
			onNetworkError(NetworkErrorCode.SRR_SIM, pObjs);

		} else if ( NetworkModuleCheck.notSfrSim == pEvent ) {
			onNetworkError(NetworkErrorCode.NOT_SFR_SIM, pObjs);

		} else if (NetworkModuleCheck.notUnderGsmCoverage == pEvent ) {
			onNetworkError(NetworkErrorCode.IS_NOT_UNDER_GSM_COVERAGE, pObjs);

		} else if (NetworkModuleCheck.needToSwitchTo3g == pEvent ) {
			onNetworkError(NetworkErrorCode.NEED_TO_SWITCH_TO_3G, pObjs);

		} else if (NetworkModuleCheck.cantSwitchTo3g == pEvent ) {
			onNetworkError(NetworkErrorCode.CAN_T_SWITCH_TO_3G, pObjs);

		} else if (NetworkModuleCheck.noNetworkPlaneMode == pEvent ) {
			onNetworkError(NetworkErrorCode.NO_NETWORK_PLANE_MODE, pObjs);

		} else if (NetworkModuleCheck.noNetwork == pEvent ) {
			onNetworkError(NetworkErrorCode.NO_NETWORK, pObjs);

		} else if (NetworkModuleCheck.onRoamingAndDataDisabled == pEvent ) {
			onNetworkError(NetworkErrorCode.IS_ON_ROAMING_AND_DATA_DISABLED, pObjs);

		} else if (NetworkModuleCheck.badApn == pEvent ) {
			onNetworkError(NetworkErrorCode.BAD_APN, pObjs);
			
		} else if (NetworkModuleCheck.mobileDataKo == pEvent ) {
		    onNetworkError(NetworkErrorCode.MOBILE_DATA_KO, pObjs);
		    
		} else if (NetworkModuleCheck.agsFetchError == pEvent ) {
		    onNetworkError(NetworkErrorCode.AGS_FETCH_ERROR, pObjs);

		} else if (NetworkModuleCheck.wifiCheckProbesKo == pEvent ) {
			onNetworkError(NetworkErrorCode.WIFI_CHECK_PROBES_KO, pObjs);
			
		} else if (NetworkModuleCheck.errorDisconnectingWifi == pEvent ) {
			onNetworkError(NetworkErrorCode.ERROR_DISCONNECTING_WIFI, pObjs);
			
		} else if (NetworkModuleCheck.switchErrorDisconnectingWifi == pEvent ) {
			onNetworkError(NetworkErrorCode.SWITCH_ERROR_DISCONNECTING_WIFI, pObjs);

        } else if (NetworkModuleCheck.insufficientBearer == pEvent ) {
           onNetworkError(NetworkErrorCode.INSUFFICIENT_BEARER, pObjs);

        }
	}

	/**
	 * pObjs is passed on as received, so its contents depend on which event fired; this class
	 * neither reads nor checks it.
	 */
	public abstract void onNetworkError( final NetworkErrorCode pErrorCode, final Object... pObjs );
	
	/**
	 * Constant order differs from the dispatch order, e.g. WIFI_CHECK_PROBES_KO is third here but
	 * sixteenth in the if chain, so ordinal() does not follow the branch sequence.
	 */
	public static enum NetworkErrorCode {
		
		CHECK_PROBES_KO,
		MOBILE_CHECK_PROBES_KO,
		WIFI_CHECK_PROBES_KO,
		TELEPHONY_NOT_SUPPORTED,
		PLANE_MODE,
		SRR_SIM,
		NOT_SFR_SIM,
		IS_NOT_UNDER_GSM_COVERAGE,
		NEED_TO_SWITCH_TO_3G,
		CAN_T_SWITCH_TO_3G,
		NO_NETWORK_PLANE_MODE,
		NO_NETWORK,
		IS_ON_ROAMING_AND_DATA_DISABLED,
		BAD_APN,
		MOBILE_DATA_KO,
		AGS_FETCH_ERROR,
		ERROR_DISCONNECTING_WIFI,
		SWITCH_ERROR_DISCONNECTING_WIFI,
        INSUFFICIENT_BEARER
	}
}
