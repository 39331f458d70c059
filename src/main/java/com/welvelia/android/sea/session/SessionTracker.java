/*
 * Public session-tracking contract: start and end sessions, record generic, error and NPS events,
 * and push pending reports. Extending ReportCallback means every tracker also receives report
 * results through onResult.
 */
package com.welvelia.android.sea.session;

import com.welvelia.android.sea.common.SeaEnums;
import com.welvelia.android.sea.report.ReportCallback;

/**
 * Session tracker
 */
public interface SessionTracker extends ReportCallback {

    public void startSession(String source);

    public void endSession();

    public void sendPending();

    public void trackEvent(String category, String action, String extra);

    // Specific cases
    public void openApp(String extra);

    public void downloadApp(String extra);

    public void resetSession();

    public void trackError(String code, String message);

    // Specific NPS cases
    public void trackNpsAnswer(int answer, String message);

    public void trackNpsToast(SeaEnums.ToastEvent event);

}
