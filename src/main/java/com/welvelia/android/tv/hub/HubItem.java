/*
 * Record holding a single label, which HubServiceFactory uses as the hub base URL.
 */
package com.welvelia.android.tv.hub;

import com.welvelia.android.tv.model.lookup.RecordKey;

/**
 * SFR Hub Item
 */

public class HubItem implements RecordKey {

    public String label;

}
