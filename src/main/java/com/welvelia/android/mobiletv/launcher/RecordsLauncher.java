/*
 * Overrides AbstractLauncher's getUri, final here, returning the fixed custom-scheme address
 * main/pvr, parsed anew on each call.
 */
package com.welvelia.android.mobiletv.launcher;

import android.net.Uri;

/**
 * Enregistrements lanceur
 */
public class RecordsLauncher extends AbstractLauncher {
    protected static final String TAG = RecordsLauncher.class.getSimpleName();

    @Override
    protected final Uri getUri() {
        return Uri.parse("sfrtv://main/pvr");
    }
}
