// Stand-in for Google Play services' cast framework NotificationActionsProvider (not served here): the app's
// choice of media notification buttons.
package com.google.android.gms.cast.framework.media;

import android.content.Context;

import java.util.List;

public abstract class NotificationActionsProvider {

    private final Context applicationContext;

    public NotificationActionsProvider(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public abstract List<NotificationAction> getNotificationActions();

    public abstract int[] getCompactViewActionIndices();
}
