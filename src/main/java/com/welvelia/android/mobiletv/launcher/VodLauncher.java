/*
 * Overrides AbstractLauncher's getUri, final here, returning the fixed custom-scheme address
 * main/vod/hub, parsed anew on each call.
 */
package com.welvelia.android.mobiletv.launcher;

import android.net.Uri;

/**
 * VoD lanceur
 */
public class VodLauncher extends AbstractLauncher {
    protected static final String TAG = VodLauncher.class.getSimpleName();

    @Override
    protected final Uri getUri() {
        return Uri.parse("sfrtv://main/vod/hub");
    }
}
