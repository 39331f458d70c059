package com.welvelia.android.cast.ui;

import android.content.Context;
import android.view.MenuItem;

import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.welvelia.android.core.AndroidVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Show Ftu when available
 */
public class CastAvailabilityConsumer extends VideoCastConsumerImpl {


    /** Logger */
    private static final Logger
            LOG =
            LoggerFactory.getLogger(CastAvailabilityConsumer.class);

    private Context context;

    private MenuItem menuItem;

    public CastAvailabilityConsumer(Context ctx, MenuItem item) {
        context = ctx;
        menuItem = item;
    }

    /**
     * Only a change to available triggers the overlay, and only while its stored show flag is
     * set; losing the device does nothing. The API check matches the TargetApi(11) on showOverlay.
     */
    @Override
    public void onCastAvailabilityChanged(boolean castPresent) {
        if (castPresent && CastFtuOverlay.shouldShow(context)) {
            if (AndroidVersion.IS_HONEYCOMB_OR_LATER) {
                CastFtuOverlay.showOverlay(context, menuItem);
            }
        }
    }

}
