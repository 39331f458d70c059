package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.common.EventListener2;

public interface ConfigProvider {

    /**
     * Despite its name, this returns a ServiceProvider, not a queue type.
     */
    ServiceProvider getPlaybackQueue();

    void setListener(EventListener2 pListener);
}
