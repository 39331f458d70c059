package com.welvelia.android.cast.ui;

import android.content.Context;
import android.view.MenuItem;

import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.welvelia.android.core.AndroidVersion;

import d.b.b_2;
import d.b.c_2;

/**
 * Show Ftu when available
 */
public class CastAvailabilityConsumer extends VideoCastConsumerImpl {


    /** Logger */
    private static final b_2
            LOG =
            c_2.a(CastAvailabilityConsumer.class);

    private Context context;

    private MenuItem menuItem;

    public CastAvailabilityConsumer(Context ctx, MenuItem item) {
        context = ctx;
        menuItem = item;
    }

    /**
     * Only a change to available triggers the overlay; losing the device does nothing. The API
     * check matches the TargetApi(11) on showOverlay.
     */
    @Override
    public void onCastAvailabilityChanged(boolean castPresent) {
        if (castPresent) {
            if (AndroidVersion.IS_HONEYCOMB_OR_LATER) {
                CastFtuOverlay.showOverlay(context, menuItem);
            }
        }
    }

}
