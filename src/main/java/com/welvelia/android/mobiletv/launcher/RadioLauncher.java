/*
 * Overrides AbstractLauncher's getUri, final here, returning main/radio, the same address the
 * overlay menu's radio logo opens.
 */
package com.welvelia.android.mobiletv.launcher;

import android.net.Uri;

/**
 * Radio lanceur
 */
public class RadioLauncher extends AbstractLauncher {
    protected static final String TAG = RadioLauncher.class.getSimpleName();

    @Override
    protected final Uri getUri() {
        return Uri.parse("sfrtv://main/radio");
    }
}
