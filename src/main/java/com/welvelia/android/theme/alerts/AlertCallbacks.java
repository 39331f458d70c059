/*
 * Declares the four notifications an alert display receives during its lifetime.
 */
package com.welvelia.android.theme.alerts;

public interface AlertCallbacks {

    void onAlertShown();
    void onAlertHidden();
    void onAlertAccepted();
    void onAlertDismissed();

}
