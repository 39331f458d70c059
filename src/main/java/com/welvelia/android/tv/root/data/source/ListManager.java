/*
 * Keeps a list of Device items and reports changes to ListListener callbacks through separate
 * events for single adds, batch adds, removals and clearing.
 */
package com.welvelia.android.tv.root.data.source;

import com.welvelia.android.tv.model.device.Device;

import java.util.List;

public interface ListManager {
    interface ListListener {
        void onItemAdded(final Device tvItemDevice);

        void onItemsAdded(final List<Device> tvItemDevices);

        void onItemRemoved(final Device tvItemDevice);

        void onCleared();

    }

    /**
     * Each mutation takes its own listener argument, apart from the listener registration methods
     * below.
     */
    void add(final Device tvItemDevice, final ListListener listener);

    void replace(final Device tvItemDevice, final ListListener listener);

    void remove(final Device tvItemDevice, final ListListener listener);

    void addListener(final ListListener listener);
    void replaceListener(final ListListener listener);
    void removeListener(final ListListener listener);


}
