/*
 * Supplies the ServiceProvider and takes an EventListener2 through setListener.
 */
package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.common.EventListener2;

public interface ConfigProvider {

    ServiceProvider getServiceProvider();

    void setListener(EventListener2 pListener);
}
