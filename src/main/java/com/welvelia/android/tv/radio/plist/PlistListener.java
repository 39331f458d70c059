package com.welvelia.android.tv.radio.plist;

import org.json.JSONObject;

/**
 * PlistListener
 * <p/>
 * SAX Listener for callback
 *
 */
public interface PlistListener {
    /**
     * Receives the plist root dict, or null when the built JSON could not be parsed.
     */
    void onPlistLoaded(JSONObject output);
}
