/*
 * Static helpers that forward analytics events, numeric errors and toast events to the session
 * manager of the given application. Each call does nothing unless the application is non-null and
 * a BaseApplication.
 */
package com.welvelia.android.common.app;

import android.app.Application;

import com.welvelia.android.app.AppLogHolder;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.sea.common.SeaEnums;

public class AppDispatcher extends AppLogHolder {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AppDispatcher.class);

    public static void trackEvent(Application mApplication, String category, String action, String label) {
        if ((mApplication != null) && mApplication instanceof BaseApplication) {
            ((BaseApplication) mApplication).getSessionManager().trackEvent(category, action, label);
        }
    }

    /**
     * The numeric code is passed to trackError as its decimal string, so code 404 is sent as
     * "404".
     */
    public static void reportError(Application mApplication, int code, String message) {
        if ((mApplication != null) && mApplication instanceof BaseApplication) {
            ((BaseApplication) mApplication).getSessionManager().trackError(String.valueOf(code), message);
        }
    }

    public static void trackMessage(Application mApplication, SeaEnums.ToastEvent toast) {
        if ((mApplication != null) && mApplication instanceof BaseApplication) {
            ((BaseApplication) mApplication).getSessionManager().trackNpsToast(toast);
        }
    }
}
