package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.lookup.RecordTag;
import com.welvelia.android.tv.model.report.TrackingEvent;

/**
 * App event tracking.
 */
public interface AppEventListenerRegistry extends RecordTag {

	/**
	 * Track an app event
	 *
	 * @param te App event
	 */
	void trackEvent(TrackingEvent te);
}
