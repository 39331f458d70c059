/*
 * Extends the alert callbacks with ways to show an alert, either from resource ids or from given
 * text, to dismiss it, and to read the message it shows.
 */
package com.welvelia.android.theme.alerts;

import com.welvelia.android.theme.common.view.lifecycle.LifecycleListener;

public interface AlertDisplay extends AlertCallbacks {

    void showAlert(int titleResource, int messageResource, int iconResource,
                          LifecycleListener listener, boolean finishOnDismiss);
    void showAlertWithText(CharSequence title, CharSequence message, int iconResource,
                                  int positiveResource, LifecycleListener listener, boolean finishOnDismiss);

    void dismiss();

    CharSequence getMessage();

}
