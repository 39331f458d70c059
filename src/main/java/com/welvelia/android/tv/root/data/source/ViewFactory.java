/*
 * Static factory that builds the video player view from the application instance.
 */
package com.welvelia.android.tv.root.data.source;

import com.welvelia.android.tv.root.SFRTvApplication;

public class ViewFactory {

    public static com.welvelia.android.tv.root.view.VideoPlayer create(final SFRTvApplication app) {
        return new VideoPlayer(app);
    }
}
