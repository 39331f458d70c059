package com.welvelia.android.tv.root.data.source;

import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.Player;

public class ViewFactory {

    /**
     * Each call builds a new VideoPlayer, and no instance is reused.
     */
    public static Player create(final SFRTvApplication app) {
        return new VideoPlayer(app);
    }
}
