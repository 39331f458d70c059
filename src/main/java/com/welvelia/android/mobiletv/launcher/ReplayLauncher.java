/*
 * Overrides AbstractLauncher's getUri, final here, returning the fixed custom-scheme address
 * main/replay/hub, parsed anew on each call.
 */
package com.welvelia.android.mobiletv.launcher;

import android.net.Uri;

/**
 * Replay lanceur
 */
public class ReplayLauncher extends AbstractLauncher {
    protected static final String TAG = ReplayLauncher.class.getSimpleName();

    @Override
    protected final Uri getUri() {
        return Uri.parse("sfrtv://main/replay/hub");
    }
}
