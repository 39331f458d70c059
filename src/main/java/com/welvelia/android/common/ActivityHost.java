package com.welvelia.android.common;

import android.app.Activity;

/**
 * The activity that hosts the screens.
 */
public interface ActivityHost {

    Activity getActivity();

    /**
     * A screen reports its result to the host.
     */
    void onResult(int resultCode);

    /**
     * A screen reports an error or event to the host.
     */
    void logEvent(int code, String category, String action);
}
