/*
 * Overrides AbstractLauncher's getUri, final here, returning the fixed custom-scheme address
 * main/guide, parsed anew each call.
 */
package com.welvelia.android.mobiletv.launcher;

import android.net.Uri;

/**
 * EPG lanceur
 */
public class EpgLauncher extends AbstractLauncher {
    protected static final String TAG = EpgLauncher.class.getSimpleName();

    @Override
    protected final Uri getUri() {
        return Uri.parse("sfrtv://main/guide");
    }
}
