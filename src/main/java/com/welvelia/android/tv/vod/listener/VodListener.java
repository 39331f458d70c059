/*
 * Receives catalog categories and VOD items, one call per object.
 */
package com.welvelia.android.tv.vod.listener;

import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodCategory;

public interface VodListener {
    void onCatalogItem(VodCategory category);
    void onVodItem(SFRVodItem vod);
}
