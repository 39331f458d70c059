/*
 * Groups three sets of constants: two init app protocol versions, two NPS position values, and
 * events for toasts and the NPS screen.
 */
package com.welvelia.android.sea.common;

public class SeaEnums {
    public enum InitAppVersion {

        INIT_APP_V3, INIT_APP_V4

    }

    public enum NpsPosition {
        NPS_X, NPS_Y
	}

	public enum ToastEvent {
		TIMEOUT_PARTICIPATE_TOAST,
		DISMISS_PARTICIPATE_TOAST,
		DISMISS_NPS_SCREEN
	}
}
